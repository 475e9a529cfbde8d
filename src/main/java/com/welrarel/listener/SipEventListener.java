package com.welrarel.listener;

import com.welrarel.sip.SipSession2.CallState;

/**
 * Receives the session's state changes and the server's messages.
 */
public interface SipEventListener {
	void onRegisterResponse(CallState state, int code);

	void onInvite(String message);

	void onBye(String number);

	void onMessage(String message);
}
