/*
 * Wraps a 32-bit IPv4 value, held in the inherited fAddressAsLong, and classifies it by masking
 * with the constant pairs below: an address is in a range when (address & MASK) == VAL. Instances
 * come from the constructors or from the static factories, which turn construction failures into
 * null. get also falls back to a DNS lookup for text that does not validate as an address. The
 * predicates combine these range tests; for example, public means neither private nor reserved.
 */
package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;

import java.net.InetAddress;

/**
 * This class provides functionality for manipulating IPv4 Address strings and their 32 Bit integer equivalents.
 */
@GlideScriptable(name = "SncIPAddressV4")
public class IPAddressV4 extends Address32Bit {
	/* Private IP ranges:
	 * A: 10.0.0.0 - 10.255.255.255
	 * B: Subnet mask: 255.240.0.0 = 172.16.0.0 – 172.31.255.255
	 * C: Subnet mask: 255.255.0.0 = 192.168.0.0 – 192.168.255.255
	 */
	protected static final long TEST_MSB = 0x80000000L;
	protected static final long PRIVATE_A_MASK = 0xFF000000L;
	protected static final long PRIVATE_A_VAL = 0x0A000000L;
	protected static final long PRIVATE_B_MASK = 0xFFF00000L;
	protected static final long PRIVATE_B_VAL = 0xAC100000L;
	protected static final long PRIVATE_C_MASK = 0xFFFF0000L;
	protected static final long PRIVATE_C_VAL = 0xC0A80000L;
	protected static final long RESERVED_LINKLOCAL_MASK = 0xFFFF0000L;
	protected static final long RESERVED_LINKLOCAL_VAL = 0xA9FE0000L;
	protected static final long RESERVED_IANA_A1_MASK = 0xFF000000L;
	protected static final long RESERVED_IANA_A1_VAL = 0x00000000L;
	protected static final long RESERVED_IANA_A2_MASK = 0xFF000000L;
	protected static final long RESERVED_IANA_A2_VAL = 0xFF000000L;
	protected static final long RESERVED_EXPERIMENTAL_MASK = 0xF0000000L; // 240.0.0.0 - 255.255.255.255
	protected static final long RESERVED_EXPERIMENTAL_VAL = 0xF0000000L;
	// Multicast = 224.0.0.0 - 239.255.255.255
	protected static final long MULTICAST_MASK = 0xF0000000L;
	protected static final long MULTICAST_VAL = 0xE0000000L;
	protected static final String LOCALHOST_STRING = "127.0.0.1";
	/**
	 * Shared instances built once when the class loads, used by isLocalhost for its comparisons.
	 */
	protected static final IPAddressV4 UNSPECIFIED = new IPAddressV4("0.0.0.0");
	protected static final IPAddressV4 LOCALHOST = new IPAddressV4(LOCALHOST_STRING);

	public IPAddressV4(long pAddx) {
		super(pAddx);
	}

	public IPAddressV4(int pAddx) {
		super(pAddx);
	}

	@GlideScriptable
	public IPAddressV4(String pAddx) {
		super(pAddx);
	}

	@GlideScriptable
	public IPAddressV4(String pAddx, Notation... pValidNotations) {
		super(pAddx, pValidNotations);
	}

	@GlideScriptable
	public static IPAddressV4 getIPAddressV4Instance(String pAddx) {
		return getIPAddressV4Instance(pAddx, Notation.values());
	}

	@GlideScriptable
	public static IPAddressV4 getIPAddressV4FromDDecimal(String pAddx) {
		return getIPAddressV4Instance(pAddx, Notation.DOTTED_DECIMAL);
	}

	/**
	 * Any Throwable from construction, not only a format error, yields null, so callers must
	 * null-check. The public overloads pass either every Notation or only DOTTED_DECIMAL, which
	 * controls the text forms accepted.
	 */
	protected static IPAddressV4 getIPAddressV4Instance(String pAddx, Notation... pValidNotations) {
		IPAddressV4 result = null;
		try {
			result = new IPAddressV4(pAddx, pValidNotations);
		} catch (Throwable t) {
			// invalid format, leave null
		}
		return result;
	}

