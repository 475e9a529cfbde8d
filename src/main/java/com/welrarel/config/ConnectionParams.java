package com.welrarel.config;

public class ConnectionParams
{
    private String protocol;
    private int payloadSize;
    private String serverHost;
    private String relayHost;
    private String authToken;
    private int port;
    private boolean enabled;
    private String userName;
    public static int BLOCK_SIZE;
    public static int HEADER_LEN;
    public static int FIXED_LEN;
    public static int EXTRA_LEN;
    
    public void setPayloadSize(final int payloadSize) {
        this.payloadSize = payloadSize;
    }
    
    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public int getPayloadSize() {
        return this.payloadSize;
    }
    
    public void setPort(final int port) {
        this.port = port;
    }
    
    public void setServerHost(final String serverHost) {
        this.serverHost = serverHost;
    }
    
    public String getProtocol() {
        return this.protocol;
    }
    
    public void setRelayHost(final String relayHost) {
        this.relayHost = relayHost;
    }
    
    public String getServerHost() {
        return this.serverHost;
    }
    
    public void setAuthToken(final String authToken) {
        this.authToken = authToken;
    }
    
    public String getRelayHost() {
        return this.relayHost;
    }
    
    public void setUserName(final String userName) {
        this.userName = userName;
    }
    
    public String getAuthToken() {
        return this.authToken;
    }
    
    public int getPort() {
        return this.port;
    }
    
    public String getUserName() {
        return this.userName;
    }
    
    static {
        ConnectionParams.BLOCK_SIZE = 16;
        ConnectionParams.HEADER_LEN = 12;
        ConnectionParams.FIXED_LEN = 13;
        ConnectionParams.EXTRA_LEN = 14;
    }
}
