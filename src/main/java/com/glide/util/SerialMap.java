package com.glide.util;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Map that serializes and deserialize. Keys and values are ASSUMED to be
 * {@link String}s.
 */
@SuppressWarnings("serial")
public class SerialMap extends HashMap {

	private static final long serialVersionUID = 1L;

	private static final String ENTRY = "entry";

	private static final String KEY = "key";

	private static final String VALUE = "value";

	// If set, this will be the main enclosing node in the markup.
	// E. g., for doc'ing, this might be "variables".
	private String fSerialName;

	/**
	 * Serialize this collection as one "entry" element per mapping, carrying
	 * "key" and "value" attributes.
	 * 
	 * @param mw The writer to serialize into
	 */
	public void serialize(MarkupWriter mw) {
		Iterator it = keySet().iterator();
		try {
			mw.open(fSerialName);
			while (it.hasNext()) {
				String id = it.next().toString();
				String value = get(id).toString();
				mw.open(ENTRY);
				mw.setAttribute(KEY, id);
				mw.setAttribute(VALUE, value);
				mw.close(ENTRY);
			} // while
			mw.close(fSerialName);
		} // try
		catch (Exception e) {
			Log.error(e);
		} // catch
	} // serialize

	/**
	 * Deserialize markup back into this object, putting the "key" and "value"
	 * attributes of each child element.
	 * 
	 * @param root The root element
	 */
	public void deserialize(Element root) {
		Element answers;
		if (fSerialName == null)
			answers = root;
		else
			answers = XMLUtil.getElementByTagName(root, fSerialName);
		NodeList nl = answers.getChildNodes();
		for (int x = 0; x < nl.getLength(); x++) {
			Element variable = (Element) nl.item(x);
			String id = variable.getAttribute(KEY);
			String value = variable.getAttribute(VALUE);
			this.put(id, value);
		} // for
	} // deserialize

	/**
	 * {@link #fSerialName}
	 */
	public String getSerialName() {
		return fSerialName;
	} // getSerialName

	/**
	 * {@link #fSerialName}
	 */
	public void setSerialName(String serialName) {
		fSerialName = serialName;
	} // setSerialName

	/**
	 * Convert the serial form to a string representation
	 */
	@Override
	public String toString() {
		MarkupWriter mw = new MarkupWriter();
		serialize(mw);
		return mw.toString();
	} // toString

	/**
	 * Convert a string representation to serial form.
	 * 
	 * @param xml
	 *            The string representation
	 */
	public void fromString(String xml) {
		if (StringUtil.nil(xml))
			return;
		Document d = XMLUtil.parse(xml);
		deserialize(d.getDocumentElement());
	} // fromString

} // class SerialMap
