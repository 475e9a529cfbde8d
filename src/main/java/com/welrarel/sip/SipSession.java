/*
 * Drives one SIP dialog or registration over the endpoint's text channel: REGISTER, UNREGISTER,
 * outgoing INVITE with ACK, BYE and CANCEL, and answering or declining incoming INVITEs. Each
 * outgoing request opens a SipTransaction through beginTransaction, which raises cseq, and a
 * java.util.Timer task then resends the built message every retry interval until a response
 * callback or the attempt limit stops it. Responses come back through handleIncoming, which checks
 * the dialog key before passing them to the transaction, which in turn calls onTrying,
 * onProvisional or onResponse here. The timer, attempts counter, transaction and digest fields
 * (nonce, realm, opaque, algorithm) are shared by all tasks, so stopTimer must run before a new
 * timer is created and clearTransaction before a new transaction starts.
 */
package com.welrarel.sip;

import android.widget.Toast;

import com.welrarel.audio2.AppUtil;
import com.welrarel.audio2.Logger;
import com.welrarel.audio2.SipMessage;
import com.welrarel.audio2.Utils;
import com.welrarel.sip.SipSession2.CallState;

import java.util.Timer;
import java.util.TimerTask;

public class SipSession implements ResponseListener
{
	/**
	 * Each retry task sends while attempts is below its limit and stops once attempts goes past
	 * it, so a limit of 4 gives four sends and a give-up report on the fifth tick.
	 */
	private final int maxRegisterAttempts = 4;
	private final int maxInviteAttempts = 4;
	/**
	 * Period of the INVITE, REGISTER, OK and ACK resend timers, and the first delay of the BYE
	 * timer.
	 */
	private final int retryIntervalMs = 2000;
	/**
	 * Period of the ringing resend timer only.
	 */
	private final int responseTimeoutMs = 10000;
	private final int shortTimeoutMs = 5000;
	private SipSession2 endpoint;
	private CallSession mediaSession;
	private String callId, fromTag, method;
	private int cseq, transactionCount, expires;
	private Timer timer;
	private String toTag;
	private SipEventListener listener;
	private int attempts;
	private SipTransaction transaction;
	private String nonce, realm, opaque, algorithm;
	/**
	 * Passed to every request builder together with nonce, realm, opaque and algorithm so that the
	 * builder can add digest credentials after a challenge.
	 */
	private DigestAuth.AuthType authInfo;
	private String username;
	/**
	 * Sent alongside INVITE retries by InviteTask when non-empty.
	 */
	private String keepAliveMessage;
	
	public SipSession(SipSession2 endpoint, String method, SipEventListener listener, String username, int cseq)
	{
		this.endpoint = endpoint;
		this.mediaSession = this.endpoint.getCallSession();
		callId = AppUtil.newCallId(mediaSession.getLocalHost());
		fromTag = "4870e5ba-a991-4a92-897d-02754c8ae93e";
		this.cseq = cseq;
		this.method = method;
		this.listener = listener;
		transactionCount = 0;
		toTag = null;
		nonce = null;
		realm = null;
		opaque = null;
		algorithm = null;
		expires = 3600;
		authInfo = null;
		this.username = username;
	}
	
	public SipSession(SipSession2 endpoint, String method, SipEventListener listener, String username, int cseq, String callId, String fromTag, String toTag)
	{
		this.endpoint = endpoint;
		this.mediaSession = this.endpoint.getCallSession();
		this.callId = callId;
		this.fromTag = fromTag;
		this.cseq = cseq;
		this.method = method;
		this.listener = listener;
		transactionCount = 0;
		// A missing or empty tag is replaced with a new one, so this session always has a to-tag.
		if (Utils.isNullOrEmpty(toTag)) this.toTag = AppUtil.newTag();
		else
			this.toTag = toTag;
		
		nonce = null;
		realm = null;
		opaque = null;
		algorithm = null;
		expires = 3600;
		authInfo = null;
		this.username = username;
	}
	
