package com.welrarel.config;

public class ServerProfile
{
    private String displayName;
    private String host;
    private String backupHost;
    private int port;
    private int version;
    private int mode;
    private int bitrate;
    private int windowSize;
    private byte[] key;
    private int bufferSize;
    private String cipherName;
    private int tunnelPort;
    private int sessionId;
    private int viaPort;
    private int localPort;
    private int priority;
    private int profileId;
    private int keepAliveInterval;
    private int sessionTimeout;
    private String apiUrl;
    private String path;
    private String description;
    
    public String getDescription() {
        return this.description;
    }
    
    public void setSessionTimeout(final int v) {
        this.sessionTimeout = v;
    }
    
    public void setDescription(final String description) {
        this.description = description;
    }
    
    public void setKey(final byte[] v) {
        this.key = v;
    }
    
    public int getSessionTimeout() {
        return this.sessionTimeout;
    }
    
    public void setHost(final String hostname) {
        this.host = hostname;
    }
    
    public void setLocalPort(final int l) {
        this.localPort = l;
    }
    
    public int getLocalPort() {
        return this.localPort;
    }
    
    public void setBackupHost(final String v) {
        this.backupHost = v;
    }
    
    public void setBitrate(final int bitrate) {
        this.bitrate = bitrate;
    }
    
    public void setProfileId(final int id) {
        this.profileId = id;
    }
    
    public byte[] getKey() {
        return this.key;
    }
    
    public void setDisplayName(final String name) {
        this.displayName = name;
    }
    
    public int getTunnelPort() {
        return this.tunnelPort;
    }
    
    public void setTunnelPort(final int port) {
        this.tunnelPort = port;
    }
    
    public void setCipherName(final String name) {
        this.cipherName = name;
    }
    
    public String getCipherName() {
        return this.cipherName;
    }

    public String getHost() {
        return this.host;
    }
    
    public void setViaPort(final int port) {
        this.viaPort = port;
    }
    
    public void setPath(final String path) {
        this.path = path;
    }
    
    public int getViaPort() {
        return this.viaPort;
    }
    
    public void setPort(final int port) {
        this.port = port;
    }
    
    public void setApiUrl(final String v) {
        this.apiUrl = v;
    }
    
    public int getPort() {
        return this.port;
    }
    
    public void setMode(final int v) {
        this.mode = v;
    }
    
    public int getMode() {
        return this.mode;
    }
    
    public void setBufferSize(final int size) {
        this.bufferSize = size;
    }
    
    public int getSessionId() {
        return this.sessionId;
    }
    
    public void setSessionId(final int id) {
        this.sessionId = id;
    }
    
    public int getWindowSize() {
        return this.windowSize;
    }
    
    public void setWindowSize(final int v) {
        this.windowSize = v;
    }
    
    public int getVersion() {
        return this.version;
    }
    
    public void setKeepAliveInterval(final int v) {
        this.keepAliveInterval = v;
    }
    
    public void setPriority(final int p) {
        this.priority = p;
    }
    
    public void setVersion(final int v) {
        this.version = v;
    }
}
