/*
 * Defines shared string constants, each made by appending a dotted suffix to one common prefix, so
 * the code that uses them agrees on the exact key text. The prefix is settled when the class is
 * initialised, and every constant is computed from it at that moment.
 */
package com.welrarel.audio2;

public class BroadcastActions {
	private static String prefix = "com.welrarel.androiddialer.";
	static {
		// Static initialisers run in source order, so this reassignment happens before the
		// constants below are built, and each of them begins with this second prefix. Moving the
		// constants above this block would give them the first prefix. Renaming a field leaves its
		// value unchanged; editing its text changes the key.
		prefix = "com.ringer.dialerplus.";
	}

	public static final String stateChange		 	= prefix + "state.change";
	public static final String stateError		 	= prefix + "state.error";
	public static final String authError		 	= prefix + "auth.error";
	public static final String balanceResponse	 	= prefix + "balance.response";
	public static final String balanceData			= prefix + "balance.data";
	public static final String dialerStateValue		= prefix + "dialer.state.value";
	public static final String dialerErrorCode		= prefix + "dialer.sate.error.code";
	public static final String dialerErrorMessage	= prefix + "dialer.error.msg";
	public static final String sipRegister			= prefix + "sip.register";
	public static final String vpnPing				= prefix + "vpn_ping";
	public static final String authPing				= prefix + "auth.ping";
	public static final String incomingCall			= prefix + "incomming.call";
	public static final String messageAccepted      = prefix + "message.accepted";
    public static final String messageReceived      = prefix + "message.received";
	public static final String messageId            = prefix + "message.id";
	public static final String messageStatus        = prefix + "message.status";
	public static final String messageBody			= prefix + "message.body";
	public static final String messageSender		= prefix + "message.sender";
	public static final String messageReceiver      = prefix + "message.receiver";
	public static final String messageUpdate        = prefix + "message.cupdate";
	public static final String dialerCredentialChanged = prefix + "dialer.credential.changed";
}
