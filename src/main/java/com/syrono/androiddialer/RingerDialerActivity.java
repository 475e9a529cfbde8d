package com.syrono.androiddialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ringer.dialerplus.R;
import com.syrono.utils.ServiceLifecycleHelper;
import com.welrarel.sip.SipService;
import com.welrarel.sip.SipSession2.CallState;

/**
 * The dialer: the keypad, the call button and what the service says of the account.
 */
public class RingerDialerActivity extends Activity implements View.OnClickListener {
	private static final int MENU_CALL_LOG = 1;
	private static final int MENU_ACCOUNT = 2;
	private static final int MENU_ADVANCED = 3;
	private static final int MENU_ABOUT = 4;
	private static final int REQUEST_CALL_LOG = 126;
	private static final int REQUEST_SETTINGS = 127;

	private DialerKeypad keypad;
	private TextView statusView, balanceView;
	private ServiceLifecycleHelper lifecycleHelper;
	private SipService sipService;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			sipService = ((SipService.SipBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_layout);
		// the exit behaviour is one of the defaults, so it is missing only on the first start
		if (!PreferenceManager.getDefaultSharedPreferences(this).contains(getString(R.string.exit_bhv_key))) {
			AccountPreference.setDefaults(this);
		}
		keypad = new DialerKeypad(this, null);
		statusView = (TextView) findViewById(R.id.dialer_status);
		balanceView = (TextView) findViewById(R.id.dialer_balance);
		findViewById(R.id.call_button).setOnClickListener(this);
		lifecycleHelper = new ServiceLifecycleHelper(this);
		lifecycleHelper.registerReceivers();
		bindService(new Intent(this, SipService.class), serviceConnection, 0);
	}

	@Override
	protected void onDestroy() {
		keypad.release();
		lifecycleHelper.unregisterReceivers();
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		String number = keypad.getNumber();
		if (number.isEmpty()) {
			Toast.makeText(this, "Enter a number to call", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, CallDialog2.class);
		intent.putExtra("dial-number", number);
		startActivity(intent);
	}

	public void onCallStateChanged(CallState state, int errorCode) {
		String name = state.name().substring("STATE_".length()).replace('_', ' ').toLowerCase();
		String text = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		statusView.setText(errorCode != 0 ? text + " (" + errorCode + ")" : text);
	}

	public void onBalanceUpdate(String balance) {
		balanceView.setText(balance);
	}

	public void onServerMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void onAuthError(String message) {
		statusView.setText("Login failed: " + message);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CALL_LOG, Menu.NONE, "Call log");
		menu.add(Menu.NONE, MENU_ACCOUNT, Menu.NONE, "Account");
		menu.add(Menu.NONE, MENU_ADVANCED, Menu.NONE, "Advanced settings");
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "About");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CALL_LOG:
			startActivityForResult(new Intent(this, CallLogActivity2.class), REQUEST_CALL_LOG);
			return true;
		case MENU_ACCOUNT:
			startActivityForResult(new Intent(this, AccountPreference.class), REQUEST_SETTINGS);
			return true;
		case MENU_ADVANCED:
			startActivityForResult(new Intent(this, AccountPreferenceAdvance.class), REQUEST_SETTINGS);
			return true;
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == keypad.contactRequestCode) {
			keypad.loadContactNumber(data);
		} else if (requestCode == REQUEST_CALL_LOG) {
			keypad.setNumber(data.getStringExtra("log-data"));
		} else if (requestCode == REQUEST_SETTINGS && data.getBooleanExtra(AccountPreference.prefChangedKey, false)
				&& sipService != null) {
			sipService.initialize();
		}
	}

	/**
	 * Follows the exit behaviour setting: "1" minimizes, "2" closes the app with its service, and
	 * anything else asks which of the two to do.
	 */
	@Override
	public void onBackPressed() {
		String exitBehavior = AccountPreferenceAdvance.getStringPref(this, R.string.exit_bhv_key);
		if (exitBehavior.equals("1")) {
			moveTaskToBack(true);
		} else if (exitBehavior.equals("2")) {
			close();
		} else {
			new AlertDialog.Builder(this).setTitle("Exit").setMessage("Close the dialer or keep it running?")
					.setPositiveButton("Minimize", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							moveTaskToBack(true);
						}
					}).setNegativeButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							close();
						}
					}).show();
		}
	}

	private void close() {
		stopService(new Intent(this, SipService.class));
		finish();
	}
}
