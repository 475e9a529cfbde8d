/*
 * Assembles SIP requests and responses as plain strings for one account over UDP to one server.
 * The constructor fixes the server and local addresses, and setAuthCredentials can later set the
 * request-URI used by CANCEL and ACK and the domain used by BYE. REGISTER, INVITE, BYE and
 * unregister share buildRequestHeaders, then add a DigestAuth line when a nonce is passed. Replies
 * to a received SipMessage copy its Via, From, To, Call-ID and CSeq. Every message ends with an
 * empty CRLF line, and the INVITE and the SDP-bearing 200 OK carry a body from buildSdp.
 */
package com.welrarel.sip;

import com.welrarel.audio2.AppUtil;
import com.welrarel.audio2.SipMessage;
import com.welrarel.audio2.Utils;

public class SipMessageBuilder {
    /**
     * Its user name goes into the From header of every request and reply this class writes, and
     * its name and password feed the digest.
     */
    private SipAccount account;
    private String serverHost;
    private int serverPort;
    private String serverAddress;
    /**
     * localHost and localPort go into Via and Contact, and as sip:host:port they form the uri that
     * DigestAuth hashes.
     */
    private String localHost;
    private int localPort;
    /**
     * Written as the SDP s= line.
     */
    private String sessionName;
    private String authUser;
    private String authDomain;
    /**
     * Stays null until setAuthCredentials runs, and buildCancel and buildAck then fall back to
     * user@serverAddress.
     */
    private String requestUser;

    public SipMessageBuilder(SipAccount account, String serverHost, int serverPort,
    		String localHost, int localPort, String sessionName) {
        this.account = account;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.serverAddress = this.serverHost + ":" + this.serverPort;
        this.localHost = localHost;
        this.localPort = localPort;
        this.sessionName = sessionName;
    }
    
    /**
    *:param branch: branch code
    *:type branch:str
    *:param fromtag: from tag code
    *:type fromtag:str
    *:param CSeq: Cseq number
    *:type CSeq: int
    *:param callId: call id
    *:type callId:str
    */
    private String buildRequestHeaders(String domain, String to, String method, int expires,
    		String branch, String fromTag, String toTag, int cSeq, String callId) {
        // Returns only header lines, each ending in CRLF, with no empty line after them. Callers
        // write the request line first, then add a digest line, Content-Length and the closing
        // empty line.
        StringBuilder sb = new StringBuilder();
        sb.append("Via: SIP/2.0/UDP ");
        sb.append(this.localHost + ":" + this.localPort);
        sb.append(";");
        sb.append("branch=");
        sb.append(branch);
        // An rport with no value asks the server to reply to the port the request came from.
        sb.append(";rport");
        sb.append("\r\n");
        sb.append("From: <sip:");
        sb.append(this.account.getUserName());
        sb.append("@");
        sb.append(this.serverAddress);
        sb.append(">;");
        sb.append("tag=");
        sb.append(fromTag);
        sb.append("\r\n");
        sb.append("To: <sip:");
        sb.append(to);
        sb.append("@");
        sb.append(domain);
        sb.append(">");
        // A To tag is added only when one is given, so a null or empty toTag leaves a plain To
        // header.
        if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
        sb.append("\r\n");
        sb.append("Contact: <sip:");
        sb.append(this.account.getUserName());
        sb.append("@");
        sb.append(this.localHost + ":" + this.localPort);
        sb.append(">");
        // INVITE skips the Contact expires parameter, so the 3600 buildInvite passes is not
        // written here. REGISTER and BYE with 3600 get ;expires=3600.
        if(!method.equalsIgnoreCase("INVITE")) {
            sb.append(";expires="); sb.append(expires);
        }
        sb.append("\r\n");
        // buildUnregister passes 0, so its message carries both ;expires=0 in Contact and this
        // separate Expires: 0 header.
        if (expires == 0) {
    		sb.append("Expires: ");
    		sb.append(expires);
    		sb.append("\r\n");
    	}
        sb.append("CSeq: ");
        sb.append(cSeq);
        sb.append(" " + method);
        sb.append("\r\n");
        sb.append("Call-ID: ");
        sb.append(callId);
        sb.append("\r\n");  
        // Only INVITE gets the fixed Expires: 40 line and the Allow list of methods.
        if(method.equalsIgnoreCase("INVITE")) {
            sb.append("Expires: 40\r\n");
            sb.append("Allow: INVITE,ACK,BYE,CANCEL,MESSAGE,INFO,PING");
            sb.append("\r\n");
        }
        // Supported and Max-Forwards 70 close every header block built here.
        sb.append("Supported: sec-agree");                 
        sb.append("\r\n");
        sb.append("Max-Forwards: 70");
        sb.append("\r\n");
        return sb.toString();
    }

