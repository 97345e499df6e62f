package com.glide.util;

/**
 * Strategy interface for joining a body part into a supplied buffer.
 * Body parts are not simply added to a string buffer, so that a large
 * message cannot exhaust memory; the email processing system requests
 * the introduction of body parts to a buffer instead.
 */
public interface BodyPartJoiner {

	int MEGABYTE = 1024 * 1024;

	/**
	 * This property specifies the max number of bytes in the body of an
	 * email to consider.
	 */
	String COM_GLIDE_EMAIL_MAX_BODY_BYTES = "com.glide.email.max_body_bytes";

	GlideProperty EMAIL_BODY_BYTES_MAX = new GlideProperty(COM_GLIDE_EMAIL_MAX_BODY_BYTES, 16 * MEGABYTE);

	/**
	 * Add a piece of body text, truncated if it would exceed the
	 * internal buffer size limit.
	 *
	 * @param dst
	 *            the string buffer
	 * @param text
	 *            text to append if there is room
	 * @return true if the text was added completely else false
	 */
	boolean join(StringBuilder dst, String text);

	/**
	 * Unbound buffer joiner. Do not do this for mail messages!
	 */
	class Unbounded implements BodyPartJoiner {

		@Override
		public boolean join(final StringBuilder dst, final String text) {
			dst.append(text);
			return true;
		}
	}

	/**
	 * Bounded implementation in units of chars.
	 */
	class Bounded implements BodyPartJoiner {

		/**
		 * The F char limit
		 */
		private final int fCharLimit;

		/**
		 * Instantiates a new Bounded.
		 *
		 * @param charLimit the char limit
		 */
		public Bounded(final int charLimit) {
			fCharLimit = charLimit;
		}

		/**
		 * Instantiates a new Bounded.
		 */
		public Bounded() {
			// use half the max email body size
			this(EMAIL_BODY_BYTES_MAX.getInt() / 2);
		}

		@Override
		public boolean join(final StringBuilder dst, final String text) {
			final int dstSize  = dst.length();
			final int textSize = text.length();
			if (dstSize > fCharLimit) {
				Log.info("Large email dropping a " + textSize + " character body part");
				return false;
			}
			if ((dstSize + textSize) > fCharLimit) {
				final int limit = fCharLimit - dstSize;
				Log.info("Large email truncating " + (textSize - limit) + " characters from a body part");
				dst.append(text.substring(0, limit));
				return false;
			}
			dst.append(text);
			return true;
		}
	}
}
