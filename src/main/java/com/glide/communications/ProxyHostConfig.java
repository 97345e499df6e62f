/*
 * Holder for proxy host, port, credentials and an on/off flag, with each value fixed at
 * construction; the four-argument constructor turns the proxy on.
 */
package com.glide.communications;

public class ProxyHostConfig {

    private String fProxyHost;
    /**
     * The port is stored as given, with no range check.
     */
    private int fProxyPort;
    private String fProxyUser;
    private String fProxyPass;
    private boolean fUseProxy;
    
    public ProxyHostConfig(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        this(proxyHost, proxyPort, proxyUser, proxyPassword, true);
    }
    public ProxyHostConfig(String proxyHost, int proxyPort, String proxyUser, String proxyPassword, boolean useProxy) {
        fProxyHost = proxyHost;
        fProxyPort = proxyPort;
        fProxyUser = proxyUser;
        fProxyPass = proxyPassword;
        fUseProxy = useProxy;
    }
    
    /**
     * False only when the five-argument constructor was given false; the host and credentials are
     * kept either way.
     */
    public boolean useProxy(){
        return fUseProxy;
    }
    public String getProxyHost() {
        return fProxyHost;
    }

    public int getProxyPort() {
        return fProxyPort;
    }

    public String getProxyUser() {
        return fProxyUser;
    }

    public String getProxyPass() {
        return fProxyPass;
    }
}
