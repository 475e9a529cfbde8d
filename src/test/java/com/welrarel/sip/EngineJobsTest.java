package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ringer.dialerplus.R;
import com.syrono.androiddialer.CallDialog2;
import com.syrono.androiddialer.RingerDialerActivity;
import com.syrono.androiddialer.SplashScreen;
import com.syrono.widgets.Dialpad;
import com.welrarel.audio2.BroadcastActions;
import com.welrarel.audio2.SipMessage;
import com.welrarel.config.AppSettings;
import com.welrarel.config.ConnectionParams;
import com.welrarel.sip.SipSession2.CallState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.DeviceStandIns;
import testsupport.Harness;

/**
 * The engine's jobs, each run from the app's own screens against the stand-in operator server.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
	private Harness harness;

	@After
	public void tearDown() throws Exception {
		harness.close();
	}

	private static boolean loud(byte[] pcm) {
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			if (Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))) > 1000) {
				return true;
			}
		}
		return false;
	}

	private static boolean silent(byte[] pcm) {
		for (byte b : pcm) {
			if (b != 0) {
				return false;
			}
		}
		return pcm.length > 0;
	}

	private CallDialog2 connectedCall(String number) throws Exception {
		CallDialog2 screen = harness.dial(number);
		harness.awaitServer("<- INVITE sip:" + number + "@");
		DeviceStandIns.await("Connected", () -> Harness.status(screen).equals("Connected"));
		return screen;
	}

	/** The status notification as it reads: the number or operator line, then the status. */
	private String notification() {
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
		View notification = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(harness.app, new FrameLayout(harness.app));
		return ((TextView) notification.findViewById(R.id.acc_text)).getText() + ""
				+ ((TextView) notification.findViewById(R.id.status_text)).getText();
	}

	@Test
	public void startRegistersAndTheDialerShowsIt() throws Exception {
		harness = new Harness("alice", "secret");
		Robolectric.buildActivity(SplashScreen.class).setup();
		DeviceStandIns.await("the dialer to open", () -> shadowOf(harness.app).peekNextStartedActivity() != null);
		Intent dialerIntent = shadowOf(harness.app).getNextStartedActivity();
		RingerDialerActivity dialer = Robolectric.buildActivity(RingerDialerActivity.class, dialerIntent).setup().get();
		TextView status = dialer.findViewById(R.id.dialer_status);
		DeviceStandIns.await("Registered", () -> status.getText().toString().equals("Registered"));
		harness.awaitServer("-> SIP/2.0 401 Unauthorized");
		harness.awaitServer("-> SIP/2.0 200 OK (CSeq: 2 REGISTER)");
	}

	@Test
	public void startFailuresEndInForbiddenOrAnAuthErrorOnTheDialer() throws Exception {
		harness = new Harness("alice", "wrong");
		RingerDialerActivity dialer = Robolectric.buildActivity(RingerDialerActivity.class).setup().get();
		TextView status = dialer.findViewById(R.id.dialer_status);
		harness.service.get().initialize();
		DeviceStandIns.await("Forbidden", () -> status.getText().toString().equals("Forbidden"));
		harness.awaitServer("-> SIP/2.0 403 Forbidden");

		AppSettings.peekInstance().setPassword("");
		harness.service.get().initialize();
		DeviceStandIns.await("an incomplete account", () -> status.getText().toString().equals("Login failed: The account is not complete"));

		AppSettings.peekInstance().setPassword("secret");
		try (ServerSocket unused = new ServerSocket(0)) {
			AppSettings.peekInstance().setTlsPort(String.valueOf(unused.getLocalPort()));
		}
		harness.service.get().initialize();
		DeviceStandIns.await("a refused login", () -> status.getText().toString().startsWith("Login failed: Connection refused"));
	}

	@Test
	public void outgoingCallRingsConnectsCarriesTheEchoAndIsLoggedAfterHangUp() throws Exception {
		harness = new Harness("alice", "secret");
		PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
				.putBoolean(harness.app.getString(R.string.waiting_tone_key), true).commit();
		harness.register();
		CallDialog2 screen = harness.dial("5550123");
		MediaPlayer waitingTone = ReflectionHelpers.getField(screen, "waitingTonePlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(waitingTone).getState());
		harness.awaitServer("<- INVITE sip:5550123@");
		DeviceStandIns.await("Connected", () -> Harness.status(screen).equals("Connected"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(waitingTone).getState());
		assertTrue(harness.states().contains(CallState.STATE_RINGING));
		harness.awaitServer("<- RTP from alice");
		DeviceStandIns.await("the echo to play", () -> harness.played.stream().anyMatch(EngineJobsTest::loud));

		screen.findViewById(R.id.clearCallButton).performClick();
		harness.awaitServer("[alice] <- BYE");
		DeviceStandIns.await("Registered again", () -> harness.lastState() == CallState.STATE_REGISTERED);
		List<ConnectionParams> calls = harness.loggedCalls();
		assertEquals(1, calls.size());
		assertEquals("5550123", calls.get(0).getNumber());
		assertEquals(ConnectionParams.OUTGOING_CALL, calls.get(0).getType());
		assertFalse(notification().endsWith("Missed call"));

		// hung up while it rings: the CANCEL names the same request-URI as the INVITE
		CallDialog2 ringing = harness.dial("5550123");
		harness.awaitServer("<- INVITE sip:5550123@");
		ringing.findViewById(R.id.clearCallButton).performClick();
		harness.awaitServer("[alice] <- CANCEL sip:5550123@");
		DeviceStandIns.await("Registered again", () -> harness.lastState() == CallState.STATE_REGISTERED);
		assertFalse(notification().endsWith("Missed call"));

		// no media socket: the call ends instead of staying in Inviting
		SipSession2 session = ReflectionHelpers.getField(harness.service.get(), "session");
		ReflectionHelpers.setField(session.getCallSession(), "serverIp", "[");
		int before = harness.states().size();
		harness.dial("5550124");
		DeviceStandIns.await("the call to end", () -> harness.states().subList(before, harness.states().size()).contains(CallState.STATE_CALL_END));
	}

	@Test
	public void incomingCallRingsIsAnsweredAndEndsWhenTheServerHangsUp() throws Exception {
		harness = new Harness("alice", "secret");
		harness.register();
		assertTrue(harness.server.placeCall("alice", "5550199"));
		CallDialog2 screen = harness.incomingCallScreen();
		harness.awaitServer("[alice] <- SIP/2.0 180 Ringing");
		Harness.dragPad(screen, 0);
		harness.awaitServer("[alice] <- SIP/2.0 200 OK (CSeq: 1 INVITE)");
		DeviceStandIns.await("Connected", () -> harness.lastState() == CallState.STATE_CONNECTED);

		assertTrue(harness.server.hangUp("alice"));
		harness.awaitServer("[alice] <- SIP/2.0 200 OK (CSeq: 2 BYE)");
		DeviceStandIns.await("the call to be logged", () -> harness.loggedCalls().size() == 1);
		assertEquals("5550199", harness.loggedCalls().get(0).getNumber());
		assertEquals(ConnectionParams.INCOMING_CALL, harness.loggedCalls().get(0).getType());
	}

	@Test
	public void declinedAndMissedIncomingCallsAreLoggedAsTheirTypes() throws Exception {
		harness = new Harness("alice", "secret");
		harness.register();
		harness.server.placeCall("alice", "5550199");
		Harness.dragPad(harness.incomingCallScreen(), 2);
		harness.awaitServer("[alice] <- SIP/2.0 603 Decline");
		DeviceStandIns.await("the declined call to be logged", () -> harness.loggedCalls().size() == 1);
		assertEquals(ConnectionParams.INCOMING_CALL, harness.loggedCalls().get(0).getType());
		assertEquals("0", harness.loggedCalls().get(0).getDuration());

		DeviceStandIns.await("Registered again", () -> harness.lastState() == CallState.STATE_REGISTERED);
		harness.server.placeCall("alice", "5550177");
		harness.incomingCallScreen();
		harness.awaitServer("[alice] <- SIP/2.0 180 Ringing");
		harness.server.hangUp("alice");
		DeviceStandIns.await("the missed call to be logged", () -> harness.loggedCalls().size() == 2);
		assertEquals("5550177", harness.loggedCalls().get(0).getNumber());
		assertEquals(ConnectionParams.MISSED_CALL, harness.loggedCalls().get(0).getType());
		assertEquals("+5550177 Missed call", notification());
	}

	@Test
	public void inCallKeysMuteSpeakerAndBluetoothReachTheirTargets() throws Exception {
		harness = new Harness("alice", "secret");
		harness.register();
		CallDialog2 screen = connectedCall("5550123");
		DeviceStandIns.await("the echo to play", () -> harness.played.stream().anyMatch(EngineJobsTest::loud));

		screen.findViewById(R.id.dtmf_btn).performClick();
		Dialpad pad = screen.findViewById(R.id.dtmf_pad);
		assertEquals(View.VISIBLE, pad.getVisibility());
		pad.getChildAt(4).performClick();
		harness.awaitServer("<- DTMF event 5 from alice");

		screen.findViewById(R.id.mute_btn).performClick();
		int mutedFrom = harness.played.size();
		DeviceStandIns.await("the prepared silence to come back",
				() -> harness.played.subList(mutedFrom, harness.played.size()).stream().anyMatch(EngineJobsTest::silent));

		AudioManager audio = (AudioManager) harness.app.getSystemService(Context.AUDIO_SERVICE);
		screen.findViewById(R.id.spk_btn).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		screen.findViewById(R.id.bt_btn).performClick();
		assertTrue(audio.isBluetoothScoOn());

		// each phone-state broadcast leaves one listener, which ends the call when a GSM call goes off-hook
		harness.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		harness.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();
		TelephonyManager telephony = (TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE);
		Map<?, ?> listeners = ReflectionHelpers.getField(shadowOf(telephony), "phoneStateRegistrations");
		assertEquals(1, listeners.size());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		harness.awaitServer("[alice] <- BYE");
	}

	@Test
	public void balanceReachesTheDialerAndTheCallLimitEndsTheCall() throws Exception {
		harness = new Harness("bob", "hunter2");
		RingerDialerActivity dialer = Robolectric.buildActivity(RingerDialerActivity.class).setup().get();
		harness.register();
		TextView balance = dialer.findViewById(R.id.dialer_balance);
		DeviceStandIns.await("the balance", () -> balance.getText().toString().equals("Balance 0.40 USD"));

		// a text MESSAGE from the server is handed on to the screens
		SipSession2 session = ReflectionHelpers.getField(harness.service.get(), "session");
		String message = "MESSAGE sip:bob@host SIP/2.0\r\nFrom: <sip:5550100@server>;tag=m1\r\nTo: <sip:bob@server>\r\n"
				+ "Call-ID: msg1@server\r\nCSeq: 1 MESSAGE\r\nContent-Type: text/plain\r\n\r\nTop-up received";
		session.receiveRequest(new SipMessage(message.getBytes(), message.length()));
		Intent received = new ArrayList<Intent>(shadowOf(harness.app).getBroadcastIntents()).stream()
				.filter(intent -> BroadcastActions.messageReceived.equals(intent.getAction())).findFirst().orElse(null);
		assertEquals("5550100", received.getStringExtra(BroadcastActions.messageSender));
		assertEquals("Top-up received", received.getStringExtra(BroadcastActions.messageBody));

		connectedCall("5550123");
		harness.awaitServer("-> CALL LIMIT EXCEED to bob");
		harness.awaitServer("[bob] <- BYE");
		assertEquals("Call limit exceed", ShadowToast.getTextOfLatestToast());
	}
}
