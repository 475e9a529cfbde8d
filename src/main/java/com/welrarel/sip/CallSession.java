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
    private String serverIp = "";
    private int serverPort = 5060;
    private CallHandler rtp = null;
    private AudioManager audioManager;
    private String userAgent = "WelrarelDialer";
    private int rtpPort = -1;
    private int port = 0;
    private String rtpIp = "";
    private String host;
    private SipAccount account;
    private String localHost;
    private int localPort;
    private ServerProfile profile = null;
    private boolean active;
    private Context context;
    private TunnelBase socket;
    private SipMessageBuilder messageBuilder;

    public CallSession(Context context, String localHost, int localPort, SipAccount account, boolean isUdp, TunnelBase socket) {
        this.context = context;
        userAgent = "Ringer";
        this.audioManager = (AudioManager) context.getSystemService("audio");
        this.localHost = localHost;
        this.localPort = localPort;
        this.account = account;

        this.serverIp = AuthReply.getInstance().getSipServerIp();
        this.serverPort = AuthReply.getInstance().getSipServerPort();
        this.socket = socket;

        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = null;
        }
        if (!TextUtils.isEmpty(versionName)) {
            this.userAgent += versionName;
        }
        messageBuilder = new SipMessageBuilder(account, this.serverIp, this.serverPort, localHost, localPort, this.userAgent);
    }

    public TunnelBase getSocket() {
        return socket;
    }

    public void setProfile(ServerProfile profile) {
        this.profile = profile;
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

    public SipMessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLocalHost() {
        return localHost;
    }

    public SipAccount getAccount() {
        return account;
    }

    public void openRtp() {
        if (this.rtp == null) {
            try {
                this.rtp = new CallHandler(context, this.serverIp, 0, profile, this);
                this.rtpPort = this.rtp.getPublicPort();
                this.rtpIp = this.rtp.getPublicAddress();
            } catch (Exception e) {
                this.rtpPort = -1;
            }
        }
    }

    public void openRtpQuick() {
        if (this.rtp == null) {
            try {
                this.rtp = new CallHandler(context, this.serverIp, 0, profile, this);
                this.rtpPort = this.rtp.getPublicPort();
            } catch (Exception e) {
                this.rtpPort = -1;
            }
        }
    }

    public int getRtpPort() {
        return this.rtpPort;
    }


    public String getRtpIp() {
        return this.rtpIp;
    }

    public String getServerIp() {
        return this.serverIp;
    }

    public int getServerPort() {
        return this.serverPort;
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
