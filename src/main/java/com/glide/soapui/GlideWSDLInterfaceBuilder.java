/*
 * Turns a loaded WSDL into a GlideWSDLInterface. importWsdl loads a GlideWSDLContext through the
 * given WsdlLoader, then buildWsdlInterface walks every port of every service and afterwards every
 * binding not yet seen. It passes each binding to populateFunctions, which, for supported bindings
 * only, records the endpoints and one SOAPFunction per operation. A binding is supported when the
 * SOAP 1.1 or SOAP 1.2 HTTP importer accepts it. The importer list is static, filled once at class
 * load and shared by all calls.
 */
package com.glide.soapui;

import com.eviware.soapui.impl.wsdl.support.BindingImporter;
import com.eviware.soapui.impl.wsdl.support.soap.Soap11HttpBindingImporter;
import com.eviware.soapui.impl.wsdl.support.soap.Soap12HttpBindingImporter;
import com.eviware.soapui.impl.wsdl.support.soap.SoapVersion;
import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlLoader;
import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlUtils;
import com.glide.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.xml.namespace.QName;

public class GlideWSDLInterfaceBuilder {
	private static List<BindingImporter> bindingImporters = new ArrayList<BindingImporter>();

	static {
		bindingImporters.add(new Soap11HttpBindingImporter());
		bindingImporters.add(new Soap12HttpBindingImporter());
	}

	public static GlideWSDLInterface importWsdl(WsdlLoader wsdlLoader)
			throws Exception {
		GlideWSDLContext wsdlContext = new GlideWSDLContext();
		if (!wsdlContext.load(wsdlLoader)) {
			Log.error("Failed to load WSDL");
			throw new Exception("Failed to load WSDL");
		}
		return buildWsdlInterface(wsdlContext);
	}

	private static GlideWSDLInterface buildWsdlInterface(
			GlideWSDLContext context) throws Exception {
		Map<String, SOAPFunction> importOperations = new HashMap<String, SOAPFunction>();
		Map<String, String[]> importEndpoints = new HashMap<String, String[]>();
		ArrayList<Binding> importedBindings = new ArrayList<Binding>();

		Definition definition = context.getDefinition();

		Iterator portIterator, serviceIterator = null;
		Binding binding = null;
		Port port = null;
		Service service = null;
		Map<?, ?> portMap = null;
		Map<QName, Service> serviceMap = definition.getAllServices();
		if (serviceMap.isEmpty()) {
			Log.warn("Missing services. checking for bindings");
		} else {
			for (serviceIterator = serviceMap.values().iterator(); serviceIterator
					.hasNext();) {
				service = (Service) serviceIterator.next();
				portMap = service.getPorts();
				for (portIterator = portMap.values().iterator(); portIterator
						.hasNext();) {
					port = (Port) portIterator.next();
					binding = port.getBinding();
					// Several ports can share one binding; List.contains compares by equals, so
					// each binding is processed once however many ports reference it.
					if (importedBindings.contains(binding)) {
						continue;
					}
					importedBindings.add(binding);

					// size is the port count of this service alone, so a service with one port
					// bound to B with operation Get yields the function name "Get", while two
					// ports yield "B.Get".
					populateFunctions(importOperations, importEndpoints,
							definition, portMap.size(), binding);
				}
			}
		}
		Map<QName, Binding> bindingMap = definition.getAllBindings();
		if (bindingMap.isEmpty()) {
			Log.warn("No binding defined in WSDL.");
		} else {
			// This pass picks up bindings that no service port references. Bindings without a
			// portType are marked imported but skipped. Here size is the total binding count,
			// including bindings already handled above.
			for (Binding b : bindingMap.values()) {
				if (importedBindings.contains(b)) {
					continue;
				}
				importedBindings.add(b);
				PortType portType = b.getPortType();
				if (portType == null) {
					Log.warn("Missing portType for binding ["
							+ b.getQName().toString() + "]");
					continue;
				}
				populateFunctions(importOperations, importEndpoints,
						definition, bindingMap.size(), b);
			}
		}

		// Reached when every binding was unsupported or had no operations, since a loaded WSDL
		// with nothing usable is treated as a failure.
		if (importOperations.isEmpty()) {
			throw new Exception(
					"Wsdl loaded succesfully but no Supporting operations found. Wsdl might be missing Service, Port or Binding information.");
		}
		GlideWSDLInterface iface = new GlideWSDLInterface(context,
				importOperations, importEndpoints);

		return iface;
	}

	private static void populateFunctions(
			Map<String, SOAPFunction> importOperations,
			Map<String, String[]> importEndpoints, Definition definition,
			int size, Binding binding) {
		SOAPFunction function;
		if (isSupportedBinding(binding)) {
			String bindingName = binding.getQName().getLocalPart();
			String[] endpoints = WsdlUtils.getEndpointsForBinding(definition,
					binding);
			// Keyed by local name only, so two bindings with the same local part in different
			// namespaces overwrite each other's endpoints.
			importEndpoints.put(bindingName, endpoints);

			List<BindingOperation> allOperations = binding.getBindingOperations();
			for (BindingOperation op : allOperations) {
				// if size == 1 do not use bindingName as prefix
				if (size == 1) {
					function = new SOAPFunction(null, op.getName(),
							getSoapVersion(binding), op);
				} else {
					function = new SOAPFunction(bindingName, op.getName(),
							getSoapVersion(binding), op);
				}

				// Keyed by getName(), so an unprefixed operation name appearing in two bindings
				// keeps only the later function.
				importOperations.put(function.getName(), function);
			}
		}
	}

	/**
	 * Returns on the first importer that accepts the binding; the SOAP 1.1 importer is checked
	 * first.
	 */
	private static boolean isSupportedBinding(Binding binding) {
		for (int index = 0; index < bindingImporters.size(); index++) {
			BindingImporter importer = bindingImporters.get(index);
			if (importer.canImport(binding)) {
				Log.info("Importing binding " + binding.getQName());
				return true;
			}
		}
		return false;
	}

	/**
	 * Any binding without a SOAP12Binding extensibility element, including non-SOAP ones, is
	 * reported as SOAP 1.1.
	 */
	private static SoapVersion getSoapVersion(Binding binding) {
		List<?> list = binding.getExtensibilityElements();
		SOAP12Binding soap12Binding = WsdlUtils
				.getExtensiblityElement(list, SOAP12Binding.class);
		if (soap12Binding != null) {
			return SoapVersion.Soap12;
		}
		return SoapVersion.Soap11;
	}
}
