package com.syrono.androiddialer;

import static com.ringer.dialerplus.StartDialer.typePreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.TextView;

import com.ringer.dialerplus.R;
import com.syrono.widgets.PasswordPreference;
import com.syrono.widgets.SeekBarPreference;
import com.welrarel.config.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Harness;

/**
 * The account and advanced settings screens as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private Harness harness;

	@After
	public void tearDown() throws Exception {
		harness.close();
	}

	private String key(int resource) {
		return harness.app.getString(resource);
	}

	/** Picks the entry at the index, as the list preference's dialog does. */
	private static void choose(ListPreference preference, int index) {
		String value = preference.getEntryValues()[index].toString();
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			preference.setValue(value);
		}
	}

	@Test
	public void accountScreenSavesOnlyACompleteAccountAndBackRestores() throws Exception {
		harness = new Harness("alice", "secret");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(harness.app);
		prefs.edit().remove(key(R.string.user_name_key)).remove(key(R.string.password_key)).remove(key(R.string.operator_code_key)).commit();
		AccountPreference screen = Robolectric.buildActivity(AccountPreference.class).setup().get();
		android.view.View save = screen.findViewById(R.id.save);
		assertFalse(save.isEnabled());
		typePreference(screen, R.string.user_name_key, "carol");
		typePreference(screen, R.string.password_key, "pw9");
		assertFalse(save.isEnabled());
		PasswordPreference password = (PasswordPreference) screen.findPreference(key(R.string.password_key));
		assertEquals("********", password.getSummary());
		assertTrue((password.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		typePreference(screen, R.string.operator_code_key, "1002");
		assertTrue(save.isEnabled());

		save.performClick();
		AppSettings settings = AppSettings.peekInstance();
		assertEquals("carol", settings.getUsername());
		assertEquals("pw9", settings.getPassword());
		assertEquals("1002", settings.getOperatorCodeString());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("pref_changed", false));
		assertTrue(screen.isFinishing());

		AccountPreference again = Robolectric.buildActivity(AccountPreference.class).setup().get();
		typePreference(again, R.string.user_name_key, "dave");
		shadowOf(again).setIsTaskRoot(false);
		again.onBackPressed();
		assertEquals("carol", prefs.getString(key(R.string.user_name_key), null));
		assertTrue(again.isFinishing());
	}

	@Test
	public void advancedScreenSavesResetsAndOpensBesideTheAccountScreen() throws Exception {
		harness = new Harness("alice", "secret");
		Robolectric.buildActivity(AccountPreference.class).setup();
		AccountPreferenceAdvance screen = Robolectric.buildActivity(AccountPreferenceAdvance.class).setup().get();
		int title = ((TextView) screen.getListView().getAdapter().getView(0, null, screen.getListView()).findViewById(android.R.id.title))
				.getCurrentTextColor();
		assertTrue((Color.luminance(Color.parseColor("#F5F5F5")) + 0.05) / (Color.luminance(title) + 0.05) >= 3);
		int[] checkBoxes = { R.string.silent_mode_key, R.string.waiting_tone_key, R.string.auto_gain_key, R.string.noise_sup_key,
				R.string.enable_bandwidth_key };
		for (int checkBox : checkBoxes) {
			assertTrue(screen.findPreference(key(checkBox)) instanceof CheckBoxPreference);
		}
		int[] lists = { R.string.echo_cancel_key, R.string.audio_mode_key, R.string.bandwidth_option_key, R.string.exit_bhv_key };
		for (int list : lists) {
			assertTrue(screen.findPreference(key(list)) instanceof ListPreference);
		}
		assertTrue(screen.findPreference(key(R.string.mic_gain_key)) instanceof SeekBarPreference);

		ListPreference echo = (ListPreference) screen.findPreference(key(R.string.echo_cancel_key));
		choose(echo, 2);
		assertEquals("Acoustic Echo Canceler", echo.getSummary());
		choose((ListPreference) screen.findPreference(key(R.string.exit_bhv_key)), 2);
		screen.findViewById(R.id.save).performClick();
		assertEquals("2", AppSettings.peekInstance().getEchoCancel());
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(harness.app).getString(key(R.string.exit_bhv_key), null));

		AccountPreferenceAdvance again = Robolectric.buildActivity(AccountPreferenceAdvance.class).setup().get();
		again.findViewById(R.id.reset).performClick();
		assertEquals("0", AppSettings.peekInstance().getEchoCancel());
		assertEquals("0", ((ListPreference) again.findPreference(key(R.string.exit_bhv_key))).getValue());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(harness.app).getInt(key(R.string.mic_gain_key), -1));
		assertTrue(((CheckBoxPreference) again.findPreference(key(R.string.silent_mode_key))).isChecked());
		// back after a reset keeps the defaults and tells the dialer that they changed
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(harness.app);
		shadowOf(again).setIsTaskRoot(false);
		again.onBackPressed();
		assertEquals("0", prefs.getString(key(R.string.echo_cancel_key), null));
		// on a device the back press ends in finish(), which sends the result
		again.finish();
		assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("pref_changed", false));

		Robolectric.buildActivity(AccountPreference.class).setup();
	}
}
