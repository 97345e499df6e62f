package com.glide.util;

import com.draritra.commons.networks.IPAddressV4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;
import org.xbill.DNS.ZoneTransferIn;

/**
 * Utilities for DNS related tasks like lookup nameservers, perform zone transfers etc.
 */
public class DNSUtil{
	
	public static ArrayList getNameServers(String domain){
		ArrayList nameServers = new ArrayList();
		try{
			Lookup lookup = new Lookup(domain,Type.NS);
	        Record[] records = lookup.run();
	        if(records == null){
	        	Log.debug("No nameservers found for domain: " + domain + ". " + lookup.getErrorString());
	        	return nameServers;
	        }
	        for(int i=0;i<records.length;i++){
	        	NSRecord nsr = (NSRecord) records[i];
	        	nameServers.add(nsr.getTarget().toString());
	        }					
		} catch(Exception e){
			Log.error("Failed to look up nameservers for domain: " + domain, e);
		}
		return nameServers;
	}
	
	
	/**
	 * Returns an ArrayList of the distinct IP addresses of the A records found in the zone.
	 * The method does a zone transfer of the domain and hence potentially unsafe routine. Handle with caution
	 * @param domain
	 * @param dnsServer Name or IP address of the DNS server to transfer the zone from
	 * @return the IP addresses, empty if the transfer failed
	 */
	public static ArrayList getARecordsFromZone(String domain,String dnsServer){
		ArrayList ipList = new ArrayList();
		try{
			ZoneTransferIn xfr = ZoneTransferIn.newAXFR( new Name(domain), dnsServer, null);
			List records = xfr.run();
			for (Iterator it = records.iterator(); it.hasNext();){
				Object o = it.next();
				if(o instanceof ARecord){
					ARecord ar = (ARecord) o;
					String ipAddr = new IPAddressV4(ar.getAddress()).getAddressAsString(); 
					if(!ipList.contains(ipAddr))
						ipList.add(ipAddr);
				}				
			}
		} catch(Exception e){}
		return ipList;
	}
	
	/**
	 * Convenience method to retrieve the host name of a host based on its IP address.
	 * @param ip
	 * @return the host name, the IP itself if none was found, or null if the IP is not IPv4
	 */
	public static String reverseDns(String ip) 
    {
		if (!IPAddressUtil.isIPv4Address(ip))
			return null;
		
		String[] split = ip.split("\\.");
        StringBuilder address4lookup = new StringBuilder();
        for (int i = split.length - 1; i >= 0; i--) 
        {
            address4lookup.append(split[i]).append(".");
        }
        address4lookup.append("in-addr.arpa");
    	    	
    	byte[] addr = IPAddressV4.getIPAddressV4Instance(ip).getAddressAsBytes();
    	
		if (addr == null) 
			return ip;
		
		DirContext ctx = null;
    	try
    	{
       		Hashtable<String, String> env = new Hashtable<String, String>();
    		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.dns.DnsContextFactory");
    		
    		ctx = new InitialDirContext(env);
    		
    		Attributes attrs = ctx.getAttributes(address4lookup.toString(),new String[] { "PTR" });
    		
    		NamingEnumeration<? extends Attribute> ae = attrs.getAll();
    		while (ae.hasMoreElements()) 
    		{
    			Attribute attr = ae.next();
    			Enumeration<?> vals = attr.getAll();
    			if (vals.hasMoreElements()) 
    			{
    				List lst = Collections.list(vals);
    				Collections.sort(lst);
    				String result = String.valueOf(lst.get(0));
    				if (result.endsWith(".")) 
    				{
    					result = result.substring(0, result.length() - 1);
    				}
    				return result;
    			}
    		}
    	} 
    	catch (Exception e) 
    	{
    		Log.debug("Failed to run reverse DNS on IP: " + ip + "." + e.getMessage());
    	} 
    	finally 
    	{
			if (ctx != null) 
			{
				try 
				{
					ctx.close();
				} 
				catch (NamingException e)
				{
					Log.error("", e);
				}
			}
		}

    	return ip;
    }
}
