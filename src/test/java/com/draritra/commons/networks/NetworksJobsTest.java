/*
 * Exercises the IPv4, IPv6 and MAC address parsers, networks, ranges and mixed collections, the
 * discovery range container with its XML and JSON forms, and inbound and outbound access rules.
 * The access tests feed rule rows through a proxy record that steps through a string table. They
 * then check rules through a proxy access list built on one inbound rule pair. Sizes count host
 * addresses, so a /24 counts 254, not 256.
 */
package com.draritra.commons.networks;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.commons.intervals.Interval;
import com.draritra.commons.intervals.SupportInterval;
import com.glide.util.IGlideRecord;
import com.glide.util.XMLUtil;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs C1-C4: addresses, netmasks and collections, discovery ranges, access rules.
 */
class NetworksJobsTest {

	private static IPAddressV4 ip(String s) {
		return IPAddressV4.getIPAddressV4Instance(s);
	}

	@Test
	void c1ParsesAndClassifiesAddresses() {
		IPAddressV4 a = ip("192.168.1.20");
		assertEquals("C", a.getIPAddressClass());
		assertTrue(a.isPrivateAddress());
		// The same address written as one hexadecimal number parses to an equal object.
		assertEquals(a, ip("0xC0A80114"));
		// An octet above 255 yields null rather than an exception.
		assertNull(ip("300.1.1.1"));
		assertTrue(ip("0.0.0.0").isLocalhost());
		assertTrue(ip("224.0.0.5").isMulticastAddress());

		IPAddressV6 v6 = IPAddressV6.get("fe80:0:0:0:0:0:0:1");
		assertEquals("fe80::1", v6.toCompressedString());
		assertTrue(v6.isLinkLocalAddress());
		// Three groups with no :: are too few for an address, so parsing yields null.
		assertNull(IPAddressV6.get("1:2:3"));
		assertFalse(IPAddressV6.get("ff80::1").isLinkLocalAddress());
		assertFalse(IPAddressV6.get("ffc0::1").isSiteLocalAddress());
		// A group of five hex digits is rejected.
		assertNull(IPAddressV6.get("12345::1"));
		// The zone suffix after % is dropped from the string form.
		assertEquals("fe80::1", IPAddressV6.get("fe80::1%eth0").toString());

		MACAddress mac = new MACAddress("00-50-56-9A-BC-DE");
		// Dashes become colons and the hex digits are lower-cased.
		assertEquals("00:50:56:9a:bc:de", mac.toString());
		assertTrue(mac.isKnownVirtual());
		assertTrue(mac.isGlobal());
		assertNull(MACAddress.getMACAddressInstance("no mac here"));
	}

