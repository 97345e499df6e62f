/*
 * Holds the result of importing a WSDL: the parsed context, a map from function names to
 * SOAPFunction and a map from binding local names to endpoint address arrays, all handed in by the
 * builder and stored as given. Callers look up a function by name to get its SOAP action or a
 * sample request built from its binding operation. They resolve a target address from the
 * function's binding name, falling back to the first address of whichever endpoint entry comes
 * first.
 */
package com.glide.soapui;

import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlUtils;
import com.glide.util.StringUtil;

import java.util.Map;
import java.util.Set;

public class GlideWSDLInterface {
	private final GlideWSDLContext context;
	private final Map<String, SOAPFunction> operations;
	private final Map<String, String[]> endpoints;

	private String defaultEndpoint = null;

	public GlideWSDLInterface(GlideWSDLContext context,
			Map<String, SOAPFunction> operations, Map<String, String[]> endpoints) {
		if (context == null) {
			throw new IllegalArgumentException("WsdlContext cannot be null.");
		}
		if (operations == null) {
			throw new IllegalArgumentException("Operations map cannot be null.");
		}
		if (endpoints == null) {
			throw new IllegalArgumentException("Endpoints map cannot be null.");
		}
		this.context = context;
		this.operations = operations;
		this.endpoints = endpoints;
	}

	public GlideWSDLContext getContext() {
		return context;
	}

	public Map<String, String[]> getEndpoints() {
		return endpoints;
	}

	public Map<String, SOAPFunction> getOperations() {
		return operations;
	}

	/**
	 * The name must be a key in operations; an unknown name makes get return null, and calling
	 * getBindingOperation on it throws NullPointerException.
	 */
	public String getSoapAction(String functionName) {
		return WsdlUtils.getSoapAction(operations.get(functionName)
				.getBindingOperation());
	}

	/**
	 * The first entry is whatever the map's iterator yields first, and with the builder's HashMap
	 * that is not WSDL order. The address is cached only when that entry holds at least one
	 * location, so an empty array is looked up again on every call.
	 */
	public String getDefaultEndpoint() {
		if (endpoints.isEmpty()) {
			return null;
		}
		if (defaultEndpoint != null) {
			return defaultEndpoint;
		}
		String[] locations = endpoints.entrySet().iterator().next().getValue();
		if (locations.length > 0) {
			defaultEndpoint = locations[0];
		}
		return defaultEndpoint;
	}

	/**
	 * Functions created without a binding prefix, as StringUtil.nil judges it, use the default
	 * endpoint. Otherwise the first address stored for that binding is returned, or null if the
	 * binding has no entry or no addresses.
	 */
	public String getEndpoint(SOAPFunction function) {
		if (operations.isEmpty()) {
			return null;
		}
		String bindingName = function.getBindingName();

		if (StringUtil.nil(bindingName)) {
			return getDefaultEndpoint();
		}
		String[] addresses = endpoints.get(bindingName);
		if (addresses == null || addresses.length == 0) {
			return null;
		}
		return addresses[0];
	}

	public String createSoapMessage(String functionName) throws Exception {
		if ((functionName == null) || (operations.isEmpty())) {
			return null;
		}
		SOAPFunction op = operations.get(functionName);
		if (op == null) {
			return null;
		}
		// A new builder is made for each call and shares the stored context.
		GlideSOAPMessageBuilder builder = new GlideSOAPMessageBuilder(context);

		return builder.createSoapMessage(op.getBindingOperation(),
				op.getSoapVersion());
	}

	public Set<String> getAllFunctions() {
		return this.operations.keySet();
	}
}
