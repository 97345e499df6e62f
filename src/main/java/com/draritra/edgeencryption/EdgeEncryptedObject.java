/*
 * Splits an edge-encrypted string into its escape-type metadata and its payload, and toString
 * joins them back. The types sit in a LinkedHashSet, so they keep their first-seen order and
 * duplicates collapse.
 */
package com.draritra.edgeencryption;

import java.util.LinkedHashSet;
import java.util.Set;

import com.draritra.edgeencryption.escaping.ContentEscapeType;

/**
 * An edge-encrypted value with its metadata (see EdgeEncryptionUtil for the text form).
 */
public class EdgeEncryptedObject {

	private final Metadata fMetadata = new Metadata();
	private final String fPayload;

	public EdgeEncryptedObject(String s) {
		// The prefix is cut off by its length without checking it, so the input must already pass
		// EdgeEncryptionUtil.isEncryptedString.
		String rest = s.substring(EdgeEncryptionUtil.PREFIX.length());
		// Metadata is read only when a bracket opens the rest and a closing one follows. Empty
		// names are skipped, and an unknown name makes valueOf throw; for example,
		// EDGEENC:[QUERY]abc gives types {QUERY} and payload abc.
		if (rest.startsWith("[") && rest.indexOf(']') > 0) {
			for (String t : rest.substring(1, rest.indexOf(']')).split(","))
				if (!t.isEmpty())
					fMetadata.fTypes.add(ContentEscapeType.valueOf(t));
			rest = rest.substring(rest.indexOf(']') + 1);
		}
		fPayload = rest;
	}

	public Metadata getMetadata() {
		return fMetadata;
	}

	@Override
	public String toString() {
		return EdgeEncryptionUtil.PREFIX + fMetadata + fPayload;
	}

	/**
	 * The content types the value must be escaped for.
	 */
	public static class Metadata {

		private final Set<ContentEscapeType> fTypes = new LinkedHashSet<ContentEscapeType>();

		public void addContentTypeMetaData(ContentEscapeType type) {
			fTypes.add(type);
		}

		@Override
		public String toString() {
			if (fTypes.isEmpty())
				return "";
			StringBuilder sb = new StringBuilder("[");
			for (ContentEscapeType t : fTypes)
				sb.append(sb.length() > 1 ? "," : "").append(t.name());
			return sb.append(']').toString();
		}
	}
}
