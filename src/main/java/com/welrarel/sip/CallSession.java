package com.welrarel.sip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.TextUtils;

import com.welrarel.call.CallHandler;
import com.welrarel.config.ServerProfile;
import com.welrarel.session.AuthReply;
import com.welrarel.transport.TunnelBase;

@SuppressLint("InlinedApi")
public class CallSession {
    private String localIp = "";
    private int localPort = 5060;
    private CallHandler rtp = null;
    private AudioManager audioManager;
    private String userAgent = "WelrarelDialer";
    private int sessionId = -1;
    private int port = 0;
    private String rtpIp = "";
    private String host;
    private SipAccount config;
    private String remoteHost;
    private int remotePort;
    private ServerProfile account = null;
    private boolean active;
    private Context context;
    private TunnelBase socket;
    private SipMessageBuilder sipClient;

    public CallSession(Context context, String localHost, int localPort, SipAccount config, boolean isUdp, TunnelBase socket) {
        this.context = context;
        userAgent = "Ringer";
        this.audioManager = (AudioManager) context.getSystemService("audio");
        this.remoteHost = localHost;
        this.remotePort = localPort;
        this.config = config;

        this.localIp = AuthReply.getInstance().getSipServerIp();
        this.localPort = AuthReply.getInstance().getSipServerPort();
        this.socket = socket;

        String userAgent;
        try {
            userAgent = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            userAgent = null;
        }
        if (!TextUtils.isEmpty(userAgent)) {
            this.userAgent += userAgent;
        }
        sipClient = new SipMessageBuilder(config, this.localIp, this.localPort, localHost, localPort, this.userAgent);
    }

    public TunnelBase getSocket() {
        return socket;
    }

    public void setAccount(ServerProfile account) {
        this.account = account;
    }

    public void setRemote(String ip, int port) {
        this.port = port;
        this.host = ip;
        if (this.rtp != null) {
            this.rtp.setRemoteAddress(ip);
            this.rtp.setRemotePort(port);
        }
    }

    public void startRtp(boolean app) {
        if (this.rtp != null) {
            rtp.startCall();
        }
    }

    public SipMessageBuilder getSipClient() {
        return sipClient;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public SipAccount getConfig() {
        return config;
    }

    public void openRtp() {
        if (this.rtp == null) {
            try {
                this.rtp = new CallHandler(context, this.localIp, 0, account, this);
                this.sessionId = this.rtp.getPublicPort();
                this.rtpIp = this.rtp.getPublicAddress();
            } catch (Exception e) {
                this.sessionId = -1;
            }
        }
    }

    public void openRtpQuick() {
        if (this.rtp == null) {
            try {
                this.rtp = new CallHandler(context, this.localIp, 0, account, this);
                this.sessionId = this.rtp.getPublicPort();
            } catch (Exception e) {
                this.sessionId = -1;
            }
        }
    }

    public int getSessionId() {
        return this.sessionId;
    }


    public String getRtpIp() {
        return this.rtpIp;
    }

    public String getLocalIp() {
        return this.localIp;
    }

    public int getLocalPort() {
        return this.localPort;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public void close() {
        if (this.rtp != null) {
            this.audioManager.setMode(AudioManager.MODE_NORMAL);
            this.rtp.stopCall();
            this.rtp = null;
        }
    }

    public CallHandler getRtp() {
        return this.rtp;
    }

    public boolean isActive() {
        return this.active;
    }
}
