package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ringer.dialerplus.R;
import com.welrarel.sip.SipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIns;
import testsupport.Harness;

/**
 * The dialer as a user runs it: the keypad, a picked contact, the call button, the menu, the
 * results that come back, the back button, and the defaults of the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerJobsTest {
	private Harness harness;

	@After
	public void tearDown() throws Exception {
		harness.close();
	}

	private RingerDialerActivity openDialer() throws Exception {
		harness = new Harness("alice", "secret");
		return Robolectric.buildActivity(RingerDialerActivity.class).setup().get();
	}

	private static String number(Activity dialer) {
		return ((EditText) dialer.findViewById(R.id.dialer_number_field)).getText().toString();
	}

	private static void press(Activity dialer, int... ids) {
		for (int id : ids) {
			dialer.findViewById(id).performClick();
		}
	}

	@Test
	public void keypadContactsAndCallButton() throws Exception {
		RingerDialerActivity dialer = openDialer();
		press(dialer, R.id.dialer_button_1, R.id.dialer_button_2, R.id.dialer_button_asterisk, R.id.dialer_button_hash);
		dialer.findViewById(R.id.dialer_button_0).performLongClick();
		assertEquals("12*#+", number(dialer));
		press(dialer, R.id.dialer_button_delete);
		assertEquals("12*#", number(dialer));
		dialer.findViewById(R.id.dialer_button_delete).performLongClick();
		assertEquals("", number(dialer));

		press(dialer, R.id.call_button);
		assertEquals("Enter a number to call", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(dialer).getNextStartedActivity());

		harness.contacts.add("Carol", "+1 555-0100", null);
		press(dialer, R.id.dialer_button_add);
		ShadowActivity.IntentForResult picker = shadowOf(dialer).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		shadowOf(dialer).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
		assertEquals("15550100", number(dialer));

		press(dialer, R.id.call_button);
		Intent call = shadowOf(dialer).getNextStartedActivity();
		assertEquals(CallDialog2.class.getName(), call.getComponent().getClassName());
		assertEquals("15550100", call.getStringExtra("dial-number"));
	}

	@Test
	public void menuResultsStatesBackAndFirstStart() throws Exception {
		harness = new Harness("alice", "secret");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(harness.app);
		prefs.edit().remove(harness.app.getString(R.string.exit_bhv_key)).remove(harness.app.getString(R.string.audio_mode_key)).commit();
		RingerDialerActivity dialer = Robolectric.buildActivity(RingerDialerActivity.class).setup().get();
		assertEquals("0", prefs.getString(harness.app.getString(R.string.exit_bhv_key), null));
		assertNotNull(prefs.getString(harness.app.getString(R.string.audio_mode_key), null));

		Class<?>[] screens = { CallLogActivity2.class, AccountPreference.class, AccountPreferenceAdvance.class, AboutActivity.class };
		for (int item = 1; item <= 4; item++) {
			shadowOf(dialer).clickMenuItem(item);
			assertEquals(screens[item - 1].getName(), shadowOf(dialer).peekNextStartedActivity().getComponent().getClassName());
			if (item == 2) {
				ShadowActivity.IntentForResult settings = shadowOf(dialer).getNextStartedActivityForResult();
				shadowOf(dialer).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("pref_changed", true));
				harness.awaitServer("<- *Login|1001|alice");
			} else if (item == 1) {
				ShadowActivity.IntentForResult log = shadowOf(dialer).getNextStartedActivityForResult();
				shadowOf(dialer).receiveResult(log.intent, Activity.RESULT_OK, new Intent().putExtra("log-data", "5550777"));
				assertEquals("5550777", number(dialer));
			} else {
				shadowOf(dialer).getNextStartedActivity();
			}
		}

		dialer.onServerMessage("Welcome");
		assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
		dialer.onAuthError("Unknown account");
		DeviceStandIns.await("the auth error", () -> ((android.widget.TextView) dialer.findViewById(R.id.dialer_status)).getText()
				.toString().equals("Login failed: Unknown account"));

		dialer.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Minimize", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialer.isFinishing());
		assertEquals(SipService.class.getName(), shadowOf(harness.app).getNextStoppedService().getComponent().getClassName());
	}
}
