/*
 * Holds one WSDL definition read through a soapUI WsdlLoader, which also resolves its imports;
 * load must succeed before getDefinition, which throws otherwise.
 */
package com.glide.soapui;

import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlLoader;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

/**
 * A loaded WSDL: the definition read through a WsdlLoader, which also fetches its imports.
 */
public class GlideWSDLContext {

	private Definition fDefinition;

	public GlideWSDLContext() {
	}

	public boolean load(WsdlLoader loader) throws Exception {
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		// Turns off the reader's progress output.
		reader.setFeature("javax.wsdl.verbose", false);
		try {
			fDefinition = reader.readWSDL(loader);
		} finally {
			// The loader is closed even when reading fails.
			loader.close();
		}

		return fDefinition != null;
	}

	public Definition getDefinition() throws Exception {
		if (fDefinition == null)
			throw new Exception("WSDL not loaded");

		return fDefinition;
	}
}