    /**
    *:param host: IP4 address for the origin and connection lines
    *:type host: str
    *:param port: audio media port
    *:type port: str
    */
    private String buildSdp(String host, String port) {
        // SDP lines are joined by CRLF, but the final a=ptime line has none, so each caller
        // appends it and counts it in Content-Length.
        String sdp = "v=0\r\n";
        sdp += "o=- 89876 0 IN IP4 " + host + "\r\n";
        sdp += "s=" + this.sessionName + "\r\n";          
        sdp += "c=IN IP4 " + host + "\r\n";
        sdp += "t=0 0\r\n";
        // Payload types 18, 0, 97 and 101 are offered in that order, and each gets an rtpmap line
        // below. The 101 fmtp range 0-15 lists the telephone events offered.
        sdp += "m=audio " + port + " RTP/AVP 18 0 97 101" + "\r\n";    	       
    	sdp += "a=rtpmap:97 iLBC/8000\r\n";
    	sdp += "a=fmtp:97 mode=30\r\n";
    	sdp += "a=rtpmap:18 G729/8000\r\n";
    	sdp += "a=rtpmap:0 PCMU/8000\r\n";
    	sdp += "a=rtpmap:101 telephone-event/8000\r\n";
    	sdp += "a=fmtp:101 0-15\r\n";
        sdp += "a=sendrecv\r\n";           
        sdp += "a=fmtp:18 annexb=no\r\n";
        // The ptime value comes from AppUtil.getPacketTime() rather than a constant here.
        sdp += ("a=ptime:" + AppUtil.getPacketTime());
        
        return sdp;
    }
    
    public String buildUnsupportedMediaResponse(SipMessage reqSipPacket){
    	// Each request header is echoed unchanged. No To tag or Contact is added, so the 415 reply
    	// carries the request's own dialog identifiers.
    	String via = "Via: " + reqSipPacket.getHeader("Via");
    	String from = "From: " + reqSipPacket.getHeader("From");
    	String to = "To: " +reqSipPacket.getHeader("To");
    	String callID = "Call-ID: " +reqSipPacket.getHeader("Call-ID");
    	String cseq = "CSeq: " +reqSipPacket.getHeader("CSeq");
    	// The status line carries its own CRLF, while each header string gets one when joined
    	// below.
    	String code = "SIP/2.0 415 Unsupported Media Type\r\n";
    	
    	String response = code+
    		via +"\r\n"+
    		from +"\r\n"+
    		to +"\r\n"+
    		callID +"\r\n"+
    		cseq +"\r\n"+
    		"Content-Length: 0\r\n\r\n";   	
    	
    	return response;  	
    }
    
