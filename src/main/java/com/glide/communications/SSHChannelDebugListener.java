/*
 * Logs channel open, EOF and close events and, when data debugging is on, logs running byte totals
 * for sent and received data each time a further chunk boundary is passed.
 */
package com.glide.communications;

import com.glide.util.Log;
import com.sshtools.j2ssh.connection.Channel;
import com.sshtools.j2ssh.connection.ChannelEventListener;

/**
 * ChannelEventListener implementation to aid in debugging
 */
public class SSHChannelDebugListener implements ChannelEventListener {

	/**
	 * 1048576 bytes; totals are logged once per whole multiple of this.
	 */
	private int fChunkSize = 1024 * 1024;
	private long fSent;
	/**
	 * Number of whole chunks already logged for sent data, not a byte count.
	 */
	private long fSentTotal;
	private long fReceived;
	private long fReceivedTotal;
	private boolean fDebugData;
	
	public SSHChannelDebugListener(boolean debugData) {
		fDebugData = debugData;
	}

	@Override
	public void onChannelClose(Channel channel) {
		Log.info("SSH DEBUG: Closed channel " + channel.getLocalChannelId());
	}

	@Override
	public void onChannelEOF(Channel channel) {
		Log.info("SSH DEBUG: EOF on channel " + channel.getLocalChannelId());
		
	}

	@Override
	public void onChannelOpen(Channel channel) {
		Log.info("SSH DEBUG: Opened channel " + channel.getLocalChannelId());		
	}

	@Override
	public void onDataReceived(Channel channel, byte[] data) {
		if (!fDebugData)
			return;
		
		fReceived += data.length;
		
		// For example, after 1.5 MiB in total, chunks is 1, which is above the stored 0, so one
		// line is logged; the next line comes only once the total reaches 2 MiB.
		long chunks = fReceived / fChunkSize;
		if ((chunks > 0) && (chunks > fReceivedTotal)) {
			fReceivedTotal = chunks;
			
			Log.info("SSH DEBUG: Received " + fReceived + " on " + channel.getLocalChannelId());
		}
	}

	@Override
	public void onDataSent(Channel channel, byte[] data) {
		if (!fDebugData)
			return;
		
		fSent += data.length;
		
		long chunks = fSent / fChunkSize;
		if ((chunks > 0) && (chunks > fSentTotal)) {
			fSentTotal = chunks;
			
			Log.info("SSH DEBUG: Sent " + fSent + " on " + channel.getLocalChannelId());
		}		
	}

}
