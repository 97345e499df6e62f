package com.draritra.commons.networks;

import com.glide.collections.StringList;
import com.glide.util.IGlideRecord;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.common.collect.RangeSet;
import com.google.common.net.InetAddresses;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public final class IPAccessUtil {

    private static final String EMPTY_MESSAGE = "";

    /** Flow specifying an outbound rule. */
    public static final String OUTBOUND_FLOW = "outbound";

    /** Default flow specifying an inbound rule. */
    public static final String INBOUND_FLOW = "inbound";

    /** Flow specifying rule is used for both inbound and outbound */
    public static final String BIDIRECTIONAL = "bidirectional";

    public static final String IP_ACCESS = "ip_access";

    public static final String RANGE_START= "range_start";
    public static final String RANGE_END= "range_end";
    public static final String TYPE= "type";
    public static final String FLOW= "flow";
    public static final String USE_PORTS= "use_ports";
    public static final String PORTS= "ports";
    public static final String USE_ON_MID= "use_on_mid";

    private IPAccessUtil() {}

    /**
     * Check whether the specified configuration rule's flow context matches the specified access checker context.
     * Following are the three available rule flow options, and whether or not they match with an inbound/outbound context.
     * <ul>
     *     <li>inbound: Rule applies to inbound context. Does not apply to outbound.</li>
     *     <li>bidirectional: Rule applies to both inbound or outbound context.</li>
     *     <li>outbound: Rule only applies to outbound context. Does not apply to inbound.</li>
     * </ul>
     * Also note that the rule's flow value can be either null or empty when specifying an inbound rule context.
     * In that case the rule is always considered valid if the overall access checker
     * context is inbound.
     *
     * @param type The overall access checker context (either inbound or outbound).
     * @param flow The specified flow value specified by the configuration rule.
     */
    public static boolean isFlowForType(@Nullable final AccessType type, @Nullable final String flow)
    {
        boolean result = false;
        if (BIDIRECTIONAL.equalsIgnoreCase(flow))
            result = true;
        else if (type == AccessType.INBOUND && (INBOUND_FLOW.equalsIgnoreCase(flow) || StringUtils.isBlank(flow)))
            result = true;
        else if (type == AccessType.OUTBOUND && OUTBOUND_FLOW.equalsIgnoreCase(flow))
            result = true;
        return result;
    }


    public static boolean hostIsIp(@Nullable String host){
        if (host == null) {
            return false;
        }
        // InetAddresses is OK to use because it is a pure Java library.
        // The functions in that library don't resolve IPs.
        return InetAddresses.isInetAddress(host);
    }

    /**
     * Process GlideRecords and distribute results into either inbound or outbound access rule objects.
     * This function will process both inbound and outbound access rules.
     * @param gr GlideRecord containing both inbound and outbound access rules.
     * @param inboundRules receives the inbound rules; may be null
     * @param outboundRules receives the outbound rules; may be null
     */
    public static final void processGlideRecord(IGlideRecord gr, IPAccessRule<IPMetaList> inboundRules, IPAccessRule<IPOutboundMetaList> outboundRules) {
        while(gr.next()) {
            String type = gr.getValue(TYPE);
            String flow = gr.getValue(FLOW);
            IPRangeV4 range = getRange(gr.getValue(RANGE_START),gr.getValue(RANGE_END));

            // default allow all ports for this range
            PortRangeSet portRangeSet = PortRangeSet.ALL_PORTS;
            boolean usePorts = gr.getBooleanValue(USE_PORTS);
            if (usePorts) {
                String portsLine = gr.getValue(PORTS);
                // guard against bogus port ranges when parsing the record.
                try {
                    RangeSet<Integer> rangeSet = RangeParser.parseRangeSet(portsLine);
                    portRangeSet = PortRangeSet.builder().withRangeSet(rangeSet).build();
                }
                catch (IllegalArgumentException ex) {
                    // tell user about invalid port range, but do not interrupt processing.
                    Log.warn("Invalid port range: " + portsLine, ex);
                }
            }

            if (range != null) {
                if ("deny".equals(type)) {
                    if (isFlowForType(AccessType.INBOUND,flow) && inboundRules != null) {
                        inboundRules.getDeny().add(range);
                    }
                    if (isFlowForType(AccessType.OUTBOUND,flow) && outboundRules != null) {
                        outboundRules.getDeny().add(range, portRangeSet);
                    }
                }
                else {
                    if (isFlowForType(AccessType.INBOUND,flow) && inboundRules != null) {
                        inboundRules.getAllow().add(range);
                    }
                    if (isFlowForType(AccessType.OUTBOUND,flow) && outboundRules != null) {
                        outboundRules.getAllow().add(range, portRangeSet);
                    }
                }
            }
        }
    }

    public static AccessListMatch matchInbound(IPCollection ips, IPMetaList ipMetaList) {
        if (ipMetaList == null || ipMetaList.size() == 0) {
            return AccessListMatch.UNSPECIFIED;
        }

        IPIterator it = ips.iterator();
        while (it.hasNext()) {
            IPAddressV4 ip = it.next();

            if (ipMetaList.contains(ip)) {
                return AccessListMatch.MATCH;
            }
        }
        return AccessListMatch.NO_MATCH;
    }

    public static AccessListMatch matchOutbound(IPCollection ips, int port, IPOutboundMetaList accessList) {
        if (accessList == null || accessList.size() == 0) {
            return AccessListMatch.UNSPECIFIED;
        }

        IPIterator it = ips.iterator();
        while (it.hasNext()) {
            IPAddressV4 ip = it.next();

            if (accessList.contains(ip, port)) {
                return AccessListMatch.MATCH;
            }
        }
        return AccessListMatch.NO_MATCH;
    }

    /**
     * Check whether or not an address is authorized to access the system.
     */
    public static AuthenticationResult authenticate(IAccessCheckerDelegate delegate, IIPAccessList ipAccessList, String addrToCheck, boolean oneStep) {
        if ((isLocalOSX(addrToCheck) && isLoopbackAddress(addrToCheck)) || StringUtils.isBlank(addrToCheck)) {
            return new AuthenticationResult(true, EMPTY_MESSAGE);
        }
        StringList addresses = StringUtil.split(addrToCheck);
        if (!ipAccessList.hasCustomRulesFor(delegate.getAccessType()))
            // no rules to check
            return new AuthenticationResult(true, EMPTY_MESSAGE);

        // did this allow list assertively permit the address?
        // if so -- we're done.
        for (String ipString : addresses) {
            IPAddressV4 ip = IPAddressV4.getIPAddressV4Instance(ipString);
            if (ip == null)
                // weird, cant find the address!
                continue;

            IPMetaCollection allowMetaCollection = delegate.getAllow(ipAccessList).getIPMetaCollection();
            if (allowMetaCollection != null && allowMetaCollection.contains(ip)) {
                return new AuthenticationResult(true, EMPTY_MESSAGE);
            }
            ipAccessList.initFromDBIfNeeded();
            if (delegate.isAllowed(ipAccessList, ipString) == AccessListMatch.MATCH ||
                delegate.isAllowed(ipAccessList, ip)) {
                return new AuthenticationResult(true, EMPTY_MESSAGE);
            }
            // this ip wasn't explicitly denied, continue on to the next address
            else if (!oneStep || !delegate.isDenied(ipAccessList, ip))
                continue;
            else
                return new AuthenticationResult(false, makeErrorMesage(delegate, addrToCheck));
        }
        // at this point, if the check is in one step mode, no address was allowed
        // or denied, so the request is considered authorized.
        if (!oneStep) {
            // otherwise, if even one of the addresses provided is
            // in the deny list and none are allowed, the request is denied.
            for (String ipString : addresses) {
                IPAddressV4 ip = IPAddressV4.get(ipString);
                if (ip != null && delegate.isDenied(ipAccessList, ip)) {
                    return new AuthenticationResult(false, makeErrorMesage(delegate, addrToCheck));
                }
            }
        }
        return new AuthenticationResult(true, EMPTY_MESSAGE);
    }

    private static String makeErrorMesage(IAccessCheckerDelegate delegate, String addrToCheck) {
        return delegate.getErrorMessage(addrToCheck) + " not authorized";
    }

    public static boolean isLocalOSX(String addr) {
        return StringUtil.notNil(addr) && addr.indexOf(":")>0;
    } 

    private static boolean isLoopbackAddress(String addr) {
        return InetAddresses.isInetAddress(addr) && InetAddresses.forString(addr).isLoopbackAddress();
    }
   
    public static IPRangeV4 getRange(String range_start, String range_end) {
        IPRangeV4 result = null;
        IPAddressV4 startIP = IPAddressV4.getIPAddressV4Instance(range_start);
        IPAddressV4 endIP = IPAddressV4.getIPAddressV4Instance(range_end);
        if ((startIP != null) && (endIP != null)) {
            result = new IPRangeV4(startIP, endIP);
        }
        return result;
    }       
}