	@Test
	void c2NetworksRangesCollectionsAndBatches() {
		IPNetworkV4 net = new IPNetworkV4("10.0.0.0/24");
		// The network and broadcast addresses are excluded: 256 - 2 = 254.
		assertEquals(254, net.size());
		assertEquals(ip("10.0.0.255"), net.getBroadcastAddress());
		assertTrue(net.contains(ip("10.0.0.7")));
		// a wildcard mask is the inverse of the regular one
		assertEquals(new IPNetmaskV4("255.255.255.0"), new IPNetmaskV4("0.0.0.255"));
		assertEquals(net, new IPNetworkV4("10.0.0.0/0.0.0.255"));

		IPRangeV4 range = IPRangeV4.getIPRangeV4Instance("10.0.1.1-10.0.1.10");
		IPMetaCollection meta = IPMetaCollection.fromString("10.0.0.0/24,10.0.1.1-10.0.1.10");
		meta.add(IPList.getIPListInstance("10.0.2.1"));
		// The /24's 254 hosts plus 10 in the range plus 1 listed address give 265.
		assertEquals(265, meta.size());
		assertTrue(meta.containsAll(range));
		// splitAt(254) ends the first part at the /24's last host, leaving the 11 other addresses.
		List halves = meta.splitAt(254);
		assertEquals(254, ((IPCollection) halves.get(0)).size());
		assertEquals(11, ((IPCollection) halves.get(1)).size());
		// Splitting at the full size leaves an empty second part.
		assertTrue(((IPCollection) meta.splitAt(265).get(1)).isEmpty());
		// Sizes beyond the int range are capped at Integer.MAX_VALUE rather than wrapping.
		assertEquals(Integer.MAX_VALUE, IPRangeV4.getIPRangeV4Instance("0.0.0.0-255.255.255.255").size());
		assertEquals(Integer.MAX_VALUE, new IPNetworkV4("0.0.0.0/0").size());
		// A /31 holds two addresses and both are hosts, so splitting at 1 gives two one-address
		// ranges.
		assertEquals("[10.0.3.0-10.0.3.0, 10.0.3.1-10.0.3.1]", new IPNetworkV4("10.0.3.0/31").splitAt(1).toString());
		// /31 and /32 have no broadcast address: every address they count is a host
		assertTrue(new IPNetworkV4("10.0.3.0/31").contains(ip("10.0.3.1")));
		assertTrue(new IPNetworkV4("10.0.3.1/32").contains(ip("10.0.3.1")));
		// single addresses, not the classful networks around them
		assertEquals(3, IPMetaCollection.fromString("10.0.2.1,172.16.9.9,192.168.7.7").size());

		// 10.0.0.0/24 (hosts .1-.254) less .10-.19 and 10.0.1.5
		IPMetaCollection opt = IPMetaCollection.getOptimalCollection(meta,
				IPMetaCollection.fromString("10.0.0.10-10.0.0.19,10.0.1.5/32"), false);
		// The exclusions cut the /24 into .1-.9 and .20-.254 and the range into .1-.4 and .6-.10,
		// while the lone address stays a one-address range.
		assertEquals(Arrays.asList("10.0.0.1-10.0.0.9", "10.0.0.20-10.0.0.254", "10.0.1.1-10.0.1.4",
				"10.0.1.6-10.0.1.10", "10.0.2.1-10.0.2.1"), opt.getIPCollections().stream().map(Object::toString).toList());

		List<SupportInterval> sup = SupportInterval.chopListToBatchSize(SupportInterval.createSupportIntervals(
				Arrays.asList(new Interval(1, 10)), Arrays.asList(Arrays.asList(new Interval(3, 5)))), 4);
		// Interval 1-10 with support 3-5 becomes 1-2, 3-5 and 6-10. Batches of 4 then split 6-10
		// into 6-9 and 10-10, while 3-5 holds three and stays whole. The third field shows 0 on
		// the supported interval and is empty elsewhere.
		assertEquals("[1:2:, 3:5:0, 6:9:, 10:10:]", sup.toString());
	}

	@Test
	void c3DiscoveryRangesThroughXmlAndJson() throws Exception {
		IPMetaCollection meta = new IPMetaCollection();
		// The /28 holds 14 hosts; excluding .3 leaves 13, and the range adds 5, so the collection
		// holds 18.
		meta.add(new IPIncludeExcludeCollection("mid1", "sum", new IPNetworkV4("10.0.0.0/28"),
				IPList.getIPListInstance("10.0.0.3")));
		meta.add(IPRangeV4.getIPRangeV4Instance("10.0.1.1-10.0.1.5"));
		IPList withAttrs = IPList.getIPListInstance("10.0.4.4");
		withAttrs.setDiscoveryAttributes("attrs");
		// Discovery attributes set on a list survive a round trip through XML and are found by
		// address.
		assertEquals("attrs", new DiscoveryRanges(new DiscoveryRanges(withAttrs).toXML()).getAttributes(ip("10.0.4.4")));
		DiscoveryRanges dr = new DiscoveryRanges(meta);

		// The XML is turned to text and parsed back, so the check covers the written form.
		DiscoveryRanges back = new DiscoveryRanges(XMLUtil.parse(XMLUtil.toString(dr.toXML())));
		assertEquals(dr.getRanges(), back.getRanges());
		// The agent name given to the include/exclude entry stays bound to the addresses inside
		// it.
		assertEquals("mid1", back.getMIDServer(ip("10.0.0.1")));

		DiscoveryRanges fromJson = new DiscoveryRanges(dr.toJSON());
		assertEquals(18, fromJson.size());
		assertFalse(fromJson.contains(ip("10.0.0.3")));
		// A JSON object with only an inc entry counts all 14 hosts of the /28.
		assertEquals(14, new DiscoveryRanges("{\"inc\":\"10.0.0.0/28\"}").size());

		List<DiscoveryRanges> batches = dr.toBatchesBySize(8);
		// Batches of 8 split the 18 addresses as 8, 8 and 2.
		assertEquals(Arrays.asList(8, 8, 2), batches.stream().map(DiscoveryRanges::size).toList());
		assertEquals(2, dr.toBatchesByNum(2).size());
	}

