package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.ringer.dialerplus.R;
import com.syrono.androiddialer.AccountPreference;
import com.syrono.androiddialer.CallDialog2;
import com.syrono.calllog.CallLogDatabase;
import com.welrarel.audio2.BroadcastActions;
import com.welrarel.config.AppSettings;
import com.welrarel.config.ConnectionParams;
import com.welrarel.sip.SipService;
import com.welrarel.sip.SipSession2.CallState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ContactsStandIn;
import standin.DeviceStandIns;
import standin.OperatorServer;

/**
 * The app on a Robolectric host: the device stand-ins, the stand-in operator server on the
 * loopback address with the accounts beside it, the settings pointed at it, and the SIP service
 * bound as the system would bind it.
 */
public class Harness {
	public final Application app = RuntimeEnvironment.getApplication();
	public final ContactsStandIn contacts;
	public final OperatorServer server;
	public final ServiceController<SipService> service;
	/** The PCM that the app has written to its audio tracks. */
	public final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
	private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> played.add(data.clone());

	public Harness(String user, String password) throws Exception {
		Field instance = AppSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		contacts = DeviceStandIns.install(app);
		server = new OperatorServer(0, Files.readAllLines(Paths.get("stubs/server/accounts.txt")));
		server.start();
		AppSettings settings = AppSettings.getInstance(app);
		settings.saveAuthIp(InetAddress.getLoopbackAddress().getHostAddress());
		settings.setTlsPort(String.valueOf(server.getPort()));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.operator_code_key), "1001")
				.putString(app.getString(R.string.user_name_key), user).putString(app.getString(R.string.password_key), password)
				.commit();
		AccountPreference.setDefaults(app);
		service = DeviceStandIns.startSipService(app);
		ShadowAudioTrack.addAudioDataListener(player);
	}

	public void close() throws Exception {
		ShadowAudioTrack.removeAudioDataListener(player);
		service.destroy();
		server.stop();
	}

	/** The states of the stateChange broadcasts so far, oldest first. */
	public List<CallState> states() {
		List<CallState> states = new ArrayList<CallState>();
		// a copy: the session's threads add broadcasts while this reads them
		for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
			if (BroadcastActions.stateChange.equals(intent.getAction())) {
				states.add((CallState) intent.getSerializableExtra(BroadcastActions.dialerStateValue));
			}
		}
		return states;
	}

	public CallState lastState() {
		List<CallState> states = states();
		return states.isEmpty() ? null : states.get(states.size() - 1);
	}

	public void register() {
		service.get().initialize();
		DeviceStandIns.await("Registered", () -> lastState() == CallState.STATE_REGISTERED);
	}

	public CallDialog2 callScreen(Intent intent) {
		return Robolectric.buildActivity(CallDialog2.class, intent).setup().get();
	}

	public CallDialog2 dial(String number) {
		return callScreen(new Intent(app, CallDialog2.class).putExtra("dial-number", number));
	}

	/** The call screen that an incoming call opened. */
	public CallDialog2 incomingCallScreen() {
		Intent[] started = new Intent[1];
		DeviceStandIns.await("the call screen", () -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(CallDialog2.class.getName()) && (started[0] = next) != null;
		});
		return callScreen(started[0]);
	}

	public static String status(CallDialog2 screen) {
		return ((android.widget.TextView) screen.findViewById(R.id.call_status)).getText().toString();
	}

	/** Drags the answer pad's handle from the middle to the right (target 0) or the left (target 2). */
	public static void dragPad(CallDialog2 screen, int target) {
		View pad = screen.findViewById(R.id.incomming_pad_view);
		pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
		pad.layout(0, 0, 400, 120);
		float x = target == 0 ? 390 : 10;
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 60, 0));
	}

	/** The VoIP calls in the call log, newest first. */
	public List<ConnectionParams> loggedCalls() {
		return new CallLogDatabase(app).getCallsOfType(2);
	}

	/** Waits, running the main looper, for the server to print a line with the text. */
	public String awaitServer(String text) {
		String[] line = new String[1];
		DeviceStandIns.await("the server to print: " + text, () -> {
			try {
				return (line[0] = server.awaitLine(text, 10)) != null;
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		return line[0];
	}
}