	@GlideScriptable
	public static IPAddressV4 get(String ipOrHost) {
		if (Address32Bit.validate(ipOrHost)) {
			return getIPAddressV4Instance(ipOrHost);
		} else { // try hostname
			// Not valid dotted IPv4 text, so the input is treated as a hostname. This does a DNS
			// lookup and may block. The first IPv4 address is used; an unknown host gives null.
			IPAddressV4[] ips = new DNSResolver().resolve(ipOrHost);
			return ips.length == 0 ? null : ips[0];
		}
	}

	/**
	 * Gives an empty string, never null, when the text neither parses nor resolves to an IPv4
	 * address.
	 */
	@GlideScriptable
	public static String getString(String ipOrHost) {
		IPAddressV4 ipa = get(ipOrHost);
		if (ipa != null) {
			return ipa.toString();
		}
		return "";
	}

	public IPAddressV4(byte[] pAddx) {
		super(pAddx);
	}

	public IPAddressV4(InetAddress addx) {
		this(addx.getAddress());
	}

	/**
	 * Link-local, multicast and 127.x addresses fall outside both the private and reserved tests,
	 * so they count as public here.
	 */
	public boolean isPublicAddress() {
		return !isPrivateAddress() && !isReservedAddress();
	}

	public boolean isPrivateAddress() {
		return (((fAddressAsLong & PRIVATE_A_MASK) == PRIVATE_A_VAL) || ((fAddressAsLong & PRIVATE_B_MASK) == PRIVATE_B_VAL)
				|| ((fAddressAsLong & PRIVATE_C_MASK) == PRIVATE_C_VAL));
	}

	public boolean isReservedAddress() {
		return (((fAddressAsLong & RESERVED_IANA_A1_MASK) == RESERVED_IANA_A1_VAL)
				|| ((fAddressAsLong & RESERVED_IANA_A2_MASK) == RESERVED_IANA_A2_VAL)
				|| ((fAddressAsLong & RESERVED_EXPERIMENTAL_MASK) == RESERVED_EXPERIMENTAL_VAL));
	}

	public boolean isLinkLocalAddress() {
		return ((fAddressAsLong & RESERVED_LINKLOCAL_MASK) == RESERVED_LINKLOCAL_VAL);
	}

	/**
	 * returns true if this IP address is the loopback address 127.0.0.1 or is UNSPECIFIED
	 */
	@GlideScriptable
	public boolean isLocalhost() {
		if (UNSPECIFIED.equals(this)) {
			return true;
		}
		return LOCALHOST.equals(this);
	}

	public boolean isUnicastAddress() {
		return !isMulticastAddress();
	}

	public boolean isMulticastAddress() {
		return ((fAddressAsLong & MULTICAST_MASK) == MULTICAST_VAL);
	}

	/**
	 * Walks the leading bits from the most significant down: each set bit shifts the test mask one
	 * place right, and the first clear bit fixes the class (0 gives A, 10 B, 110 C, 1110 D, 1111
	 * E). For example, 192 is 11000000, so the third test fails and the result is C.
	 */
	public String getIPAddressClass() {
		String result = "A"; // initial value
		long testMask = TEST_MSB;
		if ((fAddressAsLong & testMask) != 0) {
			testMask >>= 1;
			if ((fAddressAsLong & testMask) != 0) {
				testMask >>= 1;
				if ((fAddressAsLong & testMask) != 0) {
					testMask >>= 1;
					if ((fAddressAsLong & testMask) != 0) {
						result = "E";
					} else {
						result = "D";
					}
				} else {
					result = "C";
				}
			} else {
				result = "B";
			}
		}
		return result;
	}
}
