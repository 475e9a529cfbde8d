package com.welrarel.listener;

import com.welrarel.audio2.SipMessage;

/**
 * Receives what the transport reads from the tunnel, one call per frame mode.
 */
public interface ProxyListener {
	void notifyStatus(SipMessage message);

	void notifyState(SipMessage message);

	void notifyText(String message);

	void sendData(byte[] data, int length);

	void receiveAudio(byte[] data, int length);

	void receiveVideo(byte[] data, int length);
}
