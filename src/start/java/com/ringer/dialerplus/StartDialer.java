package com.ringer.dialerplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrono.androiddialer.AccountPreference;
import com.syrono.androiddialer.RingerDialerActivity;
import com.syrono.androiddialer.SplashScreen;
import com.welrarel.config.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.DeviceStandIns;
import standin.OperatorServer;

/**
 * The start command (not a test): starts the stand-in operator server on the loopback address,
 * points the app at it and types the account in the account screen as a user would, starts the
 * app from its splash screen, waits for the dialer to show Registered, prints the dialer's status
 * and the notification, saves a screenshot of the dialer to target/dialer.png and stops. The
 * README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDialer {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceStandIns.install(app);
		OperatorServer server = new OperatorServer(0, Files.readAllLines(Paths.get("stubs/server/accounts.txt")));
		server.start();
		AppSettings settings = AppSettings.getInstance(app);
		settings.saveAuthIp(InetAddress.getLoopbackAddress().getHostAddress());
		settings.setTlsPort(String.valueOf(server.getPort()));

		AccountPreference account = Robolectric.buildActivity(AccountPreference.class).setup().get();
		typePreference(account, R.string.user_name_key, "alice");
		typePreference(account, R.string.password_key, "secret");
		typePreference(account, R.string.operator_code_key, "1001");
		account.findViewById(R.id.save).performClick();

		DeviceStandIns.startSipService(app);
		Robolectric.buildActivity(SplashScreen.class).setup();
		DeviceStandIns.await("the dialer", () -> shadowOf(app).peekNextStartedActivity() != null);
		RingerDialerActivity dialer = Robolectric.buildActivity(RingerDialerActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		TextView status = dialer.findViewById(R.id.dialer_status);
		TextView balance = dialer.findViewById(R.id.dialer_balance);
		DeviceStandIns.await("Registered", () -> status.getText().toString().equals("Registered"));
		DeviceStandIns.await("the balance", () -> balance.length() > 0);
		System.out.println("Dialer status: " + status.getText() + ", " + balance.getText());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		View content = notification.contentView.apply(app, new FrameLayout(app));
		System.out.println("Notification: " + ((TextView) content.findViewById(R.id.acc_text)).getText()
				+ ((TextView) content.findViewById(R.id.status_text)).getText());

		View root = dialer.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/dialer.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/dialer.png");
		server.stop();
	}

	/**
	 * Opens the preference's dialog from the settings list, types the text and presses OK.
	 */
	public static void typePreference(PreferenceActivity activity, int keyResource, String text) {
		EditTextPreference preference = (EditTextPreference) activity.findPreference(activity.getString(keyResource));
		activity.getListView().performItemClick(null, preference.getOrder(), 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		preference.getEditText().setText(text);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
