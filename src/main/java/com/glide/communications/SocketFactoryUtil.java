/*
 * Adjusts outbound sockets before use, driven by two boolean properties read on each call.
 * getTLSSocket strips SSLv3 and SSLv2Hello from an SSLSocket's enabled protocols and returns the
 * same socket. setServerNameIndication sets or empties the socket's SNI server names. Sockets that
 * are not SSLSockets pass through both methods unchanged.
 */
package com.glide.communications;

import com.glide.util.GlideProperties;
import com.google.common.collect.ImmutableList;
import com.google.common.net.InternetDomainName;

import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class SocketFactoryUtil {
	
	final static String PROTOCOL_SSLV2_HELLO = "SSLv2Hello";
	final static String PROTOCOL_SSLV3 = "SSLv3";
	
	final static String GLIDE_OUTBOUND_SSLV3_DISABLED = "glide.outbound.sslv3.disabled";
	final static String GLIDE_OUTBOUND_TLS_SNI_ENABLED = "glide.outbound.tls_sni.enabled";

  // Removes SSLv3 and SSLv2Hello from the enabled protocols when disabled by property
	public static Socket getTLSSocket(Socket socket) {

		// The property defaults to false, so protocols are filtered only when it is set to true.
		if (GlideProperties.getBoolean(GLIDE_OUTBOUND_SSLV3_DISABLED, false)) {

			try {
				// A plain socket fails this cast, and the catch below returns it as given.
				SSLSocket sslSocket = (SSLSocket) socket;

				List<String> limitedProtocols = new LinkedList<String>();

				for (String p : sslSocket.getEnabledProtocols()) {
					if (!p.equals(PROTOCOL_SSLV3) && !p.equals(PROTOCOL_SSLV2_HELLO))
						limitedProtocols.add(p);
				}

				// Whatever remains, for example TLSv1.2 and TLSv1.3 out of SSLv3, TLSv1.2 and
				// TLSv1.3, replaces the whole enabled list in its original order.
				sslSocket.setEnabledProtocols(limitedProtocols.toArray(new String[limitedProtocols
						.size()]));
			} catch (ClassCastException ex) {
				// do nothing not a SSLSocket
			}
		}

		return socket;
	}

	
  // Sets the TLS Server Name Indication, or clears it when disabled by property
  public static void setServerNameIndication(Socket socket, String serverHostname) {
    if (!(socket instanceof SSLSocket)) {
      return;
    }
    SSLSocket sslSocket = (SSLSocket) socket;
    SSLParameters sslParams = sslSocket.getSSLParameters();
    // The property defaults to true; turning it off sets an empty list, which clears any server
    // name the parameters already carried.
    if (!GlideProperties.getBoolean(GLIDE_OUTBOUND_TLS_SNI_ENABLED, true)) {
      sslParams.setServerNames(ImmutableList.<SNIServerName>of());
      sslSocket.setSSLParameters(sslParams);
      return; 
    }
    // A hostname that fails the domain-name check leaves the parameters untouched, so SNIHostName
    // is never built from it.
    if (!InternetDomainName.isValid(serverHostname)) {
      return;
    }
    sslParams.setServerNames(ImmutableList.of(new SNIHostName(serverHostname)));
    sslSocket.setSSLParameters(sslParams);
  }
}
