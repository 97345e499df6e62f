/*
 * Holds a server's IPv4 address and port plus a count of consecutive failures; succeeded resets
 * the count on a connection and increments it otherwise, and AHedwigClient drops the server once
 * the count reaches three.
 */
package com.draritra.hedwig;

import com.draritra.commons.networks.IPAddressV4;

public class ServerInfo
{
	private IPAddressV4 fIP;
	private int fPort;
	private int fSequentialErrors;
	
	public ServerInfo(IPAddressV4 ip, int port)
	{
		fIP = ip;
		fPort = port;
	}
	
	public IPAddressV4 getIP()
	{
		return fIP;
	}
	
	public int getPort()
	{
		return fPort;
	}

	public void succeeded(boolean gotConnection)
	{
		fSequentialErrors = (gotConnection ? 0 : fSequentialErrors + 1);
	}
	
	public int getSequentialErrors()
	{
		return fSequentialErrors;
	}
}
