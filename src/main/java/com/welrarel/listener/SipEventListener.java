package com.welrarel.listener;

import com.welrarel.sip.SipSession2.CallState;

/**
 * Receives the session's state changes and the server's messages.
 */
public interface SipEventListener {
	void onStateChanged(CallState state, int code);

	void onServerMessage(String message);

	void onIncomingCall(String number);

	void onBalance(String message);
}