    /**
     * Builds a provisional 180 reply. It copies the request's Via, From, Call-ID and CSeq, adds
     * toTag to the copied To when non-empty, and repeats the request's own Contact value.
     */
    public String buildRingingResponse(SipMessage reqSipPacket, String toTag){
    	StringBuilder sb = new StringBuilder();
    	sb.append("SIP/2.0 180 Ringing");
    	sb.append("\r\n");
    	sb.append("Via: " + reqSipPacket.getHeader("Via"));
    	sb.append("\r\n");
    	sb.append("From: " +reqSipPacket.getHeader("From"));
    	sb.append("\r\n");
    	sb.append("To: " +reqSipPacket.getHeader("To"));
    	if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
    	sb.append("\r\n");
    	sb.append("Call-ID: " +reqSipPacket.getHeader("Call-ID"));
    	sb.append("\r\n");
    	sb.append("CSeq: " +reqSipPacket.getHeader("CSeq"));
    	sb.append("\r\n");
    	sb.append("Contact: " +reqSipPacket.getHeader("contact"));
    	sb.append("\r\n");  	
    	sb.append("Content-Length: 0");
    	sb.append("\r\n");
    	sb.append("\r\n");
    	
    	return sb.toString();
    }
    
    /**
    *:param host: IP4 address used in the SDP body
    *:type host: str
    *:param reqSipPacket: SipMessage packet received from sip server
    *:type reqSipPacket: SipMessage
    *:param port: audio media port
    *:type port: str
    */   
    
    public String buildOkWithSdp(String host, SipMessage reqSipPacket, String port, String toTag){
    	// The SDP is built first so its length is known before the Content-Length header is
    	// written.
    	StringBuilder sb = new StringBuilder();
    	String sdp = buildSdp(host, port);
    	sb.append("SIP/2.0 200 OK");
    	sb.append("\r\n");
    	sb.append("Via: " + reqSipPacket.getHeader("Via"));
    	sb.append("\r\n");
    	sb.append("From: " +reqSipPacket.getHeader("From"));
    	sb.append("\r\n");
    	sb.append("To: " +reqSipPacket.getHeader("To"));
    	if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
    	sb.append("\r\n");
    	sb.append("Call-ID: " +reqSipPacket.getHeader("Call-ID"));
    	sb.append("\r\n");
    	sb.append("CSeq: " +reqSipPacket.getHeader("CSeq"));
    	sb.append("\r\n");
    	// Contact names this account at the local host:port rather than copying the request's
    	// Contact.
    	sb.append("Contact: <sip:"+this.account.getUserName()+"@"+this.localHost+":"+this.localPort+">");
    	sb.append("\r\n");
    	sb.append("Content-Type: application/sdp\r\n");
    	// The +2 counts the CRLF appended right after the SDP, which has no trailing CRLF of its
    	// own; for example, a 300-character SDP gives Content-Length 302.
    	sb.append("Content-Length: " +(sdp.length()+2));
    	sb.append("\r\n");
    	sb.append("\r\n");
    	sb.append(sdp); sb.append("\r\n");
    	sb.append("\r\n");
    	
    	return sb.toString();
    }
    
    /**
    *:param branch: branch code
    *:type branch:str
    *:param fromTag: fromtag code
    *:type fromTag:str
    *:param toTag: totag code
    *:type toTag:str
    *:param cSeq: Cseq number
    *:type cSeq: int
    *:param callId: call id
    *:type callId:str
    */
    public String buildRegister(String branch, String fromTag, String toTag,
    		int cSeq, String callId, String nonce, DigestAuth.AuthType authType, String realm,
    		String qop, String opaque) {
        StringBuilder sb = new StringBuilder();
        // The REGISTER request-URI is the server address alone, with no user part.
        sb.append("REGISTER sip:");
        sb.append(this.serverAddress);
        sb.append(" SIP/2.0");
        sb.append("\r\n");
        sb.append("Route: ");
        // This Route uses the bare lr parameter, while CANCEL, ACK and BYE use lr=on with an ftag.
        sb.append("<sip:"+serverAddress + ";lr" + ">");
        sb.append("\r\n");
        // Both To and From name the account user at serverAddress. Because expires is 3600,
        // Contact gets ;expires=3600 and no separate Expires header is written.
        sb.append(buildRequestHeaders(serverAddress, this.account.getUserName(), "REGISTER", 3600,
        		branch, fromTag, toTag, cSeq, callId));
        
        // With a null or empty nonce the REGISTER goes out with no credentials. Otherwise the
        // caller's realm, qop and opaque are hashed with the account password.
        if(!Utils.isNullOrEmpty(nonce)) {
            // The digest uri is sip:localHost:localPort, the same form INVITE, ACK, BYE and
            // unregister use.
            String uri = "sip:"+this.localHost+":"+this.localPort;                                  	
            sb.append(DigestAuth.buildDigestHeader(authType, "REGISTER", realm, this.account.getUserName(),
            		this.account.getPassword(),uri, nonce, qop, opaque));
            sb.append("\r\n");
        }

        sb.append("Content-Length: 0");
        sb.append("\r\n");
        sb.append("\r\n");
        
        return sb.toString();
    }
    
