/*
 * Creates plain HTTP sockets for commons-httpclient by sending the five-argument createSocket to
 * the four-argument default version without the connection params.
 */
package com.glide.communications;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;

/**
 * Extends the default factory; sockets are created without applying the connection params.
 */
public class GlideHttpProtocolSocketFactory extends DefaultProtocolSocketFactory {
    /**
     * @see org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    public Socket createSocket(String host, int port, InetAddress localAddress,
        int localPort, HttpConnectionParams params) 
      throws IOException, UnknownHostException, ConnectTimeoutException 
    {
        // The params argument is dropped here, so settings it carries, such as a connection
        // timeout, have no effect on the socket that is created.
        return super.createSocket(host, port, localAddress, localPort);
    }

}
