package com.welrarel.session;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the last login answered: the SIP server's address, the operator, the user's own number
 * and the tunnel's cipher and key.
 */
public class AuthReply {
	private static AuthReply instance;

	String sipServerIp = "";
	int sipServerPort;
	String operator = "";
	String userNumber = "";
	String cipherName;
	byte[] key;

	public static synchronized AuthReply getInstance() {
		if (instance == null) {
			instance = new AuthReply();
		}
		return instance;
	}

	public String getSipServerIp() {
		return sipServerIp;
	}

	public int getSipServerPort() {
		return sipServerPort;
	}

	public String getOperator() {
		return operator;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public String getCipherName() {
		return cipherName;
	}

	public byte[] decryptBytes(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(cipherName);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
