package com.cydetix.util.xml;

import com.glide.script.api.GlideScriptable;

import org.xml.sax.helpers.AttributesImpl;

@GlideScriptable (name="CydetixGlideAttributesImpl")
public class GlideAttributesImpl extends AttributesImpl {

    /**
     * Adds an attribute by qualified name only; a null value is stored as an empty string.
     */
    @GlideScriptable
    public void addAttribute(String thisAttName, String thisAttValue) {
       // Namespace URI, local name and type are passed as null, so only the qualified name and
       // value are stored.
       addAttribute(null, null, thisAttName, null, thisAttValue ==null ? "" : thisAttValue );
    }
};
