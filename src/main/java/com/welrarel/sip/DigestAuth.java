/*
 * Computes a SIP digest response and formats it as one Proxy-Authorization or Authorization header
 * line with no trailing CRLF. It hashes user:realm:password and METHOD:uri to MD5 hex, then hashes
 * both with the nonce. When qop contains auth, the nonce count, client nonce and qop are hashed in
 * too.
 */
package com.welrarel.sip;

import com.welrarel.audio2.AppUtil;
import com.welrarel.audio2.Utils;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestAuth {
	/**
	 * Only the WWW value switches the header name to Authorization; any other value, null
	 * included, keeps Proxy-Authorization.
	 */
	enum AuthType {
		AUTH_TYPE_PROXY_AUTHENTICATION,
		AUTH_TYPE_WWW_AUTHENTICATE
	}
	
	public static String buildDigestHeader(AuthType authType, String reqType, String realm, 
			String userName, String password, String uri, String nonce, String qop, String opaque)
	{
		String response;
		try {
			// The nonce count stays at 1, written as 00000001 by %08x.
			int nc = 0x00000001;
			String cnonce = "klzjxoielk";
			String authResult = "";
			// One MessageDigest serves all three hashes; each digest() call resets it, so no input
			// carries over into the next hash.
			MessageDigest digest = MessageDigest.getInstance("MD5");

			// HA1 is user:realm:password.
			String HA1_plain = userName + ":" + realm + ":" + password;
			digest.update(HA1_plain.getBytes(), 0, HA1_plain.length());
			String HA1 = AppUtil.toHex(digest.digest());

			String HA2_plain = reqType.toUpperCase() + ":" + uri;
			digest.update(HA2_plain.getBytes(), 0, HA2_plain.length());
			String HA2 = AppUtil.toHex(digest.digest());

			// Without a qop containing auth, the response is MD5 of HA1:nonce:HA2, and the header
			// leaves out qop, nc and cnonce.
			if(qop != null && qop.contains("auth")) {
				String DigestToHash = HA1 + ":" + nonce + ":" + String.format("%08x", nc) + ":" + 
						cnonce + ":" + qop + ":" + HA2;

				digest.update(DigestToHash.getBytes(), 0, DigestToHash.length());
				response = AppUtil.toHex(digest.digest());
				String authHeader = "Proxy-Authorization: ";
				
				if(authType == AuthType.AUTH_TYPE_WWW_AUTHENTICATE)
					authHeader = "Authorization: ";
					 
				// The opaque field is added only when it is non-empty.
				authResult = authHeader + "DIGEST username=\"" + userName + "\", realm=\"" + realm + "\", uri=\"" + uri +
						"\", nonce=\"" + nonce + "\", nc=" + String.format("%08x", nc) + ", algorithm=MD5"+
						", qop=" + qop + ", " + (Utils.isNullOrEmpty(opaque) ? "" : "opaque=\"" + opaque + "\", ") + "cnonce=\"" + 
							cnonce + "\", response=\"" + response + "\"";
			} else {
				String DigestToHash = HA1 + ":" + nonce + ":" + HA2;

				digest.update(DigestToHash.getBytes(), 0, DigestToHash.length());
				response = AppUtil.toHex(digest.digest());
				String authHeader = "Proxy-Authorization: ";

				if(authType == AuthType.AUTH_TYPE_WWW_AUTHENTICATE)
					authHeader = "Authorization: ";

				authResult = authHeader + "DIGEST username=\"" + userName + "\", realm=\"" + realm + "\", uri=\"" + uri +
						"\", nonce=\"" + nonce + "\", algorithm=MD5, " + (Utils.isNullOrEmpty(opaque) ? "" : "opaque=\"" +
								opaque + "\", ") + "response=\"" + response + "\"";
			}

			return authResult;
		} catch (NoSuchAlgorithmException e) {

		}

		// Reached only when MD5 is unavailable; the builder callers then append an empty line plus
		// CRLF.
		return "";
	}
}
