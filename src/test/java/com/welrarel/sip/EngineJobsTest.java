package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ringer.dialerplus.R;
import com.syrono.androiddialer.RingerDialerActivity;
import com.syrono.androiddialer.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIns;
import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
	private Harness harness;

	@After
	public void tearDown() throws Exception {
		harness.close();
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
		TextView balance = dialer.findViewById(R.id.dialer_balance);
		DeviceStandIns.await("the balance", () -> balance.getText().toString().equals("Balance 12.50 USD"));
	}
}
