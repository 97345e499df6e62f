package com.glide.kmf.commons.meta.serializer;

import com.glide.kmf.commons.meta.KMFMetadata;
import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used for serialization and deserialization of the KMF metadata element. The synopsis of the KMF
 * metadata is
 * Synopsis: KeyStart [KeyId] MetadataFieldEnd IsBase64Start [0|1] MetadataFieldEnd MetadataEnd
 */
public class KMFMetadataSerializer {

    private String fKeyStartTag;
    private String fMetadataFieldEnd;
    private String fIsB64StartTag;
    private String fMetadataEndTag;
    private final Pattern METADATA_PATTERN;

    public KMFMetadataSerializer(KMFTagMap map) {
        this.fKeyStartTag = new String(map.getKeyStartTag());
        this.fMetadataFieldEnd = new String(map.getMetadataFieldEndTag());
        this.fIsB64StartTag = new String(map.getIsBase64StartTag());
        this.fMetadataEndTag = new String(map.getMetadataEndTag());
        // Both groups are reluctant, and matches() plus \z require the whole trimmed string to
        // fit. Group 1 is the key id and group 2 is the base64 flag.
        this.METADATA_PATTERN = Pattern.compile(fKeyStartTag + "(.*?)" + fMetadataFieldEnd + fIsB64StartTag + "(.*?)"
                + fMetadataFieldEnd + fMetadataEndTag + "\\z");
    }

    /**
     * Deserializes a KMF metadata string
     * 
     * @param metadata
     *            the String representation of KMF metadata element
     * @return the KMFMetadata object
     * @throws KMFMetadataParsingException
     */
    public KMFMetadata deserialize(String metadata) {
        if (StringUtil.nil(metadata)) {
            throw new KMFMetadataParsingException("Invalid metadata string");
        }

        // Surrounding whitespace is tolerated, but whitespace inside the fields is kept and then
        // checked.
        metadata = metadata.trim();

        Matcher m = METADATA_PATTERN.matcher(metadata);

        if (!m.matches()) {
            throw new KMFMetadataParsingException("Invalid metadata string");
        }

        // The key id may be empty, because (.*?) also matches zero characters.
        String keySysId = m.group(1);
        boolean base64Encoded = parseBase64Encoded(m.group(2));

        KMFMetadata kmfMetadata = new KMFMetadata(keySysId, base64Encoded);

        return kmfMetadata;
    }

    /**
     * Serialize KMF metadata element
     * 
     * @param metadata
     *            the KMFMetadata element object
     * @return the String representation of KMF metadata element
     */
    public String serialize(KMFMetadata metadata) {
        // A null object serializes to an empty string rather than throwing.
        if (metadata == null) {
            return "";
        }

        // The field order here must mirror METADATA_PATTERN, so that deserialize(serialize(m))
        // yields the same key id and flag.
        return fKeyStartTag + metadata.getKeyId() + fMetadataFieldEnd + fIsB64StartTag
                + (metadata.isBase64Encoded() ? "1" : "0") + fMetadataFieldEnd + fMetadataEndTag;
    }

    /**
     * Parse value of is_base64_encoded property of KMF metadata
     * 
     * @param isB64EncString
     *            the String representation of is_base64_encoded property
     * @return true if is_base64_encoded property is true, otherwise false
     */
    private static boolean parseBase64Encoded(String isB64EncString) {
        // Only the exact strings "1" and "0" are accepted; "true", " 1" or an empty flag all
        // throw.
        if (!("1".equals(isB64EncString) || "0".equals(isB64EncString))) {
            throw new KMFMetadataParsingException("Metadata has invalid base64 flag value: " + isB64EncString);
        }
        return "1".equals(isB64EncString);
    }

    public static class KMFMetadataParsingException extends RuntimeException {
        KMFMetadataParsingException(String msg) {
            super(msg);
        }
    }
}