    /**
    *:param user: caller name
    *:type user:str   
    *:param branch: branch code
    *:type branch:str
    *:param fromTag: fromtag code
    *:type fromTag:str
    *:param toTag: totag code
    *:type toTag:str
    *:param cSeq: Cseq number
    *:type cSeq: int
    *:param callId: call id
    *:type callId:str
    */
    public String buildCancel(String user, String branch, String fromTag, String toTag, int cSeq, String callId) {
        // Headers are written inline rather than through buildRequestHeaders, so this CANCEL has
        // no Contact or Supported line.
        StringBuilder sb = new StringBuilder();
        sb.append("CANCEL sip:");     
        // With no auth credentials set, or when setAuthCredentials produced just "@" from two
        // empty strings, the request-URI is user@server, as in the INVITE it cancels.
        if(Utils.isNullOrEmpty(this.requestUser) || this.requestUser.equals("@"))
        	sb.append(user + "@" + this.serverAddress);
        else
        	sb.append(this.requestUser);
        sb.append(" SIP/2.0");
        sb.append("\r\n");
        sb.append("Via: SIP/2.0/UDP ");
        sb.append(this.localHost + ":" + this.localPort);
        sb.append(";");
        sb.append("branch=");
        sb.append(branch);
        sb.append(";rport");
        sb.append("\r\n");
        // The Route header adds ftag, set to this side's From tag, after lr=on.
        sb.append("Route: <sip:"+serverAddress+";lr=on;ftag="+fromTag+">");
        sb.append("\r\n");
        sb.append("From: <sip:");
        sb.append(this.account.getUserName());
        sb.append("@");
        sb.append(this.serverAddress);
        sb.append(">;");
        sb.append("tag=");
        sb.append(fromTag);
        sb.append("\r\n");
        sb.append("To: <sip:");
        sb.append(user);
        sb.append("@");
        sb.append(this.serverAddress);
        sb.append(">");  
        if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
        sb.append("\r\n");
        // The CSeq number comes from the caller, but the method is always CANCEL.
        sb.append("CSeq: ");
        sb.append(cSeq);
        sb.append(" CANCEL");
        sb.append("\r\n");
        sb.append("Call-ID: ");
        sb.append(callId);
        sb.append("\r\n");
        sb.append("Max-Forwards: 70");
        sb.append("\r\n\r\n");
        
        return sb.toString();
    }
    
