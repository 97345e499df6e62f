/*
 * Opens a client connection to one server from a list, trying the servers in turn until one
 * connects, the list empties or 30 seconds pass. The wait given to each open attempt grows after
 * every full round. Subclasses fill the list through the protected add and remove helpers.
 * getConnection drops any server whose sequential error count has reached three while it cycles.
 * With load balancing on, the scan starts at a random server, otherwise at index 0, and every
 * connection shares one ClientSessions.
 */
package com.draritra.hedwig;

import com.glide.util.Log;
import com.draritra.hedwig.communications.connections.ClientConnection;
import com.draritra.hedwig.communications.sessions.ClientSessions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class AHedwigClient
{
	protected static final Random RANDOM = new Random(System.currentTimeMillis());
	
	protected static final int INITIAL_CONNECTION_WAIT_MS = 5;
	protected static final int MAX_CONNECTION_WAIT_MS = 1000;
	protected static final int MAX_SEQUENTIAL_ERRORS = 3;
	protected static final long CONNECTION_TIMEOUT = 30000;
	
	protected List fServers; 
	protected ClientSessions fSessions = new ClientSessions();
	protected boolean fLoadBalance;
	
	public AHedwigClient()
	{
		fServers = new ArrayList();
	}
	
	public synchronized ClientConnection getConnection() throws IOException
	{
		long delay = INITIAL_CONNECTION_WAIT_MS;
		// The random start is only drawn when the list is non-empty, because nextInt(0) throws.
		int start = ((fLoadBalance && !fServers.isEmpty()) ? RANDOM.nextInt(fServers.size()) : 0);
		int index = start;
		ClientConnection result = null;

		// Cycle through the servers, growing the open delay after each full round, until one connects or time runs out
		long started = System.currentTimeMillis();
		while (result == null && fServers.size() > 0)
		{
			if (System.currentTimeMillis() >= (started + CONNECTION_TIMEOUT))
			{
				Log.warn("Timed out attempting to connect to server");
				// A timeout returns null rather than throwing, the same result as an empty list.
				return null;
			}
			ServerInfo si = (ServerInfo) fServers.get(index);
			if (si.getSequentialErrors() >= MAX_SEQUENTIAL_ERRORS)
			{
				removeServer(si);
				// After removal the same index already names the next server, so it only wraps to
				// 0 when the removed server was last; an emptied list ends the loop on the size
				// check.
				if (index >= fServers.size())
					index = 0;
				continue;
			}
			ClientConnection conn = new ClientConnection(fSessions, si);
			if (conn.open(delay))
			{
				result = conn;
				Log.info("Connected to server: " + conn.remoteStr());
			}
			else
			{
				conn.close();

				index = (index + 1) % fServers.size();
				// The delay grows by half once per full round back to the start, with integer
				// division: 5, 7, 10, 15, 22, 33, and so on, capped at 1000 ms.
				if (index == start)
					delay = Math.min(MAX_CONNECTION_WAIT_MS, (delay * 3) / 2);
			}
		}

		if (result != null)
			Log.info("Established connection to " + result.remoteStr());
		else
			Log.info("Failed to establish connection to Elrond server");
		return result;
	}

	protected void addServer(ServerInfo serverInfo)
	{
		// A null server is ignored, so it can never reach the cast in getConnection.
		if(serverInfo == null)
		{
			return;
		}
		fServers.add(serverInfo);
	}

	protected void removeServer(ServerInfo serverInfo)
	{
		fServers.remove(serverInfo);
	}
	
	protected void removeAllServers()
	{
		fServers.clear();
	}
	
	public boolean isLoadBalance()
	{
		return fLoadBalance;
	}
	
	public void setLoadBalance(boolean loadBalance)
	{
		this.fLoadBalance = loadBalance;
	}
}
