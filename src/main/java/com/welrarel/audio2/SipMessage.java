/*
 * Parses one raw SIP message, request or response, into a table of strings whose keys are
 * upper-cased on every write and lookup. The constructor decodes the bytes and runs parse. Parse
 * reads the first line and stores each "Name: value" header and each single-letter SDP line. It
 * then calls helpers that split selected headers into derived keys such as FROM-TAG, BRANCH or
 * RTP-SEND-PORT, which getDialogId and getCallKey combine.
 */
package com.welrarel.audio2;

import java.util.Hashtable;

public class SipMessage {

	/**
	 * Starts true and is cleared only when the first line does not begin with a "SIP/" token.
	 */
	boolean response = true;
	
	int statusCode;
	
	String reasonPhrase;
	private Hashtable<String, String> headers;
	private boolean request;
	private boolean annexB;

	private static class ContactAddress {
		String user = "";
		String host = "";
		String port = "";
		String address = "";

		public static boolean isSipUri(String str) {
			if (str.matches("sip:(.*)@(.*)")) {
				return true;
			} else if (str.matches("sip:(.*)")) {
				return true;
			}

			return false;
		}

		public void parse(String str) {
			str.replace("<", "");
			str.replace(">", "");

			String[] splitted = str.split("@");
			if (splitted.length == 1) {// ip domain => sip:domain:port
				splitted = str.split("<|:|>");
				user = "";
				if (splitted.length >= 3) {
					host = splitted[1];
					port = splitted[2];
					address = host + ":" + port;
				} else {
					host = splitted[1];
					port = "";
					address = host;
				}
			} else if (splitted.length == 2) {// default domain => sip:user@domain:port
				splitted = str.split("<|:|@|>");
				user = splitted[1];
				host = splitted[2];
				if (splitted.length >= 4) {
					address = splitted[3];
					address = host + ":" + address;
				} else {
					port = "";
					address = host;
				}
			}
		}
	}

	public SipMessage(byte[] raw, int length) {
		String stringData = new String(raw, 0, length);
		this.raw = stringData.getBytes();
		// The table must exist before parse runs, because parse and its helpers write straight
		// into it; the bytes were decoded with the platform default charset.
		headers = new Hashtable<String, String>();
		parse(stringData);

	}

	byte[] raw;

	private void putHeader(String key, String value) {
		headers.put(key.toUpperCase(), value);
	}

