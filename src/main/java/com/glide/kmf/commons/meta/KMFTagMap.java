/*
 * Holds a fixed set of byte-sequence tags that are set once in the constructor and exposed through
 * one getter each.
 */
package com.glide.kmf.commons.meta;

public class KMFTagMap {
    private final byte[] fStartTag;
    private final byte[] fOldStartTag;
    private final byte[] fEndTag;
    private final byte[] fMetadataFieldEndTag;
    private final byte[] fMetadataEndTag;
    private final byte[] fKeyStartTag;
    private final byte[] fIsB64StartTag;

    /**
     * The arrays are stored as given and not copied. Changing one after construction, or through a
     * getter, changes what every user of this map sees, because only the fields are final and not
     * the arrays' contents.
     */
    public KMFTagMap(byte[] startTag, byte[] oldStartTag, byte[] endTag, byte[] metadataFieldEndTag, byte[] metadataEndTag, byte[] keyStartTag, byte[] isB64StartTag) {
        this.fStartTag = startTag;
        this.fOldStartTag = oldStartTag;
        this.fEndTag = endTag;
        this.fMetadataFieldEndTag = metadataFieldEndTag;
        this.fMetadataEndTag = metadataEndTag;
        this.fKeyStartTag = keyStartTag;
        this.fIsB64StartTag = isB64StartTag;
    }

    public byte[] getEndTag() {
        return this.fEndTag;
    }

    public byte[] getStartTag() {
        return this.fStartTag;
    }

    public byte[] getOldStartTag() {
        return this.fOldStartTag;
    }

    public byte[] getKeyStartTag() {
        return this.fKeyStartTag;
    }

    public byte[] getMetadataFieldEndTag() {
        return this.fMetadataFieldEndTag;
    }

    public byte[] getIsBase64StartTag() {
        return this.fIsB64StartTag;
    }

    public byte[] getMetadataEndTag() {
        return this.fMetadataEndTag;
    }
}