	@Test
	void c4AccessRulesAndRestrictedDestinations() {
		IPAccessRule<IPMetaList> in = new IPAccessRule<>(new IPMetaList(), new IPMetaList());
		IPAccessRule<IPOutboundMetaList> out = new IPAccessRule<>(new IPOutboundMetaList(), new IPOutboundMetaList());
		IPAccessUtil.processGlideRecord(rules(
				new String[] { "allow", "inbound", "10.0.0.1", "10.0.0.4", "false", null },
				new String[] { "deny", "bidirectional", "10.0.0.5", "10.0.0.5", "true", "80,8080-8085" }), in, out);
		assertEquals(AccessListMatch.MATCH, IPAccessUtil.matchInbound(IPList.getIPListInstance("10.0.0.2"), in.getAllow()));
		assertEquals(AccessListMatch.MATCH, IPAccessUtil.matchOutbound(IPList.getIPListInstance("10.0.0.5"), 8081, out.getDeny()));
		// Port 443 is outside the deny rule's ports, so it does not match.
		assertEquals(AccessListMatch.NO_MATCH, IPAccessUtil.matchOutbound(IPList.getIPListInstance("10.0.0.5"), 443, out.getDeny()));
		assertTrue(RangeParser.parseRangeSet("80,8080-8085").contains(8083));

		IIPAccessList acl = accessList(in);
		AccessCheckerInboundDelegate inbound = new AccessCheckerInboundDelegate();
		assertTrue(IPAccessUtil.authenticate(inbound, acl, "10.0.0.2", true).getResult());
		// A list containing a denied address is refused, and the message repeats the whole list as
		// given.
		AuthenticationResult denied = IPAccessUtil.authenticate(inbound, acl, "10.0.0.5,192.0.2.1", false);
		assertFalse(denied.getResult());
		assertEquals("10.0.0.5,192.0.2.1 not authorized", denied.getErrorMessage());
		// An unresolvable host name next to an address under no rule still authenticates.
		assertTrue(IPAccessUtil.authenticate(inbound, acl, "no-such-host.invalid,10.9.9.9", false).getResult());
		assertFalse(IPAccessUtil.authenticate(inbound, acl, "10.0.0.5,2001:db8::1", false).getResult());

		// Loopback, private and link-local destinations count as restricted, with or without a URL
		// around them; a documentation-range address does not.
		assertTrue(new RestrictedIPAddress("http://127.0.0.1:8080/x").isRestricted());
		assertTrue(new RestrictedIPAddress("10.1.2.3").isRestricted());
		assertFalse(new RestrictedIPAddress("http://192.0.2.1/").isRestricted());
		assertTrue(new RestrictedIPAddress("http://169.254.169.254/latest").isRestricted());
	}

	/** Access rule rows as the record source hands them out: type, flow, range_start, range_end, use_ports, ports. */
	private static IGlideRecord rules(String[]... rows) {
		// A row's cells follow this column order; getValue finds the requested column's index here
		// and reads that cell of the current row.
		String[] cols = { "type", "flow", "range_start", "range_end", "use_ports", "ports" };
		// Starts before the first row, so the first next call moves to row 0, and next returns
		// false once past the last row.
		int[] at = { -1 };
		return (IGlideRecord) Proxy.newProxyInstance(IGlideRecord.class.getClassLoader(), new Class[] { IGlideRecord.class },
				(p, m, a) -> switch (m.getName()) {
					case "next" -> ++at[0] < rows.length;
					case "getValue" -> rows[at[0]][Arrays.asList(cols).indexOf(a[0])];
					// A null cell parses as false.
					case "getBooleanValue" -> Boolean.parseBoolean(rows[at[0]][Arrays.asList(cols).indexOf(a[0])]);
					default -> throw new UnsupportedOperationException(m.getName());
				});
	}

	/** An inbound access list over one rule pair. */
	private static IIPAccessList accessList(IPAccessRule<IPMetaList> in) {
		return (IIPAccessList) Proxy.newProxyInstance(IIPAccessList.class.getClassLoader(), new Class[] { IIPAccessList.class },
				(p, m, a) -> switch (m.getName()) {
					// Each answer ignores any argument about which rules are meant and comes from
					// the one rule pair.
					case "hasCustomRulesFor" -> in.hasCustomRules();
					case "getAllowInbound" -> in.getAllow();
					case "getDenyInbound" -> in.getDeny();
					case "isAllowedInbound" -> IPAccessUtil.matchInbound((IPCollection) a[0], in.getAllow());
					// Loading from a database does nothing, since the rules are already in place.
					case "initFromDBIfNeeded" -> null;
					default -> throw new UnsupportedOperationException(m.getName());
				});
	}
}