	public int getExpires()
	{
		return expires;
	}
	
	/**
	 * Incoming keys put the to-tag before the from-tag, and outgoing keys put it after. With call
	 * id "a", to-tag "t" and from-tag "f", that gives "a:t:f" versus "a:f:t". An empty tag still
	 * leaves both separators, as in "a::f".
	 */
	public String buildDialogKey(boolean incoming, boolean withToTag)
	{
		if (incoming)
			return callId + ":" + (withToTag ? toTag : "") + ":" + fromTag;
		else
			return callId + ":" + fromTag + ":" + (withToTag ? toTag : "");
	}
	
	@Override
	public void onProvisional(int code)
	{
		// Any provisional reply means the peer is alive, so request retransmission stops; only 180
		// is reported to the listener, as ringing.
		stopTimer();
		if (code == 180)
		{
			listener.onResponse(CallState.STATE_RINGING, 0);
		}
	}
	
	@Override
	public void onResponse(int code, String responseMethod)
	{
		stopTimer();
		clearTransaction();
		// stop timer and clear transaction on last response
		if (code == 401 || code == 407)
		{
			toTag = null;
			if (code == 403)
			{
				nonce = null;
				realm = null;
				opaque = null;
				algorithm = null;
			}
			if (responseMethod.equals("REGISTER"))
			{
				try
				{
					startRegister(0);
				} catch (Exception e)
				{
					
				}
			} else if (responseMethod.equals("INVITE"))
			{
				try
				{
					startInvite();
				} catch (Exception e)
				{
					
				}
			} else if (responseMethod.equals("BYE"))
			{
				try
				{
					bye();
				} catch (Exception e)
				{
					
				}
			}
		} else if (code == 202 && responseMethod.equals("INVITE"))
		{
			// A 202 to an INVITE only stops retransmission, and the transaction is already cleared
			// above.
			stopTimer();
		} else if (code == 200)
		{
			if (responseMethod.equals("REGISTER"))
			{
				// A successful registration resets the transaction count and drops the challenge
				// data, so the next REGISTER starts without credentials.
				transactionCount = 0;
				// Registered is reported only when no call is being set up, ringing, connected or
				// incoming, so a refresh during a call does not change the call state shown by the
				// listener.
				if (endpoint.getState() != CallState.STATE_INVITING && endpoint.getState() != CallState.STATE_RINGING && endpoint.getState() != CallState.STATE_CONNECTED && endpoint.getState() != CallState.STATE_INCOMING)
					listener.onResponse(CallState.STATE_REGISTERED, 0);
				nonce = null;
				realm = null;
				opaque = null;
				algorithm = null;
				toTag = null;
			}
			// For an INVITE session, a 200 to BYE or CANCEL first returns the listener to
			// registered and then reports the session as ended through onError with code 1 below.
			if (this.method.equals("INVITE") && (responseMethod.equals("BYE") || responseMethod.equals("CANCEL")))
			{
				listener.onResponse(CallState.STATE_REGISTERED, 0);
			}
			if ((this.method.equals("REGISTER") && responseMethod.equals("UNREGISTER")) || (this.method.equals("INVITE") && (responseMethod.equals("BYE") || responseMethod.equals("CANCEL"))))
			{
				listener.onError(this.method, 1);
			} else if (this.method.equals("INVITE") && responseMethod.equals("INVITE"))
			{
				// A 200 to the INVITE is acknowledged, the call is reported connected and RTP
				// starts; sendAck works here only because clearTransaction has already run above,
				// otherwise beginTransaction would throw.
				nonce = null;
				try
				{
					sendAck();
				} catch (Exception e1)
				{
					
				}
				listener.onResponse(CallState.STATE_CONNECTED, 0);
				mediaSession.startRtp(false);
				
			}
		} else if (code >= 400 && code < 500)
		{
			// A 403 or 404 to REGISTER is reported as forbidden with status 403 whatever the
			// actual code; other methods pass the real code through.
			if (code == 403 || code == 404 || code == 407 || code == 401)
			{
				if (responseMethod.equals("REGISTER"))
				{
					listener.onResponse(CallState.STATE_FORBIDDEN, 0);
					listener.onStatus(this.method, 0, 403);
				} else
				{
					listener.onStatus(this.method, 0, code);
				}
			} else
			{
				listener.onStatus(this.method, 0, code);
			}
		} else if (code >= 500 && code < 600)
		{
			listener.onStatus(this.method, 0, code);
		} else if (code >= 600 && code < 700)
		{
			// Only a 603 to REGISTER also sets the forbidden state; every 6xx is passed on as a
			// status.
			if (code == 603 && responseMethod.equals("REGISTER"))
			{
				listener.onResponse(CallState.STATE_FORBIDDEN, 0);
			}
			listener.onStatus(this.method, 0, code);
		}
	}
	
