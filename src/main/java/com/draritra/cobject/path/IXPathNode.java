package com.draritra.cobject.path;

import java.util.Map;

/**
 * Read access to a node's value and its XML attributes.
 */
public interface IXPathNode {

    /** @return this nodes value. */
    String getValue();

    /** @return any attributes present for this node. */
    Map<String, String> getAttributes();
}
