package com.welrarel.sip;

/**
 * Callback for SIP client events: responses, errors, and the status codes that end a request.
 */
public interface SipEventListener {
	void onResponse(SipSession2.CallState state, int code);

	void onError(String method, int errorCode);

    void onStatus(String method, int dialogState, int statusCode);
}