	private void parse(String stringData) {
		String[] lines = stringData.split("\r\n");

		if (lines.length > 0) {
			String[] tokens = lines[0].split(" ");
			if (tokens.length > 0) {
				try {
					// A response starts with "SIP/". Anything else marks the message as not a
					// response, and parsing continues only if the line matches the request form.
					if (!tokens[0].substring(0, tokens[0].indexOf("/")).equals("SIP")) {
						response = false;
						if (!isRequestLine(stringData)) {
							return;
						}
					}

				} catch (Exception e) {
					response = false;
					if (!isRequestLine(stringData))
						return;
				}
			} else {
				response = false;
				return;
			}
		} else {
			return;
		}

		// "SIP/2.0 486 Busy Here" gives status 486 and reason "Busy Here". In a request the second
		// token is the URI, so the status becomes -1 and the reason is the SIP version.
		String[] headerTokens = lines[0].split(" ");
		try {
			statusCode = Integer.parseInt(headerTokens[1]);
		} catch (Exception e) {
			statusCode = -1;
		}

		reasonPhrase = "";
		for (int i = 2; i < headerTokens.length; ++i) {
			if (i != 2)
				reasonPhrase += " ";
			reasonPhrase += headerTokens[i];
		}

		// Each line is tried as the start of a text body, then as an SDP line, then as a header;
		// an exception on one line skips only that line.
		for (int i = 1; i < lines.length; ++i) {
			try {
				// the text body of a MESSAGE request follows the blank line
				if (lines[i].length() == 0 && isTextBody() && getHeaderValue("sip-msg").equalsIgnoreCase("MESSAGE")) {
					// The body is kept only for MESSAGE requests whose earlier Content-Type was
					// text/plain; its lines are rejoined with "\n" under MSG_BODY and the scan
					// stops.
					StringBuilder msgBody = new StringBuilder();
					for (int j = i + 1; j < lines.length; j++) {
						if (j != i + 1)
							msgBody.append("\n");

						msgBody.append(lines[j]);
					}
					if (msgBody.length() > 0) {
						putHeader("msg_body", msgBody.toString());
					}
					break;
				}

				// SDP lines are keyed by their letter, and repeated letters are joined with
				// spaces, so two "a=" lines end up in one A value.
				if (lines[i].length() > 1 && lines[i].charAt(1) == '=') {
					String content = lines[i].substring(2).trim();
					if (headers.containsKey(lines[i].substring(0, 1).toUpperCase())) {
						content = getHeaderValue(lines[i].substring(0, 1).toUpperCase()) + " " + lines[i].substring(2).trim();
					}

					putHeader(lines[i].substring(0, 1), content);
				}

				if (lines[i].indexOf(':') != -1) {
					// The value starts two characters after the colon, assuming a single space
					// there; a repeated header name keeps only its last value.
					putHeader(lines[i].substring(0, lines[i].indexOf(':')).toUpperCase(), lines[i].substring(lines[i].indexOf(':') + 2).trim());
				}

			} catch (Exception e) {
			}
		}

		// These helpers must run after every line is stored, because they read the stored headers.
		// Both authenticate parsers write into the same table, so the later one wins on a shared
		// key such as REALM.
		parseProxyAuthenticate();
		parseWwwAuthenticate();
		parseVia();
		parseFrom();
		parseTo();
		parseCSeq();
		parseSdp();
		parseContact();
	}

	private boolean isRequestLine(String tempRaw) {
		String preLines[] = tempRaw.split("\r\n");

		if (preLines.length > 0) {
			String[] preTokens = preLines[0].split(" ");

			try {
				// A request line needs a third token starting with "SIP/"; "INVITE sip:100@host
				// SIP/2.0" stores SIP-MSG "INVITE" and SIP-URI "sip:100@host", and a shorter line
				// throws and yields false.
				if (preTokens[2].substring(0, preTokens[2].indexOf("/")).equals("SIP")) {
					request = true;
					headers.put("sip-msg".toUpperCase(), preTokens[0]);
					headers.put("sip-uri".toUpperCase(), preTokens[1]);
				} else {
					request = false;
				}
			} catch (Exception e) {
				request = false;
			}
		} else {
			request = false;
		}

		return request;
	}

	private String getHeaderValue(String key) {
		key = key.toUpperCase();
		String retVal = headers.get(key);
		if (retVal == null)
			return "";

		return retVal;

	}

	private void parseProxyAuthenticate() {
		String headerValue = getHeader("Proxy-Authenticate");
		if (Utils.isNullOrEmpty(headerValue))
			return;

		// Splits on commas and spaces; `Digest realm="x", nonce="y"` stores DIGEST as "Digest",
		// REALM as x and NONCE as y, with the quotes removed.
		String[] data = headerValue.split(",| ");

		for (int i = 0; i < data.length; ++i) {
			String[] splitted = data[i].trim().split("=");

			if (splitted.length == 1) {
				headers.put(splitted[0].toUpperCase(), splitted[0]);
			}

			else if (splitted.length > 1) {
				headers.put(splitted[0].toUpperCase(), splitted[1].replaceAll("\"", ""));
			}
		}
	}

	private void parseWwwAuthenticate() {
		String headerValue = getHeader("WWW-Authenticate");
		if (Utils.isNullOrEmpty(headerValue))
			return;

		String[] data = headerValue.split(",| ");

		for (int i = 0; i < data.length; ++i) {
			String[] splitted = data[i].trim().split("=");

			if (splitted.length == 1) {
				headers.put(splitted[0].toUpperCase(), splitted[0]);
			} else if (splitted.length > 1) {
				headers.put(splitted[0].toUpperCase(), splitted[1].replaceAll("\"", ""));
			}
		}
	}

