/*
 * Checks how cache keys and values are derived for probe results, payload compression for
 * transport, and parsing of priority ranks, upgrade stages, operational states and JRE version
 * strings.
 */
package com.draritra.discovery;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.ecc.ECCAgentJREVersionUtil;
import com.dorrerio.ecc.ECCAgentOperationalState;
import com.dorrerio.ecc.ECCAgentUpgradeStage;
import com.dorrerio.ecc.ECCPriority;

import org.junit.jupiter.api.Test;

/**
 * Job C12: probe result keys, payload pack and unpack, queue enums and the JRE version check.
 */
class DiscoveryJobsTest {

	@Test
	void c12KeysPayloadsEnumsAndJreVersion() throws Exception {
		ProbeResultsCacheHelper h = new ProbeResultsCacheHelper();
		// Two 32-character hex ids give a 48-character key that begins with the prefix made from
		// the first id.
		String key = h.createKey("0123456789abcdef0123456789abcdef", "fedcba9876543210fedcba9876543210");
		assertEquals(48, key.length());
		assertTrue(key.startsWith(h.createKeyPrefix("0123456789abcdef0123456789abcdef")));
		// Malformed ids yield null instead of a key.
		assertNull(h.createKey("xyz", "00"));

		String a = "<results><result><output>1</output></result><result><results><result><output>2</output></result></results></result></results>";
		String b = "<results><result><results><result><output>2</output></result></results></result><result><output>1</output></result></results>";
		// The two documents hold the same results with their order swapped, so the value does not
		// depend on result order; changing an output does change it.
		assertEquals(h.createValue(a), h.createValue(b));
		assertNotEquals(h.createValue(a), h.createValue(b.replace(">1<", ">3<")));
		// A result carrying an error attribute gives no value.
		assertNull(h.createValue("<results><result error=\"boom\"/></results>"));

		String text = "h\u00e9llo <payload/> " + "x".repeat(500);
		String packed = ProbePayloadTransportHelper.packStructuredToTransport(text, true, "UTF-8");
		// The 500 repeated characters make the packed form shorter than the text.
		assertTrue(packed.length() < text.length());
		assertEquals(text, ProbePayloadTransportHelper.unpackTransportToStructured(packed, true, null));
		assertEquals("", ProbePayloadTransportHelper.unpackTransportToStructured("", false, null));

		assertEquals(ECCPriority.INTERACTIVE, ECCPriority.convertRank("-3"));
		// An unparseable rank falls back to STANDARD.
		assertEquals(ECCPriority.STANDARD, ECCPriority.convertRank("x"));
		assertEquals(2, ECCAgentUpgradeStage.getOrderFromString("downloadfiles"));
		assertThrows(IllegalArgumentException.class, () -> ECCAgentOperationalState.fromString("nope"));
		assertTrue(ECCAgentJREVersionUtil.jreMeetsVersion("1.8.0_74", "1.8.0_75"));
		// Against 1.8 the check fails for 1.8.0_74, while against 1.8.0_75 it passes.
		assertFalse(ECCAgentJREVersionUtil.jreMeetsVersion("1.8.0_74", "1.8"));
		assertTrue(ECCAgentJREVersionUtil.jreMeetsVersion("JDK-8u74-c-1.2_sncmid0", "JDK-8u74-c-1.2_sncmid2"));
	}
}
