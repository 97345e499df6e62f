/*
 * Maps LDAP attributes to Glide fields, holding one parameter object per XML element name in
 * fMapping. load is an empty hook that subclasses override to fill fMapping, for example from
 * loadXML, which reads ldapmap.xml under the properties/users directory of glide.home.
 * getAttributes lists the LDAP attribute names to request, and addResult converts a returned
 * attribute value into the Glide fields mapped to it.
 */
package com.glide.sys.ldap;

import com.glide.util.DebugLogProperty;
import com.glide.util.DebugLogger;
import com.glide.util.ElementIterator;
import com.glide.util.GlideProperties;
import com.glide.util.IConstants;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractLDAPMapping implements IConstants {

	protected static final String USER_LDAP_MAPPING = "USER LDAP MAPPING";
	protected static final String LDAP_MAPPING = "LDAP Mapping";

	protected String fTarget;
	protected boolean fTargetIsID;
	protected Hashtable fMapping;
	protected String fCoalesceName;
	protected DebugLogger fDebugLogger = DebugLogger.getLogger(DebugLogProperty.LDAP_DEBUG_PROPERTY,
			this.getClass().getSimpleName());

	public AbstractLDAPMapping() {
	}

	public AbstractLDAPMapping(String target) {
		fTarget = target;
		load();
	}

	public void setID(String ID) {
		fTargetIsID = true;
		fTarget = ID;
		load();

	}

	protected void load() {
	
	}

	public void runScript(Hashtable result) {
	
	}

	/**
	 * Calls load again and compares tables by reference, so it returns true only when load
	 * installed a different Hashtable object; as a side effect fMapping now holds the reloaded
	 * table.
	 */
	public boolean isObsolete() {

		Hashtable mapping = fMapping;
		load();
		return mapping != fMapping;
	}

	@SuppressWarnings("rawtypes")
	protected Hashtable loadXML() {

		String path = GlideProperties.get("glide.home");
		File f = new File(path);
		f = new File(f, "properties" + File.separator + "users");
		f = new File(f, "ldapmap.xml");
		// A missing file yields null rather than an empty table.
		if (!f.exists())
			return null;
		Document d = XMLUtil.load(f);
		Element el = locateTarget(d);
		return loadXML(el);
	}

	@SuppressWarnings("rawtypes")
	protected Hashtable loadXML(Element el) {
		Hashtable answer = new Hashtable();
		String name;
		String value;
		/*
		 * process sub tags in ldap
		 */
		ElementIterator ei = new ElementIterator(el);
		while ((el = ei.next()) != null) {
			name = el.getLocalName();
			value = el.getAttribute("attribute");
			// The LDAP attribute comes from the element's attribute named "attribute", or else
			// from its text; elements with neither are skipped, and a repeated element name
			// replaces the earlier entry.
			if (StringUtil.nil(value))
				value = XMLUtil.getAllText(el);
			if (StringUtil.nil(value))
				continue;

			CommonLDAPParameters l = new CommonLDAPParameters(value, name, el);

			answer.put(name, l);
		}
		return answer;
	}

	protected Element locateTarget(Document d) {
		NodeList nl = d.getElementsByTagName("ldap");
		Element el = null;
		// Only the first ldap element in the document is used; null is returned when there is
		// none.
		if (nl.getLength() > 0)
			el = (Element) nl.item(0);
		return el;
	}

	public ArrayList getAttributes() {
		ArrayList answer = new ArrayList();
		if (fMapping == null)
			return answer;
		String key;
		Iterator it;
		it = fMapping.keySet().iterator();
		while (it.hasNext()) {
			key = (String) it.next();
			CommonLDAPParameters attr = (CommonLDAPParameters) fMapping.get(key);
			String name = attr.getAttributeName();
			if (StringUtil.nil(name))
				continue;
			answer.add(name);
		}
		return answer;
	}

	@SuppressWarnings({
			"rawtypes", "unchecked"
	})
	public void addResult(Hashtable results, String id, Object value) {
		Iterator it;
		String key;

		if (fMapping == null)
			return;
		it = fMapping.keySet().iterator();
		while (it.hasNext()) {
			key = (String) it.next();
			CommonLDAPParameters attr = (CommonLDAPParameters) fMapping.get(key);
			// Every mapping entry whose attribute name matches is applied, so one LDAP attribute
			// can fill several Glide fields; the value is cast to String.
			if (id.equals(attr.getAttributeName())) {
				Object glideValue = attr.getGlideValue((String) value);
				results.put(attr.getGlideName(), glideValue);
			}
		}
	}

	public String getCoalesceName() {
		// Falls back to user_name when no coalesce field is set.
		if (StringUtil.nil(fCoalesceName))
			return "user_name";
		return fCoalesceName;
	}

}
