/*
 * Shows a splash layout for two seconds, then opens RingerDialerActivity and finishes, unless back
 * was pressed first. It also starts SipService, binds to it and calls initialize once the binder
 * arrives; onDestroy releases the binding. When the launch only brought an existing task to the
 * front, the activity finishes at once.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ImageView;

import com.ringer.dialerplus.R;
import com.welrarel.sip.SipService;

public class SplashScreen extends Activity {

	private boolean backPressed = false;
	private Thread splashThread;
	private ImageView logoView;

	@Override
	public void onBackPressed() {
		// The splash thread reads this after its sleep and does not open the dialer once it is
		// set.
		backPressed = true;
		splashThread = null;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The task is already running and was only brought to front
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			setContentView(R.layout.splash_screen_layout);

			overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

			Intent intent = new Intent(this, SipService.class);
			startService(intent);
			// Flag 0 means binding alone would not create the service; the startService call
			// before it does that.
			bindService(intent, serviceConnection, 0);

			logoView = (ImageView) findViewById(R.id.welrarel_logo);

			splashThread = new Thread() {
				@Override
				public void run() {
					try {
						// Show the splash for a fixed period of time
						Thread.sleep(2000L);
					} catch (InterruptedException ex) {
					}

					if (!backPressed) {
						Intent intent = new Intent(SplashScreen.this,
								RingerDialerActivity.class);

						startActivity(intent);
						SplashScreen.this.finish();

						overridePendingTransition(R.anim.anim_exit_in,
								R.anim.anim_exit_out);

					}
				}
			};

			splashThread.start();

		}
	}

	private SipService sipService = null;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder binder) {
			sipService = ((SipService.SipBinder) binder).getService();
			if (sipService != null)
				sipService.initialize();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			sipService = null;
		}
	};

	@Override
	protected void onDestroy() {
		// If the activity finished at once because its task was brought to the front, no bind took
		// place and unbindService throws; the catch covers that case.
		try {
			unbindService(serviceConnection);
		} catch (final Exception e) {
		}

		super.onDestroy();
	}

}
