package testsupport;

import android.app.Application;
import android.preference.PreferenceManager;

import com.ringer.dialerplus.R;
import com.syrono.androiddialer.AccountPreference;
import com.welrarel.config.AppSettings;
import com.welrarel.sip.SipService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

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
		service = DeviceStandIns.startSipService(app);
	}

	public void close() throws Exception {
		service.destroy();
		server.stop();
	}

	public String awaitServer(String text) throws InterruptedException {
		String line = server.awaitLine(text, 10000);
		if (line == null) {
			throw new AssertionError("the server printed no line with: " + text);
		}
		return line;
	}
}
