package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ringer.dialerplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The dial rules and about screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesAndAboutJobsTest {
	private static void addRule(RulesActivity rules, int choice, String input) {
		rules.findViewById(R.id.add).performClick();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
		choices.performItemClick(null, choice, 0);
		shadowOf(Looper.getMainLooper()).idle();
		if (input != null) {
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) prompt.findViewById(R.id.input_box)).setText(input);
			prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String shown(RulesActivity rules) {
		ListAdapter adapter = ((ListView) rules.findViewById(android.R.id.list)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(adapter.getItem(i)).append(';');
		}
		return sb.toString();
	}

	@Test
	public void rulesAreAddedShownSavedAndLoaded() {
		ActivityController<RulesActivity> controller = Robolectric.buildActivity(RulesActivity.class).setup();
		RulesActivity rules = controller.get();
		addRule(rules, 0, "5");
		addRule(rules, 1, null);
		addRule(rules, 2, "123");
		addRule(rules, 3, null);
		// digits are kept as typed, leading zeros and numbers past an int's range alike
		addRule(rules, 2, "00123456789");
		assertEquals("4 Sec Pause;Wait;123 Dtmf;Pin;00123456789 Dtmf;", shown(rules));
		controller.pause();
		assertEquals(",,|;|123|p|00123456789|", RuntimeEnvironment.getApplication().getSharedPreferences("com.welrarel.dialer.pref",
				Context.MODE_PRIVATE).getString("voilloduorules", null));

		RulesActivity reopened = Robolectric.buildActivity(RulesActivity.class).setup().get();
		assertEquals("4 Sec Pause;Wait;123;Pin;00123456789;", shown(reopened));
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		assertTrue(text, text.startsWith("Dialer Plus version 1.0.0"));
	}
}
