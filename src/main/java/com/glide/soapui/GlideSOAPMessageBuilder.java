/*
 * Builds a sample SOAP request for one WSDL binding operation. createSoapMessage reads the
 * definition from the shared GlideWSDLContext and, for RPC style, wraps the input parts in an
 * element named after the operation. It fills each part with sample XML that XMLBeans generates
 * from the part's schema type. The schema type system is compiled on first need from every inline
 * schema reachable through WSDL imports and schema imports, includes and redefines, and is then
 * reused by later calls on the same builder.
 */
package com.glide.soapui;

import com.eviware.soapui.impl.wsdl.support.soap.SoapVersion;
import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Part;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds a sample request envelope for an operation from the schemas of its WSDL.
 */
public class GlideSOAPMessageBuilder {

	private final GlideWSDLContext fContext;
	/**
	 * Compiled schemas: null until getTypes first runs, then kept for the life of the builder.
	 */
	private SchemaTypeSystem fTypes;

	public GlideSOAPMessageBuilder(GlideWSDLContext context) {
		fContext = context;
	}

	public String createSoapMessage(BindingOperation op, SoapVersion soapVersion) throws Exception {
		Definition definition = fContext.getDefinition();
		StringBuilder body = new StringBuilder();
		// RPC style wraps the parts in the operation element, in the soap:body namespace or, when
		// that is absent, the definition's target namespace; document style puts the parts
		// directly in the Body.
		boolean rpc = WsdlUtils.isRpc(definition, op);
		if (rpc) {
			String ns = WsdlUtils.getSoapBodyNamespace(op.getBindingInput().getExtensibilityElements());
			if (ns == null)
				ns = definition.getTargetNamespace();
			body.append("<ns:").append(op.getName()).append(" xmlns:ns=\"").append(ns).append("\">");
		}

		// A part with an element name gives a whole global element sample. A part with only a type
		// name has no element of its own, so its type sample is wrapped in an element named after
		// the part. A part with neither adds nothing.
		for (Part part : WsdlUtils.getInputParts(op)) {
			if (part.getElementName() != null)
				body.append(sample(getTypes().findDocumentType(part.getElementName()), part.getElementName()));
			else if (part.getTypeName() != null)
				body.append('<').append(part.getName()).append('>')
					.append(stripFragment(sample(findType(part.getTypeName()), part.getTypeName())))
					.append("</").append(part.getName()).append('>');
		}

		if (rpc)
			body.append("</ns:").append(op.getName()).append('>');

		return "<soapenv:Envelope xmlns:soapenv=\"" + soapVersion.getEnvelopeNamespace() + "\">"
				+ "<soapenv:Header/><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	private SchemaType findType(QName name) throws Exception {
		// Built-in XSD types such as xsd:string are not declared in the WSDL's schemas, so they
		// are looked up first; when every part uses a built-in type, the schemas are never
		// compiled.
		SchemaType type = XmlBeans.getBuiltinTypeSystem().findType(name);
		return type != null ? type : getTypes().findType(name);
	}

	private static String sample(SchemaType type, QName name) throws Exception {
		if (type == null)
			throw new Exception("No schema type found for " + name);

		return SampleXmlUtil.createSampleForType(type);
	}

	private static String stripFragment(String xml) {
		// Removes a leading xml-fragment start tag (with any attributes) and a trailing end tag,
		// so only the content goes inside the part element.
		return xml.replaceAll("^<xml-fragment[^>]*>|</xml-fragment>$", "");
	}

	/**
	 * Compiles every schema of the definition and of what it imports, once.
	 */
	private SchemaTypeSystem getTypes() throws Exception {
		if (fTypes == null) {
			List<XmlObject> schemas = new ArrayList<>();
			collectSchemas(fContext.getDefinition(), new HashSet<>(), schemas);
			XmlOptions options = new XmlOptions();
			// UPA and particle-valid-restriction checks are turned off so that schemas breaking
			// those rules still compile into usable types.
			options.setCompileNoUpaRule();
			options.setCompileNoPvrRule();
			// Compiling against the built-in type system resolves references to the XSD built-in
			// types.
			fTypes = XmlBeans.compileXsd(schemas.toArray(new XmlObject[0]), XmlBeans.getBuiltinTypeSystem(), options);
		}

		return fTypes;
	}

	private static void collectSchemas(Definition definition, Set<Object> seen, List<XmlObject> out) throws Exception {
		// The seen set holds both definitions and schemas; add returns false for one already
		// present, which stops import cycles and keeps each from being collected twice.
		if (!seen.add(definition))
			return;

		Types types = definition.getTypes();
		if (types != null)
			for (Object o : types.getExtensibilityElements())
				if (o instanceof Schema)
					collectSchema((Schema) o, seen, out);

		// getImports maps a namespace to a list of Import objects; an import whose definition was
		// not loaded is skipped.
		for (Object list : definition.getImports().values())
			for (Object i : (List<?>) list)
				if (((Import) i).getDefinition() != null)
					collectSchemas(((Import) i).getDefinition(), seen, out);
	}

	private static void collectSchema(Schema schema, Set<Object> seen, List<XmlObject> out) throws Exception {
		if (schema == null || !seen.add(schema))
			return;

		// The schema is re-parsed from its DOM element with its inherited namespace declarations
		// added, and line numbers are recorded.
		out.add(XmlObject.Factory.parse(withNamespaces(schema.getElement()), new XmlOptions().setLoadLineNumbers()));
		// Schema imports are a map of namespace to reference lists; an unresolved reference gives
		// null, which the check at the top skips.
		for (Object list : ((Map<?, ?>) schema.getImports()).values())
			for (Object ref : (Collection<?>) list)
				collectSchema(((SchemaReference) ref).getReferencedSchema(), seen, out);
		for (Object ref : schema.getIncludes())
			collectSchema(((SchemaReference) ref).getReferencedSchema(), seen, out);
		for (Object ref : schema.getRedefines())
			collectSchema(((SchemaReference) ref).getReferencedSchema(), seen, out);
	}

	/**
	 * A copy of the schema element that declares the namespace prefixes it inherits from the WSDL.
	 */
	private static Element withNamespaces(Element schema) {
		Element copy = (Element) schema.cloneNode(true);
		// Walks every ancestor element up to the document, so declarations made on the WSDL root
		// (such as a tns prefix) reach the detached copy. A prefix the schema declares itself, or
		// one already taken from a nearer ancestor, is kept because hasAttribute is checked first.
		for (Node n = schema.getParentNode(); n instanceof Element; n = n.getParentNode()) {
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				String name = a.getNodeName();
				if ((name.equals("xmlns") || name.startsWith("xmlns:")) && !copy.hasAttribute(name))
					copy.setAttributeNS("http://www.w3.org/2000/xmlns/", name, a.getNodeValue());
			}
		}

		return copy;
	}
}