    /**
    *:param user: caller name
    *:type user:str   
    *:param branch: branch code
    *:type branch:str
    *:param fromTag: fromtag code
    *:type fromTag:str
    *:param toTag: totag code
    *:type toTag:str
    *:param cSeq: Cseq number
    *:type cSeq: int
    *:param callId: call id
    *:type callId:str
    */
    public String buildAck(String user, String branch, String fromTag, String toTag, int cSeq, 
    		String callId, String nonce, DigestAuth.AuthType authType, String realm, String qop, String opaque) {
        // The ACK request-URI follows the same fallback as buildCancel, to user@serverAddress when
        // requestUser is unset, empty or just @.
        StringBuilder sb = new StringBuilder();
        sb.append("ACK sip:");
        if(Utils.isNullOrEmpty(this.requestUser) || this.requestUser.equals("@")) {
        	sb.append(user + "@");
        	sb.append( "" + this.serverAddress);
        }else
        	sb.append(this.requestUser);
        sb.append(" SIP/2.0");
        sb.append("\r\n");
        sb.append("Via: SIP/2.0/UDP ");
        sb.append(this.localHost + ":" + this.localPort);
        sb.append(";");
        sb.append("branch=");
        sb.append(branch);
        sb.append(";rport");
        sb.append("\r\n");
        sb.append("Route: <sip:"+serverAddress+";lr=on;ftag="+fromTag+">");
        sb.append("\r\n");
        sb.append("From: <sip:");
        sb.append(this.account.getUserName());
        sb.append("@");
        sb.append(this.serverAddress);
        sb.append(">;");
        sb.append("tag=");
        sb.append(fromTag);
        sb.append("\r\n");
        // This Contact is built from the user parameter, not the account name used in From.
        sb.append("Contact: <sip:"+user+"@"+this.localHost+":"+this.localPort+">");
        sb.append("\r\n");
        sb.append("To: <sip:");
        sb.append(user);
        sb.append("@");
        sb.append(this.serverAddress);
        sb.append(">");
        if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
        sb.append("\r\n");
        sb.append("Call-ID: ");
        sb.append(callId);
        sb.append("\r\n");
        sb.append("CSeq: ");
        sb.append(cSeq);
        sb.append(" ACK");
        sb.append("\r\n");
        sb.append("Max-Forwards: 70");
        sb.append("\r\n");

        // A digest line is hashed with method ACK only when a nonce is supplied.
        if(!Utils.isNullOrEmpty(nonce)) {
            String uri = "sip:"+this.localHost+":"+this.localPort;                                  	
            sb.append(DigestAuth.buildDigestHeader(authType, "ACK", realm, this.account.getUserName(),
            		this.account.getPassword(), uri, nonce, qop, opaque));
            sb.append("\r\n");
        }
        sb.append("Content-Length: 0");
        sb.append("\r\n\r\n");
        
        return sb.toString();
    }
    
    /**
    *:param user: caller name
    *:type user:str   
    *:param method: CANCEL
    *:type method:str
    *:param branch: branch code
    *:type branch:str
    *:param fromTag: fromtag code
    *:type fromTag:str
    *:param toTag: totag code
    *:type toTag:str
    *:param cSeq: Cseq number
    *:type cSeq: int
    *:param callId: call id
    *:type callId:str
    */
    
    public String buildCancelOk(String user, String method, String branch,
    		String fromTag, String toTag, int cSeq, String callId){
    	// Builds a 200 OK from values the caller holds rather than from a received SipMessage. Via
    	// names this host, and the method parameter only fills the CSeq line.
    	StringBuilder sb = new StringBuilder();
        sb.append("SIP/2.0 200 OK\r\n");
        sb.append("Via: SIP/2.0/UDP " + this.localHost + ":" + this.localPort);
        // An empty or null branch gives a Via with only host:port, dropping the branch and rport
        // parameters as well.
        if(!Utils.isNullOrEmpty(branch)) {
	        sb.append(";");
	        sb.append("branch=");
	        sb.append(branch);
	        sb.append(";rport");
        }
        sb.append("\r\n");
        sb.append("From: <sip:");
        sb.append(this.account.getUserName());
        sb.append("@");
        sb.append(this.serverAddress);
        sb.append(">;");
        sb.append("tag=");
        sb.append(fromTag);
        sb.append("\r\n");
        sb.append("To: <sip:");
        sb.append(user);
        sb.append("@");
        sb.append(this.serverAddress);
        sb.append(">");
        if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
        sb.append("\r\n");
        sb.append("Call-ID: ");
        sb.append(callId);
        sb.append("\r\n");
        sb.append("CSeq: ");
        sb.append(cSeq);
        // For example, cSeq 5 and method CANCEL give CSeq: 5 CANCEL.
        sb.append(" "+method);
        sb.append("\r\n");
        sb.append("Content-Length: 0");
        sb.append("\r\n\r\n");
        
        return sb.toString();
    }
    
