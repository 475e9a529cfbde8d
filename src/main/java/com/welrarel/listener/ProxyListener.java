package com.welrarel.listener;

import com.welrarel.audio2.SipMessage;

/**
 * Receives what the transport reads from the tunnel, one call per frame mode.
 */
public interface ProxyListener {
	void receiveResponse(SipMessage message);

	void receiveRequest(SipMessage message);

	void notifyText(String message);

	void receiveRtp(byte[] data, int length);

	void receiveControl(byte[] data, int length);

	void receiveBalance(byte[] data, int length);
}