	public void startRegister(long delay_ms) throws Exception
	{
		// The transaction is opened before the timer is touched, so a request still in progress
		// makes this throw and leaves any running timer alone.
		beginTransaction("REGISTER");
		
		stopTimer();
		attempts = 0;
		timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
		// The first REGISTER goes out after delay_ms and then every retry interval until a
		// response stops the timer.
		timer.schedule(new RegisterTask(), delay_ms, retryIntervalMs);
		transactionCount++;
	}
	
	public void decline(SipMessage request) throws Exception
	{
		if (!method.equals("INVITE"))
		{
			throw new Exception("No call in progress");
		}
		
		stopTimer();
		
		// Media is closed before the decline is sent; a send failure is only printed and the
		// listener is still told the session ended.
		mediaSession.close();
		
		try
		{
			endpoint.sendText(mediaSession.getMessageBuilder().buildDecline(request, toTag), 1);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		listener.onError(method, 1);
	}
	
	public void answer(SipMessage request, int rtpPort)
	{
		// An RTP port of -1 means media could not be set up, so the call is refused with an
		// unavailable response, ended with onError code 0, and a short toast is shown.
		if (rtpPort == -1)
		{
			try
			{
				endpoint.sendText(mediaSession.getMessageBuilder().buildUnavailableResponse(request, toTag), 1);
			} catch (Exception e)
			{
			}
			stopTimer();
			listener.onError(method, 0);
			Toast.makeText(endpoint.getContext(), "Failed to initialized media", Toast.LENGTH_SHORT).show();
		} else
		{
			// RTP starts before the answer goes out, and the 200 OK with SDP is resent every retry
			// interval until an ACK stops the timer in handleNewRequest.
			mediaSession.startRtp(true);
			
			stopTimer();
			attempts = 0;
			timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
			timer.schedule(new OkRetryTask(request, rtpPort), 0, retryIntervalMs);
		}
	}
	
	public void setAuthInfo(DigestAuth.AuthType authInfo)
	{
		this.authInfo = authInfo;
	}
	
	public void beginTransaction(String method) throws Exception
	{
		// Only one transaction can be open at a time; BYE is the single exception, replacing the
		// open one so a call can be ended while another request is still pending.
		if (transaction != null)
		{
			if (method.equals("BYE"))
			{
				stopTimer();
				clearTransaction();
				cseq++;
				transaction = new SipTransaction(endpoint, method, this, this);
			} else
			{
				Logger.log("Already a transaction in progress");
				throw new Exception("Already a transaction in progress - " + transaction.getMethod());
			}
		} else
		{
			// Each new transaction takes the next cseq, so after a 401 the retried request carries
			// a higher number than the first.
			cseq++;
			transaction = new SipTransaction(endpoint, method, this, this);
		}
	}
	
	/**
	 * Uses the opposite order from buildDialogKey: for a request, as in matchesDialog, it yields
	 * callId:fromTag:toTag.
	 */
	public String buildDialogKeyAlt(boolean incoming, boolean withToTag)
	{
		if (!incoming)
			return callId + ":" + (withToTag ? toTag : "") + ":" + fromTag;
		else
			return callId + ":" + fromTag + ":" + (withToTag ? toTag : "");
	}
	
	public void unregister() throws Exception
	{
		beginTransaction("UNREGISTER");
		stopTimer();
		// UNREGISTER is sent once with no retry timer, and the session is reported ended right
		// away.
		endpoint.sendText(mediaSession.getMessageBuilder().buildUnregister(username, transaction.getBranch(), fromTag, toTag, cseq, callId, nonce, authInfo, realm, opaque, algorithm), 1);
		listener.onError(method, 1);
	}
	
	public void setExpires(int expires)
	{
		this.expires = expires;
	}
	
	public void handleByeRequest(SipMessage request)
	{
		stopTimer();
		String branch = request.getHeader("branch");
		// The reply uses the request's own cseq; if that header is missing or not a number, the
		// session's current cseq is kept.
		int cseq = this.cseq;
		try
		{
			cseq = Integer.parseInt(request.getHeader("cseq-number"));
		} catch (Exception e)
		{
			
		}
		String fromTag = request.getHeader("from-tag");
		String toTag = request.getHeader("to-tag");
		// The tags are taken from the request rather than the session, so the 200 reply echoes
		// exactly what the peer sent.
		endpoint.sendText(mediaSession.getMessageBuilder().buildCancelOk(username, request.getHeader("sip-msg"), branch, fromTag, toTag, cseq, callId), 1);
		listener.onError(method, 1);
	}
	
	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}
	
