package com.welrarel.sip;

import android.content.Context;

import com.welrarel.application.WelrarelApplication;
import com.welrarel.audio2.CallController;
import com.welrarel.audio2.Logger;
import com.welrarel.audio2.SipMessage;
import com.welrarel.config.AppSettings;
import com.welrarel.config.ProfileCodecPair;
import com.welrarel.config.ServerProfile;
import com.welrarel.listener.ProxyListener;
import com.welrarel.listener.SipEventListener;
import com.welrarel.session.AuthManager;
import com.welrarel.session.AuthReply;
import com.welrarel.transport.CallTransport;
import com.welrarel.transport.DefaultTransport;
import com.welrarel.transport.SipClient;
import com.welrarel.transport.SocketTunnel;
import com.welrarel.transport.SslTunnel;
import com.welrarel.transport.TunnelBase;
import com.welrarel.transport.TunnelBase.PacketListener;
import com.welrarel.transport.UdpTunnel;

import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SipSession2 implements ProxyListener, PacketListener {
    private Context context;
    private ServerProfile credentials = null;
    private boolean rtpStarted;
    private SecretKeySpec sessionKey;
    private CallController wakeLock;
    private SipClient transport;
    String localHost;
	int localPort;
    private CallSession callSession;
    private SipSessionManager regClient;
    private SipRequestHandler callClient;
    private SipEventListener listener;
    private AuthManager auth;
    CallState state;
    private TunnelBase socket;

    @Deprecated
    public SipSession2(Context context, SipAccount account, SipEventListener listener, AuthManager auth) {
        this.context = context;
        state = CallState.STATE_UNREGISTERED;
        wakeLock = new CallController(context);
        if (WelrarelApplication.loggingEnabled) {
            transport = new CallTransport(this, 0, false, null, wakeLock, socket);
        } else {
            transport = new DefaultTransport(this, 0, false, wakeLock, socket);
        }
        transport.start();
        this.localHost = transport.getLocalAddress();
        this.localPort = transport.getLocalPort();
        this.listener = listener;
        this.regClient = new SipSessionManager(this);
        this.callClient = new SipRequestHandler(this);
        this.auth = auth;
    }

    public SipSession2(Context context, SipAccount account, SipEventListener listener, AuthManager auth, ProfileCodecPair selectedAccount, int transportPort) {
        this.context = context;
        credentials = selectedAccount.getProfile();
        setSessionKey(credentials.getKey());
        Logger.log("session key set");
        state = CallState.STATE_UNREGISTERED;
        wakeLock = new CallController(context);
        if (!WelrarelApplication.useSsl) {
            Logger.log("Choosing TCP");
            try {
                socket = new SocketTunnel(this, selectedAccount.getProfile().getMode(), selectedAccount.getCodec().getFrameSize(), selectedAccount.getProfile().getSessionTimeout(), selectedAccount.getProfile().getLocalPort(), selectedAccount.getProfile().getDescription(), auth.getSocket());
            } catch (SocketException e) {
                e.printStackTrace();
            }
        } else if (WelrarelApplication.useSsl) {
            Logger.log("Choosing SSL");
            try {
                socket = new SslTunnel(this, selectedAccount.getProfile().getMode(), selectedAccount.getCodec().getFrameSize(), selectedAccount.getProfile().getSessionTimeout(), selectedAccount.getProfile().getLocalPort(), selectedAccount.getProfile().getDescription(), auth.getSocket());
            } catch (SocketException e) {
                e.printStackTrace();
            }
        } else {
            try {
                socket = new UdpTunnel(context, this, selectedAccount.getProfile().getMode(), selectedAccount.getCodec().getFrameSize(), selectedAccount.getProfile().getSessionTimeout(),  selectedAccount.getProfile().getLocalPort(), selectedAccount.getProfile().getDescription(), auth.getDatagramSocket());
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        transport = new DefaultTransport(this, transportPort, true, wakeLock, socket);
        transport.setKey(credentials.getKey());
        this.localHost = credentials.getHost();
        this.localPort = credentials.getViaPort();
        this.listener = listener;
        this.callSession = new CallSession(context, this.localHost, this.localPort, account, true, socket);
        callSession.setProfile(credentials);
        this.regClient = new SipSessionManager(this);
        this.callClient = new SipRequestHandler(this);
        this.auth = auth;
        buildLocalAddress();
    }

    private byte[] encrypt(byte[] bytes, int mode) {
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance(credentials.getCipherName());
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey);
            encrypted = cipher.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    private String randomLetters() {
        String tmp = ""+ (char)(new Random().nextInt(26)+65);
        tmp += (char)(new Random().nextInt(26)+65);
        return tmp;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public synchronized void receiveResponse(SipMessage message) {
        boolean handled = false;
        if (message != null) {
            try {
                if (message.isResponse()) {
                    this.regClient.processResponse(message);
                    handled = true;
                }
            } catch (Exception e) {
            }
        }
        try {
            if (!handled && message != null && message.isResponse()) {
                this.callClient.handleRequest(message);
            }
        } catch (Exception e2) {
        }
    }

    public void setState(CallState newState, int statusCode) {
        this.state = newState;
        listener.onStateChanged(newState, statusCode);
    }


    @Override
    public void notifyText(String message) {
        listener.onServerMessage(message);
    }

    public void sendText(String message, int mode) {
        send(message.getBytes(), mode);
    }

    @Override
    public void onPacket(DatagramPacket packet) {
        if (packet != null) {
            this.transport.onPacket(packet);
        }
    }

    public void register(boolean reset) {
        state = CallState.STATE_REGISTERING;
        setState(state, 0);
        startRegistration(reset);
    }

    public void setSessionKey(byte[] key) {
        this.sessionKey = new SecretKeySpec(key, new String(new char[0]));
    }

    @Override
    public void receiveRtp(byte[] data, int length) {
        if (data != null && length > 0) {
            if (!this.rtpStarted && this.listener != null) {
                this.listener.onStateChanged(CallState.STATE_RTP, 0);
                this.rtpStarted = true;
            }
            try {
                this.callSession.getRtp().handleRtpFrames(data, length);
            } catch (Exception e) {
            }
        }
    }

    public void sendBalance() {
        AppSettings settings = AppSettings.peekInstance();
        String message = "*Balance|" + settings.getOperatorCode()+"|" + randomLetters()+ "|" + settings.getUsername() + "|" + randomLetters() + "|" + settings.getPassword()+"#";
        send(message.getBytes(), 8);
    }

    @Override
    public synchronized void receiveRequest(SipMessage message) {
        boolean handled = false;
        if (message != null) {
            try {
                if (message.isRequest()) {
                    this.regClient.processResponse(message);
                    handled = true;
                }
            } catch (Exception e) {
            }
        }
        try {
            if (!handled && message != null && message.isRequest()) {
                this.callClient.handleRequest(message);
            }
        } catch (Exception e2) {
        }
    }

    public void startCall(String destination) {
        this.rtpStarted = false;
        if (state == CallState.STATE_REGISTERED) {
            try {
                this.regClient.startCall(destination);
            } catch (Exception e) {
                state = CallState.STATE_REGISTERED;
            }
        }
    }

    public void startRegistration(boolean reset) {
        try {
            if (reset) {
                    this.regClient.onCallEnded(0);
                    this.regClient.onRegistrationFailed(0);
                    this.regClient.register();
            } else {
                    this.regClient.refresh();
            }
        } catch (Exception e) {
            this.state = CallState.STATE_UNREGISTERED;
            this.listener.onStateChanged(this.state, 0);
        }
    }

    @Override
    public void receiveControl(byte[] data, int length) {
        if (length <= 10) {
            data[0] = (byte) (data[0] ^ data[1]);
            if ((data[0]) == (byte) 37) {
                this.listener.onServerMessage("");
            }
        } else if (length == 16 && auth.getSession()!= null) {
            String message = new String(auth.getSession().decryptBytes(data));
            if (message.substring(0, message.indexOf('#')).equals("")) {
                this.listener.onServerMessage(message.substring(0, message.indexOf('#')));
            } else if (message.substring(0, message.indexOf('#')).equalsIgnoreCase("")) {
                this.listener.onServerMessage(message.substring(0, message.indexOf('#')));
            }
        }
    }

    public SipClient getTransport() {
        return transport;
    }

    public void onIncomingCall(String number) {
        this.listener.onIncomingCall(number);
    }

    @Override
    public void receiveBalance(byte[] data, int length) {
        this.listener.onBalance(new String(data, 0, length));
    }

    public void answerCall() {
        if (this.state == CallState.STATE_INCOMING) {
            this.callClient.acceptCall();
        }
    }

    public void send(byte[] message, int mode) {
        Logger.log("", "\nDialer -> SIP (" + this.callSession.getServerIp() + ":" + this.callSession.getServerPort() + ")\n\n" + new String(message));
        if (credentials != null) {
            // 6-byte header (session id, two zero bytes, length with the mode in the high nibble), padded to whole 16-byte blocks
            byte[] plain = new byte[((message.length + 6) + (16 - ((message.length + 6) % 16)))];
            int l = message.length;
            plain[0] = (byte) (credentials.getSessionId() / 256);
            plain[1] = (byte) (credentials.getSessionId() % 256);
            plain[2] = 0;
            plain[3] = 0;
            plain[4] = (byte) ((l / 256) + ((mode & 0xF) * 16));
            plain[5] = (byte) (l % 256);
            System.arraycopy(message, 0, plain, 6, message.length);
            byte[] enc = encrypt(plain, 2);
            Random random = new Random();
            // version prefix, encrypted payload, then 0..12 random trailing bytes
            byte[] frame = new byte[(random.nextInt(13)+2 + enc.length)];
            frame[0] = (byte) (credentials.getVersion() / 256);
            frame[1] = (byte) (credentials.getVersion() % 256);
            for (int i = enc.length + 2; i < frame.length; i++) {
                frame[i] = (byte) random.nextInt(256);
            }
            System.arraycopy(enc, 0, frame, 2, enc.length);
            transport.sendTo(this.credentials.getHost(), this.credentials.getTunnelPort(), frame);
        } else {
            transport.sendTo(this.callSession.getServerIp(), this.callSession.getServerPort(), message);
        }
    }

    public void hangUp() {
        boolean handled = false;
        this.rtpStarted = false;
        if (this.state == CallState.STATE_CONNECTED || this.state == CallState.STATE_INVITING || this.state == CallState.STATE_RINGING || this.state == CallState.STATE_INCOMING) {
            try {
                    this.regClient.hangUp();
                    handled = true;
            } catch (Exception e) {
            }
            if (!handled) {
                try {
                    this.callClient.handleCallAction();
                } catch (Exception e2) {
                    state = CallState.STATE_REGISTERED;
                }
            }
        } else if (getCallSession() != null) {
            getCallSession().close();
        }
    }

    public CallSession getCallSession() {
        return this.callSession;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            this.regClient.onCallEnded(0);
            this.regClient.unregister();
            this.callClient.onCallTerminated(0);
        } catch (Exception e) {
        } finally {
            if (this.socket != null) {
                this.socket.shutdown();
                this.socket = null;
            }
            try {
                this.transport.stop();
            } catch (Exception e3) {
            }
            try {
                this.regClient.finalize();
            } catch (Exception e4) {
            }
        }
        super.finalize();
    }

    public void buildLocalAddress() {
        byte[] bytes = new byte[6];
        String sipServerIp = AuthReply.getInstance().getSipServerIp();
        String[] s = sipServerIp.trim().split("\\.");
        bytes[0] = (byte) Short.parseShort(s[0]);
        bytes[1] = (byte) Short.parseShort(s[1]);
        bytes[2] = (byte) Short.parseShort(s[2]);
        bytes[3] = (byte) Short.parseShort(s[3]);
        int port = AuthReply.getInstance().getSipServerPort();
        bytes[4] = (byte) (port / 256);
        bytes[5] = (byte) (port % 256);
    }

    public void sendRtpAddress() {
        if (this.callSession.getPort() != -1) {
            byte[] host = new byte[8];
            String hoststring = this.callSession.getHost();
            String[] k = hoststring.trim().split("\\.");
            host[0] = (byte) Short.parseShort(k[0]);
            host[1] = (byte) Short.parseShort(k[1]);
            host[2] = (byte) Short.parseShort(k[2]);
            host[3] = (byte) Short.parseShort(k[3]);
            int port = this.callSession.getPort();
            int rtcp = port + 1;
            host[4] = (byte) (port / 256);
            host[5] = (byte) (port % 256);
            host[6] = (byte) (rtcp / 256);
            host[7] = (byte) (rtcp % 256);
            send(host, 5);
        }
    }

    public enum CallState {
        STATE_UNREGISTERED,
        STATE_REGISTERING,
        STATE_REGISTERED,
        STATE_CALL_END,
        STATE_INVITING,
        STATE_RINGING,
        STATE_CONNECTED,
        STATE_IDLE,
        STATE_NO_NETWORK,
        STATE_FORBIDDEN,
        STATE_AUTHENTICATING,
        STATE_CONNECTING,
        STATE_NETWORK_ERROR,
        STATE_INCOMING,
        STATE_RTP,
        STATE_AUTH_ERROR
    }

    public TunnelBase getSocket() {
        return socket;
    }

    public SipSessionManager getRegClient() {
        return regClient;
    }

    public CallState getState() {
        return this.state;
    }

    public boolean hasActiveSession() {
        if (this.regClient.hasCall()) {
            return true;
        } else {
            if (this.callClient.isInCall()) {
                return true;
            }
            return false;
        }
    }
}