    /**
    *:param user: caller name
    *:type user:str    
    *:param branch: branch code
    *:type branch:str
    *:param fromTag: fromtag code
    *:type fromTag:str
    *:param toTag: totag code
    *:type toTag:str
    *:param cSeq: Cseq number
    *:type cSeq: int
    *:param callId: call id
    *:type callId:str
    */
    public String buildInvite(String host, String user, String port, String branch, String fromTag, String toTag, int cSeq, 
    		String callId, String nonce, DigestAuth.AuthType authType, String realm, String qop, String opaque) {
        StringBuilder sb = new StringBuilder();
        // The INVITE request-URI is always user@serverAddress, regardless of setAuthCredentials.
        sb.append("INVITE sip:"+user+"@");
        sb.append(this.serverAddress);          
        sb.append(" SIP/2.0");
        sb.append("\r\n");
        // The callee goes in To, and the INVITE branch of buildRequestHeaders adds Expires: 40 and
        // Allow and omits the Contact expires.
        sb.append(buildRequestHeaders(serverAddress, user, "INVITE", 3600,
        		branch, fromTag, toTag, cSeq, callId));
        
        if(!Utils.isNullOrEmpty(nonce)) {
            String uri = "sip:"+this.localHost+":"+this.localPort;                                
            sb.append(DigestAuth.buildDigestHeader(authType, "INVITE", realm, this.account.getUserName(),
            		this.account.getPassword(), uri, nonce, qop, opaque));
            sb.append("\r\n");
        }
        
        sb.append("Content-Type: application/sdp\r\n");
        sb.append("Content-Length: ");
        String sdp = buildSdp(host, port);
        // The +4 counts the CRLF CRLF appended after the SDP, so a 300-character SDP gives
        // Content-Length 304.
        sb.append(sdp.length() + 4);
        sb.append("\r\n\r\n");
        sb.append(sdp);
        sb.append("\r\n\r\n");
        
        return sb.toString();
    } 
    
    /**
     * Sets the user and domain used in the request URI of CANCEL, ACK and BYE.
     */
    public void setAuthCredentials(String authUser, String authDomain) { 
    	// The two values below are stored for buildBye, which reads authDomain, and combined into
    	// requestUser for CANCEL and ACK.
    	this.authUser = authUser;
    	this.authDomain = authDomain;
    	if(this.authUser.isEmpty())
    		this.requestUser = this.authDomain;
    	else
    		this.requestUser = this.authUser + "@" + this.authDomain;
    }
    
    /**
    *:param reqSipPacket: SipMessage packet received from sip server
    *:type reqSipPacket: SipMessage
    *:param toTag: tag for the To header
    *:type toTag: str
    *:return: the 603 Decline response
    *
    */
    public String buildDecline(SipMessage reqSipPacket, String toTag) {     
    	// Builds a 603 final reply with the same copied headers as the 180, including the
    	// request's Contact and the optional To tag.
    	StringBuilder sb = new StringBuilder();
    	sb.append("SIP/2.0 603 Decline");
    	sb.append("\r\n");
    	sb.append("Via: " + reqSipPacket.getHeader("Via"));
    	sb.append("\r\n");
    	sb.append("From: " +reqSipPacket.getHeader("From"));
    	sb.append("\r\n");
    	sb.append("To: " +reqSipPacket.getHeader("To"));
    	if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
    	sb.append("\r\n");
    	sb.append("Call-ID: " +reqSipPacket.getHeader("Call-ID"));
    	sb.append("\r\n");
    	sb.append("CSeq: " +reqSipPacket.getHeader("CSeq"));
    	sb.append("\r\n");
    	sb.append("Contact: " +reqSipPacket.getHeader("contact"));
    	sb.append("\r\n");
    	sb.append("Content-Length: 0");
    	sb.append("\r\n");
    	sb.append("\r\n");
    	
    	return sb.toString();
    }
    