	public void stopTimer()
	{
		// Can be called repeatedly; with no timer it only sets the field to null, and a cancelled
		// Timer cannot be reused, which is why each start method builds a new one.
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		timer = null;
	}
	
	public void handleCancelRequest(SipMessage request)
	{
		stopTimer();
		String branch = request.getHeader("branch");
		int cseq = this.cseq;
		try
		{
			// Same fallback as in handleByeRequest: a missing or non-numeric cseq header leaves
			// the session's own value.
			cseq = Integer.parseInt(request.getHeader("cseq-number"));
		} catch (Exception e)
		{
			
		}
		String fromTag = request.getHeader("from-tag");
		String toTag = request.getHeader("to-tag");
		endpoint.sendText(mediaSession.getMessageBuilder().buildCancelOk(username, request.getHeader("sip-msg"), branch, fromTag, toTag, cseq, callId), 1);
		listener.onError(method, 1);
	}
	
	public void setRealm(String realm)
	{
		this.realm = realm;
	}
	
	public void startInvite()
	{
		// The RTP socket is opened off the caller's thread. If no RTP port results, or another
		// transaction is still open, no INVITE is sent and the listener is told that the call failed;
		// without an RTP port the registration expiry is also set to 400.
		new Thread()
		{
			@Override
			public void run()
			{
				mediaSession.openRtp();
				if (mediaSession.getRtpPort() == -1)
				{
					try
					{
						throw new Exception("Media initialization failed");
					} catch (Exception e)
					{
						endpoint.getRegClient().setExpires(400);
						listener.onError(method, 0);
					}
				} else
				{
					try
					{
						beginTransaction("INVITE");
					} catch (Exception e)
					{
						e.printStackTrace();
						listener.onError(method, 0);
						return;
					}
					stopTimer();
					attempts = 0;
					transactionCount++;
					timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
					// The first INVITE goes out immediately; InviteTask then repeats it every
					// retry interval.
					timer.schedule(new InviteTask(), 0, retryIntervalMs);
				}
			}
		}.start();
	}
	
	public void startRinging(SipMessage request)
	{
		stopTimer();
		attempts = 0;
		timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
		// The ringing response is resent every responseTimeoutMs, not the shorter retry interval.
		timer.schedule(new RingingTask(request), 0, responseTimeoutMs);
	}
	
