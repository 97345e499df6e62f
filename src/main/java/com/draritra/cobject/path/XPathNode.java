/*
 * Holds one XPath node value plus optional XML attributes, with namespace declarations stored as
 * attributes prefixed with xmlns:. Equality and hashing use only the value.
 */
package com.draritra.cobject.path;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class XPathNode implements IXPathNode {

    public static final String NAMESPACE_ATTRIBUTE_PREFIX = "xmlns:";

    /**
     * The value for this node
     */
    private final String fValue;

    /**
     * XML attributes map, created on first use.
     */
    private Map<String, String> fAttributeMap;

    public XPathNode(final String value) {
        fValue = value;
    }

    @Override
    public String getValue() {
        return fValue;
    }

    @Override
    public Map<String, String> getAttributes() {
        // Read-only view; empty map until addAttribute is first called.
        return (fAttributeMap != null) ? Collections.unmodifiableMap(fAttributeMap) : Collections.emptyMap();
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void addAttribute(String key, String value) {
        if (fAttributeMap == null) {
            fAttributeMap = new HashMap<>(8);
        }
        fAttributeMap.put(key, value);
    }

    /**
     * For example, key ns with value u is stored as attribute xmlns:ns = u.
     */
    public void addNamespace(final String key, final String value) {
        addAttribute(NAMESPACE_ATTRIBUTE_PREFIX + key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XPathNode xPathNode = (XPathNode) o;
        // Attributes are ignored, so nodes differing only in attributes count as equal.
        return Objects.equals(fValue, xPathNode.fValue);
    }

    @Override
    public int hashCode() {
        return fValue == null ? 0 : fValue.hashCode();
    }

    @Override
    public String toString() {
        return fValue == null ? "" : fValue;
    }
}