    /**
    *:param user: caller name
    *:type user:str    
    *:param branch: branch code
    *:type branch:str
    *:param fromTag: fromtag code
    *:type fromTag:str
    *:param cSeq: Cseq number
    *:type cSeq: int
    *:param callId: call id
    *:type callId:str
    */
    public String buildBye(String user, String branch, String fromTag, String toTag, int cSeq, 
    		String callId, String nonce, DigestAuth.AuthType authType, String realm, String qop, String opaque) {
        StringBuilder sb = new StringBuilder();
        sb.append("BYE sip:");
        // The BYE request-URI uses authDomain once setAuthCredentials has set it, and otherwise
        // the server address. requestUser is not consulted here.
        if(this.authDomain == null || this.authDomain.isEmpty()) {
        	sb.append(user + "@" + this.serverAddress);
        	sb.append(" SIP/2.0");
        }else {
        	sb.append(user+"@"+this.authDomain);
	        sb.append(" SIP/2.0");
        }
        sb.append("\r\n");
        // To still names the user at serverAddress even when the request-URI uses authDomain, and
        // Contact gets ;expires=3600 because BYE is not INVITE.
        sb.append(buildRequestHeaders(serverAddress, user, "BYE", 3600,
        		branch, fromTag, toTag, cSeq, callId));
        
        if(!Utils.isNullOrEmpty(nonce)) {
            String uri = "sip:"+this.localHost+":"+this.localPort;                                  	
            sb.append(DigestAuth.buildDigestHeader(authType, "BYE", realm, this.account.getUserName(),
            		this.account.getPassword(), uri, nonce, qop, opaque));
            sb.append("\r\n");
        }
        
        // The Route with ftag comes after any digest line, just before Content-Length.
        sb.append("Route: <sip:"+serverAddress+";lr=on;ftag="+fromTag+">");
        sb.append("\r\n");
        sb.append("Content-Length: 0");
        sb.append("\r\n\r\n");
        
        return sb.toString();
    }
    
    /**
    *:param reqSipPacket: SipMessage packet received from sip server
    *:type reqSipPacket: SipMessage
    *:return: the 200 OK response
    *
    */
    public String buildOkResponse(SipMessage reqSipPacket, String toTag) {   	
    	// Builds a bodiless 200 OK that echoes the request's headers with an optional To tag and
    	// no Contact.
    	StringBuilder sb = new StringBuilder();
    	sb.append("SIP/2.0 200 OK");
    	sb.append("\r\n");
    	sb.append("Via: " + reqSipPacket.getHeader("Via"));
    	sb.append("\r\n");
    	sb.append("From: " +reqSipPacket.getHeader("From"));
    	sb.append("\r\n");
    	sb.append("To: " +reqSipPacket.getHeader("To"));
    	if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
    	sb.append("\r\n");
    	sb.append("Call-ID: " +reqSipPacket.getHeader("Call-ID"));
    	sb.append("\r\n");
    	sb.append("CSeq: " +reqSipPacket.getHeader("CSeq"));
    	sb.append("\r\n");
    	sb.append("Content-Length: 0");
    	sb.append("\r\n");
    	sb.append("\r\n");
    	
    	return sb.toString();
    }
    
    /**
    *:param user: caller name
    *:type user:str   
    *:param branch: branch code
    *:type branch:str
    *:param fromTag: fromtag code
    *:type fromTag:str
    *:param toTag: totag code
    *:type toTag:str
    *:param cSeq: Cseq number
    *:type cSeq: int
    *:param callId: call id
    *:type callId:str
    */
    public String buildUnregister(String user, String branch, String fromTag, String toTag, int cSeq,
    		String callId, String nonce, DigestAuth.AuthType authType, String realm, String qop, String opaque) {
        StringBuilder sb = new StringBuilder();
        sb.append("REGISTER sip:");
        sb.append(this.serverAddress);
        sb.append(" SIP/2.0");
        sb.append("\r\n");
        sb.append("Route: ");
        sb.append("<sip:" + serverAddress + ";lr" + ">");
        sb.append("\r\n");
        sb.append(buildRequestHeaders(serverAddress, user, "REGISTER", 0, branch, fromTag, toTag, cSeq, callId));
        
        if(!Utils.isNullOrEmpty(nonce)) {
            String uri = "sip:" + this.localHost + ":" + this.localPort;                                 	
            sb.append(DigestAuth.buildDigestHeader(authType, "REGISTER", realm, this.account.getUserName(),
            		this.account.getPassword(), uri, nonce, qop, opaque));
            sb.append("\r\n");
        }

        sb.append("Content-Length: 0");
        sb.append("\r\n\r\n");
        
        return sb.toString();
    }
    
