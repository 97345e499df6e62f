package com.glide.communications;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.sshtools.j2ssh.connection.Channel;
import com.sshtools.j2ssh.connection.ChannelEventListener;
import com.sshtools.j2ssh.connection.ChannelState;
import com.sshtools.j2ssh.session.SessionChannelClient;

/**
 * Collects everything a session channel receives, from the moment it is made, so the output of a
 * command can be taken in one piece once the channel has closed.
 */
public class ChannelClientInputStream extends InputStream implements ChannelEventListener {

	private final SessionChannelClient fSession;
	private final int fTimeout;
	private final ByteArrayOutputStream fData = new ByteArrayOutputStream();
	private int fReadPos;

	public ChannelClientInputStream(SessionChannelClient session, int timeoutMs) {
		fSession = session;
		fTimeout = timeoutMs;
		session.addEventListener(this);
	}

	/**
	 * All data received so far; waits up to the timeout for the channel to close first.
	 */
	public byte[] getAllDataFromBuffers() {
		try {
			fSession.getState().waitForState(ChannelState.CHANNEL_CLOSED, fTimeout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		synchronized (fData) {
			return fData.toByteArray();
		}
	}

	@Override
	public int read() {
		synchronized (fData) {
			byte[] data = fData.toByteArray();
			return fReadPos < data.length ? data[fReadPos++] & 0xff : -1;
		}
	}

	@Override
	public void close() {
		synchronized (fData) {
			fData.reset();
			fReadPos = 0;
		}
	}

	@Override
	public void onDataReceived(Channel channel, byte[] data) {
		synchronized (fData) {
			fData.write(data, 0, data.length);
		}
	}

	@Override
	public void onChannelOpen(Channel channel) {
	}

	@Override
	public void onChannelEOF(Channel channel) {
	}

	@Override
	public void onChannelClose(Channel channel) {
	}

	@Override
	public void onDataSent(Channel channel, byte[] data) {
	}
}