	public void setOpaque(String opaque)
	{
		this.opaque = opaque;
	}
	
	public void bye() throws Exception
	{
		if (!method.equals("INVITE"))
		{
			throw new Exception("No call in progress");
		}
		// The first BYE is sent directly, so ByeTask starts only after one retry interval and
		// sends it again each period after that.
		beginTransaction("BYE");
		endpoint.sendText(mediaSession.getMessageBuilder().buildBye(username, transaction.getBranch(), fromTag, toTag, cseq, callId, nonce, authInfo, realm, opaque, algorithm), 1);
		timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
		timer.schedule(new ByeTask(), retryIntervalMs, retryIntervalMs);
	}
	
	public void handleIncoming(SipMessage response) throws Exception
	{
		// An INVITE message gives the builder the peer's contact user and address for later
		// requests.
		if (response.getHeader("cseq-method").equals("INVITE"))
		{
			mediaSession.getMessageBuilder().setAuthCredentials(response.getHeader("Contact-user"), response.getHeader("Contact-ip"));
		}
		
		String currentTag = null;
		if (response.isResponse() && response.getHeader("cseq-method").equals(method))
		{
			// A response to this session's own method supplies the remote-assigned
			// tag. The tag is then stored for the rest of the dialog.
			currentTag = toTag = response.getHeader("to-tag");
		}
		//Retrieve the tag associated with the current session if any
		else if (!Utils.isNullOrEmpty(toTag) && !Utils.isNullOrEmpty(response.getHeader("to-tag")))
		{
			// A request arriving after the dialog is set up reuses the stored tag when both it and
			// the message carry one.
			currentTag = toTag;
		}
		
		// The incoming flag is the message's isRequest, so requests are matched with the to-tag
		// first and responses with the from-tag first; any mismatch is rejected by throwing.
		if (!response.getDialogId(toTag != null).equals(buildDialogKey(response.isRequest(), currentTag != null)))
		{
			throw new Exception("Not the same dialog - " + method);
		} else if (response.isRequest())
		{
			//Handle SIP requests
			if (response.getHeader("sip-msg").equals("BYE"))
			{
				stopTimer();
				clearTransaction();
				handleByeRequest(response);
			} else if (response.getHeader("sip-msg").equals("CANCEL"))
			{
				stopTimer();
				clearTransaction();
				handleCancelRequest(response);
			} else if (response.getHeader("sip-msg").equals("NOTIFY"))
			{
				stopTimer();
				clearTransaction();
				// NOTIFY is answered with an empty 200 and otherwise ignored.
				endpoint.sendText(mediaSession.getMessageBuilder().buildOkEmptyResponse(response, toTag), 1);
			}
		} else
		{
			//Handle response
			if (transaction == null)
			{
				Logger.log("No transaction in progress - " + method);
				throw new Exception("No transaction in progress in - " + method);
			}
			try
			{
				// Responses are passed to the open transaction, which calls back into onTrying,
				// onProvisional or onResponse; its failures are only printed.
				transaction.handleResponse(response);
			} catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
		
	}
	
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}
	
	public void hangUp() throws Exception
	{
		if (!method.equals("INVITE"))
		{
			throw new Exception("No call in progress");
		}
		
		beginTransaction("BYE");
		// The tags go to the builder in the opposite order from bye, and no retry timer is
		// started; the session is reported ended right after the single send.
		endpoint.sendText(mediaSession.getMessageBuilder().buildBye(username, transaction.getBranch(), toTag, fromTag, cseq, callId, nonce, authInfo, realm, opaque, algorithm), 1);
		listener.onError(method, 1);
	}
	
	public void setKeepAliveMessage(String keepAliveMessage)
	{
		this.keepAliveMessage = keepAliveMessage;
	}
	
