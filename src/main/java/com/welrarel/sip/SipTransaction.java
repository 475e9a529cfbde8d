package com.welrarel.sip;

import com.welrarel.audio.AudioCodec;
import com.welrarel.audio2.AppUtil;
import com.welrarel.audio2.SipMessage;

public class SipTransaction {
    private String method;
    private String branch;
    private long timestamp = -1;
    private SipSession2 session;
    private ResponseListener listener;
    private CallSession callSession;
    private SipSession authenticator;
    private boolean completed;
    private String transactionKey;

    public SipTransaction(SipSession2 parent, String method, ResponseListener listener, SipSession sender) {
        session = parent;
        this.listener = listener;
        callSession = session.getCallSession();
        branch = AppUtil.newBranch();
        this.method = method;
        authenticator = sender;
        transactionKey = buildKey();
        completed = false;
    }

    public SipTransaction(SipSession2 parent, String method, ResponseListener listener, SipSession sender, String branch) {
        session = parent;
        this.listener = listener;
        callSession = session.getCallSession();
        this.branch = branch;
        this.method = method;
        authenticator = sender;
        transactionKey = buildKey();
        completed = false;
    }

    public String getMethod() {
        return method;
    }

    public void handleResponse(SipMessage response) throws Exception {
        if (isCompleted()) {
            throw new Exception("Transaction ended");
        }
        if (response.getCallKey().equals(transactionKey)) {
            if ((response.getStatusCode() == 183 || response.getStatusCode() == 180 || response.getStatusCode() == 200) && method.equals("INVITE")) {
                callSession.setActive(response.isAnnexB());
                if (response.isSdpBody()) {
                    String payload = response.getHeader("rtp-payload-type");
                    if (payload.equals(Integer.toString(97))) {
                        AudioCodec.setCodecType(97);
                    } else if (payload.equals(Integer.toString(18))) {
                        AudioCodec.setCodecType(18);
                    } else if (payload.equals(Integer.toString(0))) {
                        AudioCodec.setCodecType(0);
                    }
                    if (!(callSession == null || callSession.getRtp() == null)) {
                        callSession.getRtp().prepareReceive();
                        callSession.setRemote(response.getHeader("rtp-send-ip"), Integer.parseInt(response.getHeader("rtp-send-port")));
                        if (session != null) {
                            session.sendRtpAddress();
                        }
                        callSession.startRtp(false);
                    }
                }
            }
            if (response.getStatusCode() == 401 || response.getStatusCode() == 407) {
                if (method.equals("INVITE")) {
                    String ack = callSession.getMessageBuilder().buildAck(authenticator.getUsername(), branch, authenticator.getFromTag(), authenticator.getToTag(), authenticator.getCseq(), authenticator.getCallId(), null, null, null, null, null);
                    session.sendText(ack, 1);
                    if (authenticator != null) {
                        authenticator.setKeepAliveMessage(ack);
                    }
                }
                authenticator.setNonce(response.getHeader("nonce"));
                authenticator.setRealm(response.getHeader("realm"));
                authenticator.setOpaque(response.getHeader(""));
                authenticator.setAlgorithm(response.getHeader("opaque"));
                if (response.getStatusCode() == 401) {
                    if (response.getHeader("WWW-Authenticate").length() > 0) {
                        authenticator.setAuthInfo(DigestAuth.AuthType.AUTH_TYPE_WWW_AUTHENTICATE);
                    } else {
                        response.setStatusCode(403);
                    }
                } else {
                    authenticator.setAuthInfo(DigestAuth.AuthType.AUTH_TYPE_PROXY_AUTHENTICATION);
                }
                completed = true;
                listener.onResponse(response.getStatusCode(), method);
            } else if (response.getStatusCode() == 100) {
                listener.onTrying();
            } else if (response.getStatusCode() == 180 || response.getStatusCode() == 183) {
                listener.onProvisional(response.getStatusCode());
            } else if (response.getStatusCode() == 202) {
                if (response.getHeader("cseq-method").trim().equals("REFER")) {
                    listener.onResponse(response.getStatusCode(), method);
                }
            } else if (response.getStatusCode() == 200) {
                completed = true;
                if (method.equals("REGISTER") && response.getHeader("cseq-method").equals("REGISTER")) {
                    int expires = 60;
                    try {
                        expires = Integer.parseInt(response.getHeader("Expires"));
                    } catch (Exception e) {
                        try {
                            expires = Integer.parseInt(response.getHeader("Contact-expire"));
                        } catch (Exception e2) {
                        }
                    }
                    authenticator.setExpires(expires);
                }
                if (method.equals("INVITE") && response.getHeader("cseq-method").equals("INVITE")) {
                    callSession.setRemote(response.getHeader("rtp-send-ip"), Integer.parseInt(response.getHeader("rtp-send-port")));
                    if (session != null) {
                        session.sendRtpAddress();
                    }
                }
                if (method.equals("INVITE") && response.getHeader("cseq-method").equals("CANCEL")) {
                    String ack = callSession.getMessageBuilder().buildAck(authenticator.getUsername(), branch, authenticator.getFromTag(), authenticator.getToTag(), authenticator.getCseq(), authenticator.getCallId(), null, null, null, null, null);
                    session.sendText(ack, 1);
                }
                listener.onResponse(response.getStatusCode(), method);
            } else if (response.getStatusCode() >= 300 && response.getStatusCode() < 400) {
                listener.onResponse(response.getStatusCode(), method);
            } else if (response.getStatusCode() >= 400 && response.getStatusCode() < 500) {
                if (method.equals("INVITE") && response.getHeader("cseq-method").equals("INVITE")) {
                    String ack = callSession.getMessageBuilder().buildAck(authenticator.getUsername(), branch, authenticator.getFromTag(), authenticator.getToTag(), authenticator.getCseq(), authenticator.getCallId(), null, null, null, null, null);
                    session.sendText(ack, 1);
                }
                listener.onResponse(response.getStatusCode(), method);
            } else if (response.getStatusCode() >= 500 && response.getStatusCode() < 600) {
                if (method.equals("INVITE") && response.getHeader("cseq-method").equals("INVITE")) {
                    String ack = callSession.getMessageBuilder().buildAck(authenticator.getUsername(), branch, authenticator.getFromTag(), authenticator.getToTag(), authenticator.getCseq(), authenticator.getCallId(), null, null, null, null, null);
                    session.sendText(ack, 1);
                }
                listener.onResponse(response.getStatusCode(), method);
            } else if (response.getStatusCode() >= 600 && response.getStatusCode() < 700) {
                if (method.equals("INVITE") && response.getHeader("cseq-method").equals("INVITE")) {
                    String ack = callSession.getMessageBuilder().buildAck(authenticator.getUsername(), branch, authenticator.getFromTag(), authenticator.getToTag(), authenticator.getCseq(), authenticator.getCallId(), null, null, null, null, null);
                    session.sendText(ack, 1);
                }
                listener.onResponse(response.getStatusCode(), method);
            }
            return;
        }
        throw new Exception("Invalid transaction");
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getBranch() {
        return branch;
    }

    public String buildKey() {
        return authenticator.getCallId() +":"+method+":"+authenticator.getCseq()+":"+branch;
    }
}
