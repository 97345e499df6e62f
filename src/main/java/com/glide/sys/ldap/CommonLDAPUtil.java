/*
 * Static helpers shared by the directory code: splitting a configured list, matching a DN against
 * allowed OUs, stripping NUL characters, reading the result limit and asking the directory whether
 * it supports a control OID. None of them keep state.
 */
package com.glide.sys.ldap;

import com.glide.util.GlideProperties;
import com.glide.util.ILDAPConstants;
import com.glide.util.StringUtil;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class CommonLDAPUtil implements ILDAPConstants {
	/**
	 * Splits on semicolons if any are present, otherwise on commas, then trims each item and drops
	 * empty ones. Each kept item is removed and re-appended, so the order ends up reversed:
	 * "a;b;c" gives [c, b, a].
	 */
	public static ArrayList getVectorFromList(String list) {
		ArrayList answer = new ArrayList();
		if (!StringUtil.nil(list)) {
			int index = list.indexOf(";");
			if (index > -1) {
				answer = StringUtil.split(list, ";");
			} else {
				answer = StringUtil.split(list, ",");
			}
		}

		for (int i = answer.size() - 1; i >= 0; i--) {
			String v = (String) answer.get(i);
			v = v.trim();
			answer.remove(i);
			if (!StringUtil.nil(v))
				answer.add(v);
		}
		return answer;
	}

	/**
	 * Returns the first entry, as written, whose text plus "," plus the directory RDN matches the
	 * end of dn, comparing lower-cased text with all spaces removed. Entry "OU=Sales", RDN "DC=x"
	 * and dn "CN=a, ou=sales,dc=x" give "OU=Sales". An empty list gives "" and no match gives
	 * null.
	 */
	public static String validOU(AbstractLDAP l, String dn, ArrayList list) {

		if (list.size() == 0) {
			return "";
		}

		dn = dn.toLowerCase().replaceAll(" ", "");

		for (int i = 0; i < list.size(); i++) {
			String t = (String) list.get(i);
			String rdn = t.trim();
			if (!StringUtil.nil(l.getRDN()))
				rdn = rdn + "," + l.getRDN();
			rdn = rdn.toLowerCase().replaceAll(" ", "");
			if (dn.endsWith(rdn)) {
				return t;
			}
		}
		return null;
	}

	public static String cleanMessage(String message) {
		return message.replaceAll("\0", "");
	}

	public static int getMaxRecords() {
		// Falls back to 1000 when glide.ldap.max_results gives no value.
		return GlideProperties.getInt("glide.ldap.max_results", 1000);
	}

	public static void releaseResources() {

	}
	
	/**
	 * Determine if a control is supported by the LDAP directory.
	 * 
	 * @param rootContext
	 *            The context to search in.
	 * @param OID
	 *            The OID of the control to search for.
	 * @return A boolean indicating whether or not the OID is supported by the directory.
	 */
	public static boolean isControlSupported(InitialLdapContext rootContext, String OID) {
		// A count limit of 0 means no limit; one object-scope search of the context's base entry,
		// the RootDSE on a root context, returns only its supportedControl values.
		SearchControls searchControls = new SearchControls();
		searchControls.setCountLimit(0);
		String[] attrNames = { "supportedControl" };
		searchControls.setReturningAttributes(attrNames);
		searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
		NamingEnumeration searchResults = null;
		// Any NamingException counts the same as a missing OID, and finally closes the results on
		// every path.
		try {
			searchResults = rootContext.search("", "(objectClass=*)", searchControls);
			while (searchResults.hasMore())
				// Ideally, there should be just one search result: the RootDSE
				{
				SearchResult rootDSE = (SearchResult) searchResults.next();
				Attributes attrs = rootDSE.getAttributes();
				NamingEnumeration attrEnum = attrs.getAll();
				while (attrEnum.hasMore()) {
					Attribute attr = (Attribute) attrEnum.next();
					for (NamingEnumeration values = attr.getAll(); values.hasMore();) {
						String value = (String) values.next();
						// Exact string comparison; the first match returns true at once.
						if (value.equals(OID))
							return true;
					}
				}
			}
		} catch (NamingException e) {
			// Naming exception, so OID not found
			return false;
		} finally {
			if (searchResults != null) {
				try {
					searchResults.close();
				} catch (NamingException e) {
				}
			}
		}
		return false;
	}
}
