package com.welrarel.sip;

/**
 * Callback for SIP client events: responses, errors, and dialog or codec status changes.
 */
public interface SipEventListener {
	void onResponse(SipSession2.CallState sipResp, int responseCode);

	void onError(String error, int errorCode);

    void onStatus(String status, int sipDialogState, int codecId);
}
