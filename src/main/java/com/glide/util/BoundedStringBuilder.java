package com.glide.util;

/**
 * A string builder that is bounded. Once the runtime size of the builder exceeds the
 * parameterized size limit, characters that attempt to be appended to the builder will
 * not be appended, but will be counted as overflow. The size may be exceeded depending
 * on how the input String is passed to the class
 *
 */
public class BoundedStringBuilder {

	/**
	 * The F builder
	 */
	private StringBuilder fBuilder;

	/**
	 * The F append count
	 */
	private int fAppendCount;

	/**
	 * Running total of the number of characters that go over the limit
	 */
	private int fOverCount;

	/**
	 * The F character limit
	 */
	private final int fCharacterLimit;

	/**
	 * Create a String builder Capped at X number of character
	 *
	 * @param bounds the bounds
	 */
	public BoundedStringBuilder(final int bounds) {
		final int safeBounds = bounds > 0 ? bounds : 0;
	
		fCharacterLimit = safeBounds;
		fBuilder = new StringBuilder();
	}

	/**
	 * Append to the builder while counting appended and overflowing characters
	 *
	 * @param input the input
	 * @return true if the input was appended completely
	 */
	public boolean append(final String input) {

		if (StringUtil.nil(input)) {
			return true;
		}

		final int sbSize = fBuilder.length();
		final int inputSize = input.length();

		if (sbSize > fCharacterLimit) {
			fOverCount += inputSize;

			return false;
		}
		else if ((sbSize + inputSize) > fCharacterLimit) {
			final int limit = fCharacterLimit - sbSize;
			fOverCount += inputSize - limit;
			fAppendCount += limit;

			fBuilder.append(input.substring(0, limit));

			return false;
		}

		fAppendCount += inputSize;
		fBuilder.append(input);

		return true;

	}

	/**
	 * Safely concat strings without worrying about count limitations
	 *
	 * @param input the input
	 * @return fBuilder as a String
	 */
	public String concatIgnoreLimit(final String input) {

		if (StringUtil.nil(input)) {
			return fBuilder.toString();
		}
		
		fAppendCount += input.length();
		fBuilder.append(input);

		return fBuilder.toString();
	}

	/**
	 * Return the builder Object as a String
	 *
	 * @return fBuilder as a String
	 */
	@Override
	public String toString() {
		return fBuilder.toString();
	}

	/**
	 * Trim the StringBuilder and return String
	 *
	 * @return Trimmed StringBuilder
	 */
	public String trimStringBuilder() {
		final int beforeLength = fBuilder.length();
		fBuilder = new StringBuilder().append(fBuilder.toString().trim());

		final int deltaLength = beforeLength - fBuilder.length();
		fAppendCount = ((fAppendCount - deltaLength) > 0) ? fAppendCount - deltaLength : 0;

		return fBuilder.toString();
	}

	/**
	 * Return the number of characters currently present in the builder
	 *
	 * @return the character count
	 */
	public int getCharacterCount() {
		return fAppendCount;
	}

	/**
	 * Return a reference to the underlying StringBuilder
	 *
	 * @return the stringbuilder
	 */
	public StringBuilder getBuilder() {
		return fBuilder;
	}

	/**
	 * Return a boolean depending on if the size of the builder has been exceeded
	 *
	 * @return the boolean
	 */
	public boolean isTruncated() {
		return fOverCount > 0;
	}

	/**
	 * Return the number of characters that went over the limit
	 *
	 * @return the overflow count
	 */
	public int getTruncatedCount() {
		return fOverCount;
	}

	/**
	 * Is this bounded string builder empty
	 *
	 * @return true if this builder is empty
	 */
	public boolean isEmpty() {
		return (fBuilder == null || fBuilder.length() == 0);
	}

	/**
	 * Get the max size of this bounded builder in characters
	 *
	 * @return the number of characters width
	 */
	public int getMaxSize() {
		return fCharacterLimit;
	}

}