	private void parseContact() {
		String headerValue = getHeader("contact");

		if (Utils.isNullOrEmpty(headerValue))
			return;

		String[] splitted = headerValue.split("<|>|;| ");
		String sipAddress = null;
		int uriIndex = 0;
		for (int i = 0; i < splitted.length; i++) {
			if (!splitted[i].isEmpty() && ContactAddress.isSipUri(splitted[i])) {
				sipAddress = splitted[i];
				uriIndex = i;
				break;
			}
		}

		if (sipAddress != null) {
			ContactAddress ca = new ContactAddress();
			ca.parse(sipAddress);

			headers.put("Contact-user".toUpperCase(), ca.user);
			headers.put("Contact-ip".toUpperCase(), ca.address);

			// Reads the expires parameter that follows the URI. What is stored is the text after '='.
			for (int i = uriIndex + 1; i < splitted.length; i++) {
				if (splitted[i].toLowerCase().startsWith("expires=")) {
					String expire = splitted[i];
					headers.put("Contact-expire".toUpperCase(), expire.substring(expire.indexOf('=') + 1));
					break;
				}
			}
		}
	}

	private void parseSdp() {

		if (!isSdpBody()) {
			return;
		}

		String cHeader = getHeaderValue("c");
		if (cHeader.length() > 0) {
			String[] tokens = cHeader.split(" ");
			try {
				headers.put("rtp-send-ip".toUpperCase(), tokens[tokens.length - 1]);
			} catch (Exception e) {
			}
		}

		String mHeader = getHeaderValue("m");
		if (mHeader.length() > 0) {
			String[] tokens = mHeader.split(" ");
			try {
				headers.put("rtp-send-port".toUpperCase(), tokens[1]);
				// Scans payload types from the fourth token in m-line order and keeps the first of
				// 97, 18, 0 or 3, so "audio 4000 RTP/AVP 18 0 101" gives port 4000 and type 18; a
				// non-numeric token ends the scan.
				for (int i = 3; i < tokens.length; ++i) {
					if (Integer.parseInt(tokens[i]) == 97) {
						headers.put("rtp-payload-type".toUpperCase(), tokens[i]);
						break;
					} else if (Integer.parseInt(tokens[i]) == 18) {
						headers.put("rtp-payload-type".toUpperCase(), tokens[i]);
						break;
					} else if (Integer.parseInt(tokens[i]) == 0) {
						headers.put("rtp-payload-type".toUpperCase(), tokens[i]);
						break;
					} else if (Integer.parseInt(tokens[i]) == 3) {
						headers.put("rtp-payload-type".toUpperCase(), tokens[i]);
						break;
					}
				}
			} catch (Exception e) {
			}
		}

		// All a lines were joined into one value, so any a line containing annexb=no clears the
		// flag; with no such line the flag is true.
		String aHeader = getHeaderValue("a").toLowerCase();
		if (aHeader.contains("annexb=no")) {
			annexB = false;
		} else {
			annexB = true;
		}

	}

	private void parseVia() {
		String[] tokens = getHeaderValue("Via").split(";");
		String[] vhTokens;
		for (int i = 1; i < tokens.length; ++i) {
			if (tokens[i].contains("branch=")) {
				headers.put("branch".toUpperCase(), tokens[i].substring(tokens[i].indexOf("=") + 1));
				break;
			}
		}

		vhTokens = tokens[0].split(" ");

		try {
			String[] vTokens = vhTokens[vhTokens.length - 1].split(":");

			headers.put("via-ip".toUpperCase(), vTokens[0]);
			headers.put("via-port".toUpperCase(), vTokens[1]);

			for (int i = 1; i < tokens.length; ++i) {
				String[] keyValues = tokens[i].split("=");
				if (keyValues.length == 2) {
					headers.put(keyValues[0].toUpperCase(), keyValues[1]);
				} else if (keyValues.length == 1) {
					headers.put(keyValues[0].toUpperCase(), keyValues[0]);
				}
			}
		} catch (Exception e) {

		}
	}