    /**
    *:param reqSipPacket: SipMessage packet received from sip server
    *:type reqSipPacket: SipMessage
    *:return: the 200 OK response
    *
    */  
    
    public String buildOkEmptyResponse(SipMessage reqSipPacket, String toTag){   	
    	// Produces exactly the same text as buildOkResponse for the same arguments.
    	StringBuilder sb = new StringBuilder();
    	sb.append("SIP/2.0 200 OK");
    	sb.append("\r\n");
    	sb.append("Via: " + reqSipPacket.getHeader("Via"));
    	sb.append("\r\n");
    	sb.append("From: " +reqSipPacket.getHeader("From"));
    	sb.append("\r\n");
    	sb.append("To: " +reqSipPacket.getHeader("To"));
    	if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
    	sb.append("\r\n");
    	sb.append("Call-ID: " +reqSipPacket.getHeader("Call-ID"));
    	sb.append("\r\n");
    	sb.append("CSeq: " +reqSipPacket.getHeader("CSeq"));
    	sb.append("\r\n");
    	sb.append("Content-Length: 0");
    	sb.append("\r\n");
    	sb.append("\r\n");
    	
    	return sb.toString();
    }
    
    /**
     * Builds a 486 reply with the same copied headers and optional To tag as the bodiless 200 OK.
     */
    public String buildBusyHereResponse(SipMessage reqSipPacket, String toTag){   	
    	StringBuilder sb = new StringBuilder();
    	sb.append("SIP/2.0 486 Busy Here");
    	sb.append("\r\n");
    	sb.append("Via: " + reqSipPacket.getHeader("Via"));
    	sb.append("\r\n");
    	sb.append("From: " +reqSipPacket.getHeader("From"));
    	sb.append("\r\n");
    	sb.append("To: " +reqSipPacket.getHeader("To"));
    	if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
    	sb.append("\r\n");
    	sb.append("Call-ID: " +reqSipPacket.getHeader("Call-ID"));
    	sb.append("\r\n");
    	sb.append("CSeq: " +reqSipPacket.getHeader("CSeq"));
    	sb.append("\r\n");
    	sb.append("Content-Length: 0");
    	sb.append("\r\n");
    	sb.append("\r\n");
    	
    	return sb.toString();
    }
    
    /**
     * Builds a 480 reply laid out like the 486 and 200 OK replies, with only the status line
     * differing.
     */
    public String buildUnavailableResponse(SipMessage reqSipPacket, String toTag){   	
    	StringBuilder sb = new StringBuilder();
    	sb.append("SIP/2.0 480 Temporarily Unavailable");
    	sb.append("\r\n");
    	sb.append("Via: " + reqSipPacket.getHeader("Via"));
    	sb.append("\r\n");
    	sb.append("From: " +reqSipPacket.getHeader("From"));
    	sb.append("\r\n");
    	sb.append("To: " +reqSipPacket.getHeader("To"));
    	if(!Utils.isNullOrEmpty(toTag))
            sb.append(";tag=" + toTag);
    	sb.append("\r\n");
    	sb.append("Call-ID: " +reqSipPacket.getHeader("Call-ID"));
    	sb.append("\r\n");
    	sb.append("CSeq: " +reqSipPacket.getHeader("CSeq"));
    	sb.append("\r\n");
    	sb.append("Content-Length: 0");
    	sb.append("\r\n");
    	sb.append("\r\n");
    	
    	return sb.toString();
    }
}
