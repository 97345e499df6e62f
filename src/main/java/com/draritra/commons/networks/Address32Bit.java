package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;
import com.glide.util.MathUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Represents an 32-bit value in different representations and offers those
 * representations in various forms.
 * </p>
 */
@GlideScriptable(name = "SncAddress32Bit")
public class Address32Bit implements Comparable, IBitTwiddling {
	/** Loose matching on dotted decimal IP address. */
	protected static final Pattern FLEXIBLE_DOTTED_DECIMAL_STRING_PATTERN = Pattern
			.compile("^[^0-9]*([0-9]{1,3})[^0-9]*\\.[^0-9]*([0-9]{1,3})[^0-9]*\\.[^0-9]*([0-9]{1,3})[^0-9]*\\.[^0-9]*([0-9]{1,3})[^0-9]*$");
	/** Strict matching on dotted decimal IP address. */
	protected static final Pattern EXACT_DOTTED_DECIMAL_STRING_PATTERN = Pattern
			.compile("^\\s*([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\s*$");
	/** Strict matching on hex address. NOTE: NO AUTO INT PROMOTION ... ONLY UINT */
	protected static final Pattern HEX_ADDRESS_STRING_PATTERN = Pattern
			.compile("^\\s*(?:0[xX])?([0-9a-fA-F]{1,8})\\s*$");

	/** The number of bytes in the address. */
	protected static final int NUM_OF_BYTES = 4;

	/** The address represented as a <code>String</code>. */
	protected String fAddressAsString;
	/** The address represented as an array of bytes. */
	protected byte[] fAddressAsBytes;
	/** The address represented as a <code>long</code>. */
	protected long fAddressAsLong;

    /**
     * The various notations that are parsable into an IP address. The exact notation
     * is the notation where every byte is separated by a period. Flexible is a laxer
     * parsing algorithm that ignores non-numeric values. Hexadecimal notation parses
     * up to eight hex digits, optionally prefixed with 0x.
     */
    public enum Notation {
        /**
         * Declaration order matters: stringToBytes(String) tries the notations in this order, so
         * both dotted forms are tried before hex.
         */
        FLEXIBLE_DOTTED_DECIMAL(),
        DOTTED_DECIMAL(),
        HEXADECIMAL();
	}

    /**
     * Default constructor that exists to support extending Address32Bit.
     */
    protected Address32Bit() {
        // To support inheritance without the baggage of super(null).
    }

    /**
     * Guts of the constructor; sets all representations of the address.
     * @param pAddx The address as a long.
     */
    protected void privateInitialize(final long pAddx) {
        // Sets all three representations together so they always describe the same value;
        // subclasses using the no-argument constructor must call this themselves.
        fAddressAsLong = pAddx;
        // Only the low 32 bits reach the bytes and the string, while fAddressAsLong keeps pAddx as
        // given.
        fAddressAsBytes = longToBytes(pAddx);
        fAddressAsString = bytesToString(fAddressAsBytes);
    }

    /**
     * Sets the internal address based on the provided address represented as a long.
     * @param pAddx The address to set as a long.
     */
    @GlideScriptable
	public Address32Bit(final long pAddx) {
		privateInitialize(pAddx);
	}

    /**
     * Sets the internal address based on the provided address represented as
     * a &quot;normal&quot; integer that could contain negative values.  It will
     * be detangled so that internally it is unsigned.
     * @param pAddx The address, that could be signed, to set as an int.
     */
    @GlideScriptable
	public Address32Bit(final int pAddx) {
        // The mask yields the unsigned value, so -1 becomes 0xFFFFFFFF, i.e. 255.255.255.255.
        privateInitialize((long) pAddx & 0xFFFFFFFFL);
    }

    /**
     * Sets the internal address based on the provided address represented as a string.
     * @param pAddx The address to set as a string.
     */
    @GlideScriptable
	public Address32Bit(final String pAddx) {
		privateInitialize(bytesToLong(stringToBytes(pAddx)));
	}

    /**
     * Sets the internal address based on the notations provided as to how to parse the address.
     * @param pAddx The address string.
     * @param pValidNotations The acceptable notations of the IP address.
     */
    @GlideScriptable
    public Address32Bit(final String pAddx, final Notation... pValidNotations) {
        privateInitialize(bytesToLong(stringToBytes(pAddx, pValidNotations)));
    }

    /**
     * Returns null instead of throwing for null or unparseable input.
     */
    public static Address32Bit getAddress32BitInstance(final String pAddx) {
        Address32Bit result = null;
        try {
            result = new Address32Bit(pAddx);
        }
        catch (final Throwable t) {
            // Just eat it.
        }
        return result;
    }

    /**
     * Sets the internal address based on the provided address represented as a byte array.
     * @param pAddx The address to set as a byte array.
     */
    public Address32Bit(final byte[] pAddx) {
        privateInitialize(bytesToLong(pAddx));
    }

