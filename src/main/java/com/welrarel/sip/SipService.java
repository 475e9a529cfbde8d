package com.welrarel.sip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.syrono.utils.ContactPhotoLoader;
import com.welrarel.call.CallHandler;
import com.welrarel.audio2.BroadcastActions;
import com.welrarel.config.AppSettings;
import com.welrarel.config.ProfileCodecPair;
import com.welrarel.listener.SipEventListener;
import com.welrarel.session.AuthManager;
import com.welrarel.sip.SipSession2.CallState;

/**
 * Logs in with the saved account, keeps the SIP session and tells the screens what happens to
 * it by broadcasts. The state, the balance and a failed login stay sticky, so a screen that opens
 * later still shows them.
 */
public class SipService extends Service implements SipEventListener {
	public class SipBinder extends Binder {
		public SipService getService() {
			return SipService.this;
		}
	}

	private final IBinder binder = new SipBinder();
	private SipSession2 session;

	@Override
	public void onCreate() {
		super.onCreate();
		AppSettings.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		endSession();
		super.onDestroy();
	}

	/**
	 * Ends the current session, if any, and logs in again off the main thread.
	 */
	public void initialize() {
		new Thread("SIP login") {
			@Override
			public void run() {
				login();
			}
		}.start();
	}

	private synchronized void login() {
		endSession();
		SipAccount account = SipAccount.fromSettings(this);
		if (account == null || !account.isComplete()) {
			sendAuthError("The account is not complete");
			return;
		}
		AuthManager auth = new AuthManager();
		try {
			ProfileCodecPair profile = auth.login(account);
			removeStickyBroadcast(new Intent(BroadcastActions.authError));
			session = new SipSession2(this, account, this, auth, profile, 0);
			session.register(false);
		} catch (Exception e) {
			sendAuthError(e.getMessage());
		}
	}

	private synchronized void endSession() {
		if (session != null) {
			try {
				session.finalize();
			} catch (Throwable e) {
			}
			session = null;
		}
	}

	public void startCall(boolean incoming, String number) {
		if (session == null) {
			return;
		}
		if (incoming) {
			session.answerCall();
		} else {
			session.startCall(number);
		}
	}

	public void hangUp() {
		if (session != null) {
			session.hangUp();
		}
	}

	/**
	 * The media of the current call, or null before a call has media.
	 */
	private CallHandler media() {
		SipSession2 current = session;
		return current == null ? null : current.getCallSession().getRtp();
	}

	public void sendDtmf(byte keyCode) {
		CallHandler media = media();
		if (media != null) {
			media.sendDtmf(keyCode);
		}
	}

	public void setMute(boolean mute) {
		CallHandler media = media();
		if (media != null) {
			media.setMute(mute);
		}
	}

	public void setCallState(CallState state) {
		if (session != null) {
			session.state = state;
		}
	}

	private void sendAuthError(String message) {
		Intent intent = new Intent(BroadcastActions.authError);
		intent.putExtra(BroadcastActions.dialerStateValue, message);
		sendStickyBroadcast(intent);
	}

	@Override
	public void onStateChanged(CallState state, int code) {
		Intent intent = new Intent(BroadcastActions.stateChange);
		intent.putExtra(BroadcastActions.dialerStateValue, state);
		intent.putExtra(BroadcastActions.dialerErrorCode, code);
		sendStickyBroadcast(intent);
		if (state == CallState.STATE_REGISTERED) {
			ContactPhotoLoader.showNotification(this, "Registered", "");
			SipSession2 current = session;
			if (current != null) {
				current.sendBalance();
			}
		} else if (state == CallState.STATE_UNREGISTERED || state == CallState.STATE_FORBIDDEN) {
			ContactPhotoLoader.showNotification(this, "Unregistered", "");
		}
	}

	/**
	 * An incoming INVITE from the number given.
	 */
	@Override
	public void onIncomingCall(String number) {
		Intent intent = new Intent(BroadcastActions.incomingCall);
		intent.putExtra("incomming-call", true);
		intent.putExtra("dial-number", number);
		sendBroadcast(intent);
	}

	@Override
	public void onServerMessage(String message) {
		Intent intent = new Intent(BroadcastActions.stateError);
		intent.putExtra(BroadcastActions.dialerErrorMessage, message);
		sendBroadcast(intent);
	}

	@Override
	public void onBalance(String message) {
		Intent intent = new Intent(BroadcastActions.balanceResponse);
		intent.putExtra(BroadcastActions.balanceData, message);
		sendStickyBroadcast(intent);
	}
}
