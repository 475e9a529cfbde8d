/*
 * Receives SIP requests for the local user agent and turns them into app actions. A MESSAGE
 * request is broadcast once per dialog key. A first INVITE picks the codec, prepares RTP and
 * creates the call dialog, and later requests go to that dialog. callDialog and incomingRequest
 * are set while an INVITE is handled, and handleCallAction and acceptCall depend on them. Listener
 * callbacks from the dialog end the call.
 */
package com.welrarel.sip;

import android.content.Intent;

import com.welrarel.audio.AudioCodec;
import com.welrarel.audio2.BroadcastActions;
import com.welrarel.audio2.SipMessage;
import com.welrarel.sip.SipSession2.CallState;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SipRequestHandler implements SipEventListener {
	/**
	 * Dialog of the current incoming call; null means no call, which is what isInCall,
	 * handleCallAction and acceptCall test.
	 */
	private SipSession callDialog;
	private SipSession2 service;
	/**
	 * seenMessages gives fast duplicate lookup while messageKeys keeps arrival order for eviction,
	 * so both must be changed together.
	 */
	private Hashtable<String,String> seenMessages;
	private List<String> messageKeys;
	/**
	 * The INVITE that created callDialog, kept so a later answer or decline is built against it.
	 */
	private SipMessage incomingRequest;
	
	public SipRequestHandler(SipSession2 service) {
		this.service = service;
		this.seenMessages = new Hashtable<String, String>();
		this.messageKeys = new ArrayList<String>();
		this.incomingRequest = null;
	}
	
	/**
	 * Does nothing without a dialog, so callbacks after the first have no effect. Clear failures
	 * are ignored so the state still goes to CALL_END with the code, then REGISTERED, before the
	 * call session closes.
	 */
	public void onCallTerminated(int errorCode){
		if (this.callDialog!=null){
			if (callDialog!=null){
				try{
					this.callDialog.clearTransaction();
				}catch (Exception e){
					
				}
				this.callDialog = null;
			}
			this.onResponse(CallState.STATE_CALL_END, errorCode);
			this.onResponse(CallState.STATE_REGISTERED, 0);
			this.service.getCallSession().close();
		}
	}
	
	
	/**
	 * Duplicate key for MESSAGE requests: Call-ID, from-tag and to-tag joined with no separator, a
	 * null part appearing as the text null.
	 */
	private class DialogKey{
		private String callId;
		private String fromTag;
		private String toTag;
		
		public DialogKey (String callId, String fromTag, String toTag){
			this.callId = callId;
			this.fromTag = fromTag;
			this.toTag = toTag;
		}

		@Override
		public String toString(){
			return this.callId + this.fromTag + this.toTag;
		}
	
	}
	

	
	/**
	 * Handles an incoming request from the SIP server
	 * @param request A SIP Message request from the server
	 * @throws Exception if a request is sent in an invalid state, or the
	 * device fails to respond with a valid response.
	 */
	public void handleRequest(SipMessage request) throws Exception {
		if (request.getHeader("sip-msg").equalsIgnoreCase("MESSAGE")){
			String callId = request.getHeader("Call-ID");
			String toUser = request.getHeader("to-user");
			String fromUser = request.getHeader("from-user");
			String fromTag = request.getHeader("from-tag");
			String toTag = request.getHeader("to-tag");
			String key = new DialogKey(callId,fromTag, toTag).toString();
			// Only the first copy of a MESSAGE with a given key is broadcast; repeats with the
			// same Call-ID and tags are dropped.
			if (this.seenMessages.get(key)==null){
				this.seenMessages.put(key,"received");
				this.messageKeys.add(key);
				Intent intent = new Intent(BroadcastActions.messageReceived);
				intent.putExtra(BroadcastActions.messageSender, fromUser);
				intent.putExtra(BroadcastActions.messageReceiver, toUser);
				intent.putExtra(BroadcastActions.messageBody, request.getHeader("msg_body"));
				if (this.service!=null) this.service.getContext().sendBroadcast(intent);
				// drop the five oldest keys once sixteen are remembered
				if (this.messageKeys.size() >= 16){
					// Five removals from the front: at sixteen keys 11 remain, so the next trim
					// comes after five more new messages.
					for (int i = 4; i >= 0; i--){
						this.seenMessages.remove(this.messageKeys.get(0));
						this.messageKeys.remove(0);
					}
				}
			}
			if (this.service!=null);
		}
		
		
		// A MESSAGE is not returned above and also reaches this point. During an active session,
		// an INVITE that does not match callDialog is answered busy, and a matching one is neither
		// rejected nor passed on.
		if (this.service.hasActiveSession() && request.isRequest() && request.getHeader("sip-msg").equals("INVITE")){
			if (this.callDialog==null || !this.callDialog.matchesDialog(request)){
				String busyResponse = this.service.getCallSession().getMessageBuilder().buildBusyHereResponse(request,null);
				this.service.sendText(busyResponse,1);
			}
		}else{
		
			if ((this.callDialog == null) && request.isRequest() && (request.getHeader("sip-msg").equals("INVITE"))){
				
				this.incomingRequest = request;
				String callId = request.getHeader("Call-ID");
				String toUser = request.getHeader("to-user");
				String fromTag = request.getHeader("from-tag");
				String toTag = request.getHeader("to-tag");
				// A non-numeric cseq-number throws NumberFormatException out of this method, after
				// only incomingRequest has changed.
				int cSeq = Integer.parseInt(request.getHeader("cseq-number"));
				String contentType = request.getHeader("rtp-payload-type");
				// An unlisted payload type gets an unsupported-media response, and the method
				// returns before RTP is opened or a dialog exists, so callDialog stays null.
				if (contentType.equals(Integer.toString(97))){
					AudioCodec.setCodecType(97);
				}else if (contentType.equals(Integer.toString(18))){
					AudioCodec.setCodecType(18);
				}else if (contentType.equals(Integer.toString(3))){
					AudioCodec.setCodecType(3);
				}else if (contentType.equals(Integer.toString(0))){
					AudioCodec.setCodecType(0);
				}else{
	            	String resp = this.service.getCallSession().getMessageBuilder().buildUnsupportedMediaResponse(request);
	            	this.service.sendText(resp, 1);
					return;
				}
				this.service.getCallSession().openRtpQuick();
				this.service.getCallSession().setRemote(request.getHeader("rtp-send-ip"), Integer.parseInt(request.getHeader("rtp-send-port")));
				this.service.sendRtpAddress();
				this.startIncomingCall(toUser, callId, fromTag, toTag, cSeq);
				this.onResponse(CallState.STATE_INCOMING, 0);	
				this.service.onIncomingCall(request.getHeader("from-user"));
			}
		
			// callDialog was just set for a new INVITE, so that same INVITE is handed to the
			// dialog here too, as is every later request during the call.
			if ((this.callDialog!=null))this.callDialog.handleNewRequest(request);
		}
	}
	
	@Override
	public void onResponse(CallState state, int code){
		this.service.setState(state, code);
	}
	
	@Override
	public void onError(String method, int errorCode) {
		this.onCallTerminated(errorCode);
	}


	@Override
	public void onStatus(String method, int dialogState, int statusCode) {
		this.onCallTerminated(statusCode);
	}

	
	/**
	 * Starts an incoming call from the SIP server
	 * @param to the destination number of the call
	 * @param callId the call ID of the call
	 * @param fromTag the caller's tag
	 * @param toTag the to-tag of the request
	 * @param cSeq cSeq of the request
	 */
	public void startIncomingCall(String to,String callId, String fromTag, String toTag, int cSeq){
		this.callDialog = new SipSession(this.service, "INVITE", this, to, cSeq, callId, fromTag, toTag);
	}

	public boolean isInCall(){
		return (this.callDialog != null);
	}
	
	/**
	 * Perform the current call button action (originate,terminate,cancel call)
	 * @throws Exception if a SIP Transaction cannot be terminated
	 */
	public void handleCallAction() throws Exception{
		if (this.callDialog == null){
			throw new Exception("No call in progress");
		}
		if (this.service.getState() == CallState.STATE_CONNECTED){
			this.callDialog.hangUp();
		}else if ((this.service.getState() == CallState.STATE_INCOMING) ||
				  (this.service.getState() == CallState.STATE_RINGING)){
			this.callDialog.decline(this.incomingRequest);
		}
	}
	
	/**
	 * Without a dialog the state resets to REGISTERED; otherwise the stored INVITE is answered
	 * with the call session's RTP port.
	 */
	public void acceptCall(){
		if (this.callDialog == null){
			this.onResponse(CallState.STATE_REGISTERED, 0);
		}else{
			this.callDialog.answer(this.incomingRequest,this.service.getCallSession().getRtpPort());
			this.onResponse(CallState.STATE_CONNECTED, 0);
		}
	}
}