	private void parseFrom() {
		String[] tokens = getHeaderValue("From").split("<|:|@|>|;|=");

		try {
			headers.put("from-user".toUpperCase(), tokens[2]);

			if (tokens.length > 4 && tokens[4].length() > 0) { // port exists
				headers.put("from-ip".toUpperCase(), tokens[3] + ":" + tokens[4]);
				headers.put("from-tag".toUpperCase(), tokens[7]);
			} else { // there isn't a port
				headers.put("from-ip".toUpperCase(), tokens[3]);
				headers.put("from-tag".toUpperCase(), tokens[6]);
			}

		} catch (Exception e) {
		}
	}

	private void parseTo() {
		String[] tokens = getHeaderValue("To").split("<|:|@|>|;|=");

		try {
			headers.put("to-user".toUpperCase(), tokens[2]);
			if (tokens.length > 4 && tokens[4].length() > 0) {
				headers.put("to-ip".toUpperCase(), tokens[3] + ":" + tokens[4]);
			} else {
				headers.put("to-ip".toUpperCase(), tokens[3]);
			}

			// A To header without a tag splits into fewer than seven tokens, so TO-TAG is left
			// unset.
			if (tokens.length > 6) {
				if (tokens[4].length() > 0)
					headers.put("to-tag".toUpperCase(), tokens[7]);
				else
					headers.put("to-tag".toUpperCase(), tokens[6]);
			}
		} catch (Exception e) {
		}
	}

	private void parseCSeq() {
		String[] tokens = getHeaderValue("CSeq").split(" ");

		try {
			headers.put("cseq-number".toUpperCase(), tokens[0]);
			headers.put("cseq-method".toUpperCase(), tokens[1]);
		} catch (Exception e) {
		}

	}

	public String getHeader(String key) {
		key = key.toUpperCase();

		String retVal = headers.get(key);
		if (retVal == null)
			return "";

		return retVal;
	}

	public String getDialogId(boolean incoming) {
		// Joins Call-ID, From tag and, only for incoming use, To tag; an outgoing id such as
		// "c1:t1:" ends with an empty field.
		return getHeaderValue("Call-ID") + ":" + getHeaderValue("from-tag") + ":" + (incoming ? getHeaderValue("to-tag") : "");
	}

	public void setStatusCode(int val) {
		statusCode = val;
	}

	public boolean isRequest() {
		return request;
	}

	public boolean isSdpBody() {
		String contentType = getHeaderValue("Content-Type");
		if (contentType.length() == 0)
			return false;

		boolean isSdpBody = false;
		try {
			// Only the exact subtype "sdp" counts, so parameters after application/sdp make this
			// false, unlike isTextBody.
			isSdpBody = contentType.substring(contentType.indexOf('/') + 1, contentType.length()).equals("sdp");
		} catch (Exception e) {
			isSdpBody = false;
		}

		return isSdpBody;
	}

	public boolean isTextBody() {
		String contentType = getHeaderValue("Content-Type");
		if (contentType.length() == 0)
			return false;

		boolean isTextBody = false;
		try {
			isTextBody = contentType.contains("text/plain");
		} catch (Exception e) {
			isTextBody = false;
		}

		return isTextBody;
	}

	public boolean isAnnexB() {
		return annexB;
	}

	public boolean isResponse() {
		return response;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Joins Call-ID, CSeq method, CSeq number and Via branch with colons, such as
	 * "c1:INVITE:1:b1".
	 */
	public String getCallKey() {

		String data = getHeaderValue("Call-ID");
		data += ":";
		data += getHeaderValue("cseq-method");
		data += ":";
		data += getHeaderValue("cseq-number");
		data += ":";
		data += getHeaderValue("branch");

		return data;
	}
}