	public boolean matchesDialog(SipMessage request)
	{
		String remoteTag = request.getHeader("to-tag");
		// The to-tag flag depends on whether the request carries a to-tag; the first INVITE of a
		// dialog has none, so the key ends in an empty field.
		return request.getDialogId(toTag != null).equals(buildDialogKeyAlt(request.isRequest(), !Utils.isNullOrEmpty(remoteTag)));
	}
	
	public void cancel() throws Exception
	{
		if (!method.equals("INVITE"))
		{
			throw new Exception("No call in progress");
		}
		
		// The CANCEL and a BYE are both sent once under the current transaction's branch and cseq,
		// without opening a new transaction; send errors are ignored and the session is reported
		// ended.
		stopTimer();
		
		mediaSession.close();
		
		try
		{
			endpoint.sendText(mediaSession.getMessageBuilder().buildCancel(username, transaction.getBranch(), fromTag, toTag, cseq, callId), 1);
			endpoint.sendText(mediaSession.getMessageBuilder().buildBye(username, transaction.getBranch(), fromTag, toTag, cseq, callId, nonce, authInfo, realm, opaque, algorithm), 1);
		} catch (Exception e1)
		{
			
		}
		
		listener.onError(method, 1);
	}
	
	public void handleNewRequest(SipMessage request) throws Exception
	{
		// A first INVITE builds the transaction straight from the request's branch instead of
		// through beginTransaction, so cseq is not raised.
		if (transaction == null && request.getHeader("sip-msg").equals("INVITE"))
		{
			String branch = request.getHeader("branch");
			transaction = new SipTransaction(endpoint, "RINGING", this, this, branch); //Send ringing response
			startRinging(request);
		} else if (matchesDialog(request))
		{
			// An ACK ends the resending of the 200 OK started by answer.
			if (request.getHeader("sip-msg").equals("ACK"))
			{
				stopTimer();
			} else if (request.getHeader("sip-msg").equals("CANCEL") || request.getHeader("sip-msg").equals("BYE"))
			{
				handleTerminateRequest(request);
			}
		} else
		{
			throw new Exception("Not in the same dialog");
		}
	}
	
	public void sendAck() throws Exception
	{
		beginTransaction("ACK");
		stopTimer();
		attempts = 0;
		// beginTransaction raised cseq, so it is lowered again: the ACK must carry the same cseq
		// as the INVITE it acknowledges.
		cseq--;
		
		timer = new Timer(method.equals("INVITE") ? "Invite thread" : "Register thread");
		timer.schedule(new AckTask(), 0, retryIntervalMs);
	}
	
	public void handleTerminateRequest(SipMessage request)
	{
		// The request is answered with 200 OK using the session's own to-tag, and the session is
		// reported ended with code 1.
		stopTimer();
		clearTransaction();
		endpoint.sendText(mediaSession.getMessageBuilder().buildOkResponse(request, toTag), 1);
		listener.onError(method, 1);
	}
	
	public void clearTransaction()
	{
		// The timer is stopped together with the transaction, so no retry task keeps sending for a
		// transaction that no longer exists.
		stopTimer();
		transaction = null;
	}
	
	@Override
	public void onTrying()
	{
		stopTimer();
	}
	
	public String getCallId()
	{
		return callId;
	}
	
	public String getFromTag()
	{
		return fromTag;
	}
	
	public String getToTag()
	{
		return toTag;
	}
	
