/*
 * Runs a single-threaded, non-blocking message server. It binds a server socket channel, then
 * loops on a selector, accepting connections and passing readable and writable channels to their
 * attached ServerConnection; decoded messages come back through onMessageReceived and are
 * dispatched to the registered handlers. Each loop pass also purges sessions older than the
 * session lifetime. shutdown only records a request time; the run thread stops about a second
 * later and closes the selector and channel. Subclasses add handlers with register on top of the
 * built-in set registered in the constructor.
 */
package com.draritra.hedwig;

import com.glide.util.Log;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.AConnection;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.communications.sessions.ServerSessions;
import com.draritra.hedwig.handlers.EchoReqMessageHandler;
import com.draritra.hedwig.handlers.Handlers;
import com.draritra.hedwig.handlers.IMessageHandler;
import com.draritra.hedwig.handlers.InitiateSessionReqMessageHandler;
import com.draritra.hedwig.handlers.InvalidSessionReqMessageHandler;
import com.draritra.hedwig.handlers.SecureEchoReqMessageHandler;
import com.draritra.hedwig.handlers.UndefinedMessageHandler;
import com.draritra.hedwig.handlers.UnhandledMessageHandler;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.ASecureMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public abstract class AHedwigServer
{
	private static final long SELECT_INTERVAL_MS = 250L;
	/**
	 * 15 minutes, that is 900000 ms.
	 */
	private static final long DEFAULT_SESSION_LIFETIME_MS = 15L * 60L * 1000L;
	private static final long SHUTDOWN_HOLDOFF_MS = 1000L;

	protected int fPort;
	protected IPAddressV4 fIP;
	protected boolean fStop;
	protected ServerSocketChannel fServerChannel;
	protected Selector fSelector;
	protected ServerSessions fSessions;
	protected Handlers fHandlers;
	protected long fSessionLifetimeMS = DEFAULT_SESSION_LIFETIME_MS;
	/**
	 * Zero means no shutdown has been requested; otherwise it holds the request time in
	 * milliseconds.
	 */
	protected long fShutdownRequested;

	protected AHedwigServer(IPAddressV4 ip, int port)
	{
		fPort = port;
		fIP = ip;
		fSessions = new ServerSessions();
		// UnhandledMessageHandler is handed to the Handlers constructor rather than registered
		// like the others.
		fHandlers = new Handlers(new UnhandledMessageHandler());
		fHandlers.register(new InitiateSessionReqMessageHandler());
		fHandlers.register(new UndefinedMessageHandler());
		fHandlers.register(new InvalidSessionReqMessageHandler());
		fHandlers.register(new EchoReqMessageHandler());
		fHandlers.register(new SecureEchoReqMessageHandler());
	}

	public void run()
	{
		// If binding fails, run returns at once without entering the loop.
		if(!startupSocket())
		{
			return;
		}
		while(true == !fStop)
		{
			try
			{
				boolean gotKeys = waitForSelector();
				// Session purging runs whether or not any keys were selected, so sessions also
				// expire on an idle server; the 250 ms select timeout bounds the gap between
				// passes.
				periodicProcess();
				// A shutdown requested at time T stops the loop on the first pass at or after
				// T+1000, so up to roughly 1250 ms later.
				if ((fShutdownRequested != 0) && (System.currentTimeMillis() >= (fShutdownRequested + SHUTDOWN_HOLDOFF_MS)))
					fStop = true;
				if (!gotKeys)
					continue;
				processSelectedKeys();
			}
			catch (Exception e)
			{
				// Absorbing the exception keeps one bad pass from ending the server loop.
				Log.error("Unexpected exception absorbed", e);
			}
		}
		shutdownSocket();
		return;
	}

	public void shutdown()
	{
		fShutdownRequested = System.currentTimeMillis();
	}

	protected void register(IMessageHandler handler)
	{
		fHandlers.register(handler);
	}
	
	private void processSelectedKeys()
	{
		Iterator it = fSelector.selectedKeys().iterator();
		while (it.hasNext()) 
		{
			SelectionKey key = (SelectionKey) it.next();
			// A key is tested for accept, read and write independently, so one ready key can be
			// served for more than one event in a single pass.
			if (key.isAcceptable())
				acceptConnection(key);
			if (key.isReadable())
				readFromChannel(key);
			if (key.isWritable())
				writeToChannel(key);
			AConnection conn = (AConnection) key.attachment();
			// A connection that flagged itself during its read or write is closed here, after its
			// events are handled; close errors are ignored.
			if ((conn != null) && (conn.isPendingClose()))
			{
				try
				{
					conn.close();
				}
				catch (IOException e)
				{
					;
				}
			}
			// The selector never clears its selected set, so without this the key would be seen
			// again on the next pass.
			it.remove();
		}
	}
	
	protected void readFromChannel(SelectionKey key)
	{
		try
		{
			ServerConnection sc = (ServerConnection) key.attachment();
			sc.onReadable();
		} 
		catch (BufferUnderflowException e)
		{
			// Short or malformed input is logged, and the connection stays registered.
			Log.error("Problem while reading message", e);
		} 
		catch (IOException e)
		{
			Log.error("Problem while reading message", e);
		}
	}

	public void onMessageReceived(ServerConnection conn, AMessage msg)
	{
		{
			// Builds a line such as "Received message (session:num) from remote - msg"; the
			// session and number part appears only for secure messages.
			StringBuffer sb = new StringBuffer();
			sb.append("Received message");
			if(msg instanceof ASecureMessage)
			{
				ASecureMessage secMsg = (ASecureMessage) msg;
				sb.append(" (");
				sb.append(secMsg.getSession());
				sb.append(":");
				sb.append(secMsg.getMsgNum());
				sb.append(")");
			}
			sb.append(" from ");
			sb.append(conn.remoteStr());
			sb.append(" - ");
			sb.append(msg.toString());
			Log.info(sb.toString());
		}
		try
		{
			// handle returning false means no handler took the message; that is logged, not
			// treated as an error.
			if(! fHandlers.handle(conn, msg))
			{
				Log.warn("Unhandled message: " + msg);
			}
		} 
		catch (IOException e)
		{
			Log.error("Problem while handling received message", e);
		} 
		catch (UnexpectedMessageTypeException e)
		{
			Log.error("Problem while handling received message", e);
		}
	}
	
	protected void writeToChannel(SelectionKey key)
	{
		try
		{
			ServerConnection sc = (ServerConnection) key.attachment();
			sc.onWritable();
		} 
		catch (IOException e)
		{
			Log.error("Problem while writing message", e);
		}
	}
	
	private boolean startupSocket()
	{
		try
		{
			fServerChannel = ServerSocketChannel.open();
			fSelector = Selector.open();
			fServerChannel.socket().bind(new InetSocketAddress(fIP.getAddressAsString(), fPort));
			fServerChannel.configureBlocking(false);
			fServerChannel.register(fSelector, SelectionKey.OP_ACCEPT);
		}
		catch(Exception e)
		{
			Log.error(e);
			return false;
		}
		return true;
	}
	
	private void acceptConnection(SelectionKey key)
	{
		try
		{
			ServerSocketChannel server = (ServerSocketChannel) key.channel();
			SocketChannel channel = server.accept();
			ServerConnection sc = new ServerConnection(this, channel);
			// A non-blocking accept returns null when no connection is pending, and then nothing
			// is registered.
			if(channel == null)
			{
				return;
			}
	
			channel.configureBlocking(false);
			// Only read interest is set here; the ServerConnection is attached so the read and
			// write paths can recover it from key.attachment().
			channel.register(fSelector, SelectionKey.OP_READ, sc);
			return;
		}
		catch(IOException e)
		{
			Log.error("Problem accepting connection", e);
		}
	}

	private boolean waitForSelector()
	{
		// fStop doubles as the retry flag: it is set, then cleared by the first successful select.
		// If all ten tries fail it stays true, and run exits after the current pass.
		fStop = true;
		int tries = 0;
		boolean result = false;
		while(fStop && tries < 10)
		{
			try
			{
				tries++;
				result = (fSelector.select(SELECT_INTERVAL_MS) != 0);
				fStop = false;
			}
			catch (IOException e)
			{
				// On a select failure the socket is closed, the thread pauses 10 s and the socket
				// is rebound. With at most ten tries, this can block for about 100 s.
				shutdownSocket();
				try
				{
					Thread.sleep(10000L);
				}
				catch(InterruptedException e1)
				{
					;
				}
				startupSocket();
			}
		}
		return result;
	}

	private void periodicProcess()
	{
		fSessions.purgeExpiredSessions(fSessionLifetimeMS);
	}
	
	private void shutdownSocket()
	{
		try
		{
			fSelector.close();
			fServerChannel.close();
		}
		catch (IOException e)
		{
			Log.error("Error when closing server channel", e);
		}
	}
	
	public Selector getSelector()
	{
		return fSelector;
	}
	
	public ServerSessions getSessions()
	{
		return fSessions;
	}
}
