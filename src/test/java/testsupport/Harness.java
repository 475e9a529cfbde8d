package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ringer.dialerplus.R;
import com.syrono.androiddialer.AccountPreference;
import com.welrarel.config.AppSettings;
import com.welrarel.sip.SipService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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
		service = Robolectric.buildService(SipService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
				service.get().onBind(new Intent(app, SipService.class)));
	}

	public void close() throws Exception {
		service.destroy();
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds, failing after ten seconds.
	 */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public String awaitServer(String text) throws InterruptedException {
		String line = server.awaitLine(text, 10000);
		if (line == null) {
			throw new AssertionError("the server printed no line with: " + text);
		}
		return line;
	}
}