	public int getCseq()
	{
		return cseq;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	private class InviteTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				// With attempts at 0, 1, 2 and 3 the INVITE is sent; the keep-alive goes out only
				// at attempt 2, the only even non-zero value below the limit.
				if (attempts != maxInviteAttempts)
				{
					//Send any keep alive requests if any
					if (keepAliveMessage != null && !keepAliveMessage.isEmpty() && endpoint != null && attempts % 2 == 0 && attempts != 0)
						endpoint.sendText(keepAliveMessage, 1);
					
					//Send the INVITE
					if (attempts != maxInviteAttempts)
					{
						endpoint.sendText(mediaSession.getMessageBuilder().buildInvite(mediaSession.getRtpIp(), username, "" + mediaSession.getRtpPort(), transaction.getBranch(), fromTag, toTag, cseq, callId, nonce, authInfo, realm, opaque, algorithm), 1);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// On the fifth tick nothing is sent, attempts reaches 5 and the session reports status
			// -12 with code 2, about 8 seconds after the first INVITE.
			attempts++;
			if (attempts > maxInviteAttempts)
			{
				stopTimer();
				listener.onStatus(method, 2, -12);
			}
			
		}
	}
	
	private class RegisterTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Same counting as InviteTask: four REGISTERs, then on the fifth tick the timeout is
			// reported and attempts is reset to 0 for the next registration.
			if (attempts != maxRegisterAttempts)
			{
				try
				{
					Logger.log("register sip " + attempts);
					endpoint.sendText(mediaSession.getMessageBuilder().buildRegister(transaction.getBranch(), fromTag, toTag, cseq, callId, nonce, authInfo, realm, opaque, algorithm), 1);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			attempts++;
			if (attempts > maxRegisterAttempts)
			{
				attempts = 0;
				stopTimer();
				listener.onStatus(method, 2, -12);
			}
		}
	}
	
	private class OkRetryTask extends TimerTask
	{
		SipMessage request;
		int rtpPort;
		
		public OkRetryTask(SipMessage request, int rtpPort)
		{
			this.request = request;
			this.rtpPort = rtpPort;
		}
		
		@Override
		public void run()
		{
			// No limit check guards this send, so without an ACK the 200 OK goes out five times
			// before the timer and transaction are dropped.
			endpoint.sendText(mediaSession.getMessageBuilder().buildOkWithSdp(mediaSession.getRtp().getSdp(), request, rtpPort + "", toTag), 1);
			
			attempts++;
			if (attempts > maxInviteAttempts)
			{
				stopTimer();
				clearTransaction();
			}
		}
	}
	
	private class ByeTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				// Each tick resends the BYE and reports status -12 with code 2; the timer stops
				// only from a response, another stopTimer call, or a failed send.
				endpoint.sendText(mediaSession.getMessageBuilder().buildBye(username, transaction.getBranch(), fromTag, toTag, cseq, callId, nonce, authInfo, realm, opaque, algorithm), 1);
				listener.onStatus(method, 2, -12);
			} catch (Exception e)
			{
				stopTimer();
				listener.onStatus(method, 2, -12);
				Logger.log("Invite end from bye task");
				e.printStackTrace();
			}
		}
	}
	
	private class AckTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				// The ACK is resent each interval until a call stops the timer; after the fifth
				// send, onResponse with code 0 matches none of its code branches, so it only stops
				// the timer and clears the transaction.
				endpoint.sendText(mediaSession.getMessageBuilder().buildAck(username, transaction.getBranch(), fromTag, toTag, cseq, callId, nonce, authInfo, realm, opaque, algorithm), 1);
				
				attempts++;
				if (attempts > maxInviteAttempts)
				{
					onResponse(0, "ACK");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private class RingingTask extends TimerTask
	{
		SipMessage request;
		
		public RingingTask(SipMessage request)
		{
			this.request = request;
		}
		
		@Override
		public void run()
		{
			// The 180 is sent at once and then every 10 seconds; after the fifth send, about 40
			// seconds in, the call is refused with Busy Here and the listener gets onError with
			// code 2.
			endpoint.sendText(mediaSession.getMessageBuilder().buildRingingResponse(request, toTag), 1);
			
			attempts++;
			if (attempts > maxInviteAttempts)
			{
				stopTimer();
				
				clearTransaction();
				endpoint.sendText(mediaSession.getMessageBuilder().buildBusyHereResponse(request, toTag), 1);
				listener.onError(method, 2);
			}
		}
	}
}
