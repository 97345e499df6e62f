package com.glide.util;

import com.glide.script.api.GlideScriptable;
import com.draritra.commons.ConfigParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Simple class that implements XML params using the common 'parameters' document
 * for subclassing operations, interfacing with XMLDocument, etc.</p>
 *
 */
@GlideScriptable(name = "GlideXMLParameters")
public class XMLParameters extends XMLDocument implements IConstants
{

  private static final String PARAMETERS = "parameters";
  private static final String PARAMETER = "parameter";
  
  // tag name for parameters stored as element text
  private static final String TEXTNODE_PARAMETER = "textnode_parameter";
  
  private static final String PARAMETER_XPATH = "//parameters/parameter";

  private static final String TEXTNODE_PARAMETER_XPATH = "//parameters/textnode_parameter";

  /**
   * The map is the source of truth; the XML document is rebuilt from it whenever fDirty is set.
   */
  private ConfigParameters fParameters = new ConfigParameters();

	private boolean fDirty;

	private boolean fKeepRaw;

	// keys written as text node parameters
	private List<String> fTextNodeParameters = new ArrayList<String>();
	
  @GlideScriptable
	public XMLParameters()
	{
	}

  @GlideScriptable
	public XMLParameters(String xml)
	{
		if (StringUtil.nil(xml))
			return;

		load(xml);
	}

	/**
	 * Updates the document according to the keys lying within the supplied Map object.
	 * Any overriding of parameters requires that the document be regenerated.
	 *
	 * @param m
	 * @param keepRaw leave parameter values unevaluated
	 * @param textnodeParameters keys whose values are written as element text
	 */
	public XMLParameters(Map m, boolean keepRaw, String[] textnodeParameters)
	{
		
		fKeepRaw = keepRaw;
		if(textnodeParameters != null)
			fTextNodeParameters = Arrays.asList(textnodeParameters);
		// m must not be null; HashMap.putAll rejects null.
		fParameters.putAll(m);
		// Marked dirty so the first getDocument or toString builds the XML from the map.
		fDirty = true;
	}

	/**
	 * Just a simple way to play param substitution
	 * @param m
	 * @param keepRaw
	 */
	public XMLParameters(Map m, boolean keepRaw)
	{
		this(m,keepRaw,null);
	}

	/**
	 *
	 * @param m
	 */
	public XMLParameters(Map m)
	{
		this(m,false,null);
	}

	public XMLParameters(Document document)
  {
    fDocument = document;
    // Replaces the default empty document, then reads every parameter with all of its child nodes.
    loadNodes();
  }

  @GlideScriptable
	public boolean containsKey(String name)
	{
		return fParameters.containsKey(name);
	}

	public HashMap getParameters()
	{
		populateParameters();
		return fParameters;
	}

	private void populateParameters()
	{
		// Parses only while the map is empty; once any value is put, the document is no longer
		// read.
		if (!fParameters.isEmpty())
			return;

		populateOrLoad(true);
	}

  private void loadNodes()
  {
    populateOrLoad(false);
  }

	private void populateOrLoad(boolean justOne) {
    NodeList nl = selectNodes(PARAMETER_XPATH);
		if (nl == null)
			return;

		for(int i=0;i<nl.getLength();i++)
		{
			Node node = nl.item(i);
			Element e = (Element) nl.item(i);
			String name = e.getAttribute("name");
			String value = e.getAttribute("value");
			// getAttribute returns "" when absent, so a missing value attribute with children
			// falls back to nested XML.
			if (StringUtil.nil(value) && e.hasChildNodes())
			{
				// this has child nodes, or subnodes under this parameter node
				Document doc = XMLUtil.newDocument();
				Element root = doc.createElement(name);
				doc.appendChild(root);

				NodeList nl2 = node.getChildNodes();

				for(int j=0;j<nl2.getLength();j++)
				{
					Node nchild = doc.importNode(nl2.item(j),true);
					root.appendChild(nchild);
					if (justOne) // then break after the first one
						break;
				}
				value = XMLUtil.toString(doc);
			}
			// A later parameter with the same name overwrites an earlier one; text-node
			// parameters, read afterwards, override attribute ones.
			fParameters.put(name, value); // non-raw
		}

		// text node parameters
    nl = selectNodes(TEXTNODE_PARAMETER_XPATH);
    if (nl == null)
      return;

    for(int i=0;i<nl.getLength();i++)
    {
      Element e = (Element) nl.item(i);
      String name = e.getAttribute("name");
      String value = e.getTextContent();
      fParameters.put(name, value); // non-raw
    }
	}

	@GlideScriptable
	public String get(String name)
	{
		populateParameters();
		return fKeepRaw ? fParameters.getRawParameter(name) : fParameters.get(name);
	}

	public int getIntValue(String name)
	{
		return StringUtil.parseInt(get(name));
	}

	@GlideScriptable
	public void put(String name, String value)
	{
		fParameters.put(name,value);
		// The next toString or getDocument rebuilds the XML.
		fDirty = true;
	}

	public XMLParameters combine(XMLParameters params)
	{
		// The copy uses keepRaw false and no text-node keys, whatever this instance holds. On a
		// name clash, values from params win.
		XMLParameters combined = new XMLParameters(fParameters);
		if (params == null || params.fParameters.isEmpty())
			return combined;

		combined.fParameters.putAll(params.fParameters);
		return combined;
	}

	private boolean load(String xml)
	{
		if ( ! parse(xml))
			return false;

    loadNodes();
		return true;
	}

	public String toString()
	{
		populateParameters();
		createDocument();
		return XMLUtil.toIndentedString(fDocument);
	}

	private void createDocument()
	{
		if (!fDirty)
			return;

		// Each rebuild starts a fresh document whose root is "parameters"; every element then
		// nests directly under it.
		newDocument(PARAMETERS);
		for(Iterator it = fParameters.keySet().iterator();it.hasNext();)
		{
			String key = (String)it.next();

			String value = fKeepRaw ? fParameters.getRawParameter(key) : fParameters.get(key);
			// Null values are left out of the XML.
			if (value == null)
				continue;

			// text node parameters keep their value as element text
			if(fTextNodeParameters.contains(key)) {
				// Text-node keys are written as element text and others as a value attribute;
				// loading reads both forms back.
				Element e = createElement(TEXTNODE_PARAMETER);
				e.setAttribute("name", key);
				e.setTextContent(value);
			}else {
				Element e = createElement(PARAMETER);
				e.setAttribute("name", key);
				e.setAttribute("value", value);
			}
		}

		fDirty = false;
	}

	/**
	 * Simple parameter i/o
	 */
	public Map getMap()
	{
		// The map is returned live, and changes made through it do not set fDirty.
		return fParameters;
	}

	public Document getDocument()
	{
		// Overridden so callers never see a document older than the map.
		if (fDirty)
			createDocument();

		return fDocument;
	}

  @GlideScriptable
	public Element getDocumentElement()
	{
		if (fDirty)
			createDocument();

		return super.getDocumentElement();
	}

}