    /**
     * @return The IP address as a byte array.
     */
    public byte[] getAddressAsBytes() {
		return fAddressAsBytes;
	}

    /**
     * @return The IP address as a long.
     */
    @GlideScriptable
	public long getAddressAsLong() {
		return fAddressAsLong;
	}

    /**
     * @return The IP address as an integer, via a cast to int.
     */
    public int getAddressAsInt() {
		return (int) fAddressAsLong;
	}

    /**
     * @return The IP address as a string.
     */
    @GlideScriptable
	public String getAddressAsString() {
		return fAddressAsString;
	}

	/**
	 * @return The IP address as an {@link InetAddress}.
	 * @throws IllegalArgumentException
	 *             If the IP address cannot be converted into an
	 *             <code>InetAddress.</code>.
	 */
	public InetAddress getAddressAsInetAddress() {
		InetAddress result = null;

		try {
			// The string is always a dotted decimal literal, so InetAddress parses it without a
			// name lookup.
			result = InetAddress.getByName(getAddressAsString());
		} catch (final UnknownHostException e) {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * @return The IP address as a string in hexadecimal notation.
	 */
	public String getAddressAsHexString() {
		return Long.toHexString(fAddressAsLong);
	}

	/**
	 * @return The address in dotted decimal notation.<br/>{@inheritDoc}
	 */
	@Override
    @GlideScriptable
	public String toString() {
		return fAddressAsString;
	}

	/**
	 * @return The hash code for an object instance of class
	 *         <code>Address32Bit</code>.<br/>{@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;

		// Folds the high and low halves of the long; for values below 2^32 the high half is zero.
		result = PRIME * result + (int) (fAddressAsLong ^ (fAddressAsLong >>> 32));

		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 * @param obj
	 *            The object to be compared for equality.
	 * @return Whether the specified object is equal to the current
	 *         <code>Address32Bit</code> instance.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match is required, so a subclass instance never equals an Address32Bit
		// holding the same value.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Address32Bit other = (Address32Bit) obj;
		if (fAddressAsLong != other.fAddressAsLong) {
			return false;
		}
		return true;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 * @param pObj
	 *            must be an instance of <code>Address32Bit</code>.
	 * @return -1 if object is &quot;less&quot; than passed object; 0 if object
	 *         is equal to passed object; and 1 if object is &quot;greater&quot;
	 *         than passed object.
	 */
	@Override
	public int compareTo(final Object pObj) {
		if (!(pObj instanceof Address32Bit)) {
			throw new IllegalArgumentException("Trying to compare Address32Bit to another type!");
		}
		final Address32Bit other = (Address32Bit) pObj;
		return MathUtil.unsignedCompSignum(fAddressAsLong, other.fAddressAsLong);
	}

	/**
	 * @param pAddress
	 *            The IP address as a long.
	 * @return A byte array representation of the provided IP address.
	 */
	protected static byte[] longToBytes(final long pAddress) {
		final byte[] result = new byte[NUM_OF_BYTES];

		for (int i = 0; i < NUM_OF_BYTES; i++) {
			// Big-endian: byte 0 is the most significant. For example, 0x0A000001 gives {10, 0, 0,
			// 1} via shifts of 24, 16, 8 and 0.
			result[i] = (byte) (pAddress >> (NUM_OF_BYTES - 1 - i) * 8);
		}

		return result;
	}

	/**
	 * @param pAddress
	 *            The IP address as a byte array.
	 * @return A long representation of the provided address.
	 */
	protected static long bytesToLong(final byte[] pAddress) {
		// Exactly four bytes are required; any other length is rejected rather than padded or
		// truncated.
		if ((pAddress == null) || (pAddress.length != NUM_OF_BYTES)) {
			throw new IllegalArgumentException("pAddress must be non-null and have a length of 4!");
		}

		long result = 0;
		for (int i = 0; i < pAddress.length; i++) {
			result <<= 8;
			// The mask undoes sign extension; without it byte 0xC0 would OR in 0xFFFFFFFFFFFFFFC0
			// and wipe the higher bytes.
			result |= (0xFF & pAddress[i]);
		}

		return result;
	}

	/**
	 * @param pAddress
	 *            The IP address as a byte array.
	 * @return A String representation of the provided address.
	 */
	protected static String bytesToString(final byte[] pAddress) {
		if ((pAddress == null) || (pAddress.length != NUM_OF_BYTES)) {
			throw new IllegalArgumentException("pAddress must be non-null and have a length of 4!");
		}

		final StringBuffer result = new StringBuffer();
		for (int i = 0; i < pAddress.length; i++) {
			if (result.length() != 0) {
				result.append('.');
			}
			// The same mask makes byte 0xC0 print as 192 rather than -64.
			result.append(Integer.toString(0xFF & pAddress[i]));
		}

		return result.toString();
	}

	/**
     * Converts a string into an IP address accepting every notation. The
     * effect of this method is exactly the same as passing all the notations.
	 * @param pAddress
	 *            The IP address as a String.
	 * @return A byte array representation of the provided address.
	 * @throws IllegalArgumentException
	 *             if <code>pAddress</code> isn't an IP address.
	 */
	protected static byte[] stringToBytes(final String pAddress) {
        // Notation.values() is in declaration order: flexible dotted decimal, then dotted decimal,
        // then hexadecimal.
        return stringToBytes(pAddress, Notation.values());
    }

    /**
     * Parse <code>pAddress</code> according to various valid notations, which can be restricted
     * with <code>pValidNotations</code>. The notations are tried in the order given and parsing
     * stops at the first notation that yields an address.
     * @param pAddress The string representation of the IP address.
     * @param pValidNotations The array of acceptable IP address notations.
	 * @return A byte array representation of the provided address.
	 * @throws IllegalArgumentException
	 *             if <code>pAddress</code> isn't an IP address.
     */
    protected static byte[] stringToBytes(
        final String pAddress,
        final Notation... pValidNotations) {
        if (pAddress == null)
            throw new IllegalArgumentException("Address may not be null!");

        // An empty notation list is rejected as well as null.
        if (pValidNotations == null || pValidNotations.length == 0)
            throw new IllegalArgumentException("Notations may not be null!");

        byte[]result = null;
        for (final Notation n: pValidNotations)
        {
            switch (n)
            {
                case DOTTED_DECIMAL:
                case FLEXIBLE_DOTTED_DECIMAL:
                    // A matching dotted form with a component over 255 throws here, so the
                    // remaining notations are never tried for that input.
                    result = parseDDecimalAddress(n, pAddress);
                    break;
                case HEXADECIMAL:
                    result = parseHexAddress(pAddress);
                    break;
                default:
                    break;
            }
            // The first notation that yields an address wins, and the later ones are skipped.
            if (result != null)
                break;
        }
        if (result == null)
			throw new IllegalArgumentException("Address must be a valid address (was " + pAddress + ")!");

		return result;
	}

    private static byte[] parseDDecimalAddress(
        final Notation n,
        final String pAddress) {
        Matcher mat = null;
        byte[] result = null;

        if (n == Notation.DOTTED_DECIMAL)
            mat = EXACT_DOTTED_DECIMAL_STRING_PATTERN.matcher(pAddress);
        else
            mat = FLEXIBLE_DOTTED_DECIMAL_STRING_PATTERN.matcher(pAddress);

        if (mat.matches())
        {
            result = new byte[NUM_OF_BYTES];
            for (int i = 0; i < NUM_OF_BYTES; i++) {
                // Each group holds 1 to 3 digits, so parseInt cannot overflow and yields at most
                // 999.
                final int b = Integer.parseInt(mat.group(i+1));
                // Throwing ends the whole parse instead of returning null.
                if (b > 0xFF)
                    throw new IllegalArgumentException("Address components must be between 0 and 255!");
                result[i] = ((byte) b);
            }
        }
        return result;
    }

    private static byte[] parseHexAddress(final String pAddress) {
        byte[] result = null;
        final Matcher mat = HEX_ADDRESS_STRING_PATTERN.matcher(pAddress);
        if (mat.matches())
        {
            // At most eight hex digits always fit in 32 bits, so the value is never negative or
            // too large. For example, "0xC0A80001" gives 192.168.0.1.
            result = longToBytes(Long.parseLong(mat.group(1), 16));
        }
        return result;
    }

    /**
     * Asks the question, is this a valid IP address using any known notation.
     * @param pAddress The potential IP address to be checked for validity.
     * @return True if the address is a syntatically valid IP address, false otherwise.
     */
    @GlideScriptable
    public static boolean validate(final String pAddress) {
        boolean results = false;
        try {
            // Every notation is accepted here, so "10" is valid: it parses as hex 0x10, i.e.
            // 0.0.0.16.
            new Address32Bit(pAddress);
            results = true;
        }
        catch (final Exception e) {
            // Eat it: It merely means it isn't a valid address.
        }
        return results;
    }

    /**
     * If the validation would fail, returns the error message.
     * @param pAddress The potential IP address to be checked for validity.
     * @return Null if the address is a syntatically valid IP address, the parse
     * error otherwise.
     */
    @GlideScriptable
    public static String getError(final String pAddress) {
        String results = null;
        try {
            new Address32Bit(pAddress);
        }
        catch (final Exception e) {
            // The message comes from whichever exception construction raised, including the
            // out-of-range component message.
            results = e.getMessage();
        }
        return results;
    }
}
