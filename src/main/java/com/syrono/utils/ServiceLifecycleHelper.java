/*
 * Routes broadcasts from the call service to the activity that owns the helper. State changes and
 * error messages go to RingerDialerActivity or CallDialog2, while authentication errors and
 * balance updates go only to RingerDialerActivity. Each receiver is a field, so registerReceivers
 * and unregisterReceivers act on the same instances. The two must be called as a pair, because
 * Context.unregisterReceiver throws IllegalArgumentException for a receiver that was never
 * registered.
 */
package com.syrono.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syrono.androiddialer.CallDialog2;
import com.syrono.androiddialer.RingerDialerActivity;
import com.welrarel.audio2.BroadcastActions;
import com.welrarel.audio2.Logger;
import com.welrarel.sip.SipSession2.CallState;

public class ServiceLifecycleHelper {
	private Activity activity;
	
	/**
	 * Each receiver re-checks the action even though its filter matches only that one action.
	 */
	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.log("Receive balance update broadcast " + action);
			if (action.equals(BroadcastActions.balanceResponse)) {
				String balanceResponseMessage = intent.getStringExtra(BroadcastActions.balanceData);
				// A null balance message is dropped without notifying the activity.
				if (balanceResponseMessage != null) {
					if (ServiceLifecycleHelper.this.activity instanceof RingerDialerActivity) {
						((RingerDialerActivity)ServiceLifecycleHelper.this.activity).onBalanceUpdate(balanceResponseMessage);
					}
				}
			}
		}
	};
	
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BroadcastActions.stateChange)) {
				// The state arrives as a serialized CallState, and the error code defaults to 0
				// when the extra is absent.
				CallState state = (CallState)intent.getSerializableExtra(BroadcastActions.dialerStateValue);
				int errorCode = intent.getIntExtra(BroadcastActions.dialerErrorCode, 0);
				if (ServiceLifecycleHelper.this.activity instanceof RingerDialerActivity) {
					((RingerDialerActivity)ServiceLifecycleHelper.this.activity).onCallStateChanged(state, errorCode);
				} else if (ServiceLifecycleHelper.this.activity instanceof CallDialog2) {
					((CallDialog2)ServiceLifecycleHelper.this.activity).onCallStateChanged(state, errorCode);
				}
			}
		}
	};
	
	private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BroadcastActions.stateError)) {
				String errorMessage = intent.getStringExtra(BroadcastActions.dialerErrorMessage);
				// Activities of any other type ignore the message.
				if (ServiceLifecycleHelper.this.activity instanceof RingerDialerActivity) {
					((RingerDialerActivity)ServiceLifecycleHelper.this.activity).onServerMessage(errorMessage);					
				}
                else if (ServiceLifecycleHelper.this.activity instanceof CallDialog2) {
                    ((CallDialog2)ServiceLifecycleHelper.this.activity).onServerMessage(errorMessage);
                }
			}
		}
	};
	
	private BroadcastReceiver authErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BroadcastActions.authError)) {
				String message = intent.getStringExtra(BroadcastActions.dialerStateValue);				
				if (ServiceLifecycleHelper.this.activity instanceof RingerDialerActivity) {
					((RingerDialerActivity)ServiceLifecycleHelper.this.activity).onAuthError(message);					
				}				
			}			
		}
	};
	
	public ServiceLifecycleHelper(Activity activity) {
		// Only the two supported activity types are kept; for any other activity the field stays
		// null.
		if (activity instanceof RingerDialerActivity) {
			this.activity = activity;
		} else if (activity instanceof CallDialog2) {
			this.activity = activity;
		}
	}
	
	public void registerReceivers() {
		activity.registerReceiver(stateReceiver, new IntentFilter(BroadcastActions.stateChange));
		activity.registerReceiver(errorReceiver, new IntentFilter(BroadcastActions.stateError));
		
		// Only the main dialer activity listens for authentication errors and balance updates.
		if (activity instanceof RingerDialerActivity) {
			activity.registerReceiver(authErrorReceiver, new IntentFilter(BroadcastActions.authError));
			activity.registerReceiver(balanceReceiver, new IntentFilter(BroadcastActions.balanceResponse));
			Logger.log("Balance receiver registered");
		}					
	}
	
	public void unregisterReceivers() {
		activity.unregisterReceiver(stateReceiver);
		activity.unregisterReceiver(errorReceiver);

		// Uses the same condition as registerReceivers, so exactly the receivers registered there
		// are removed.
		if (activity instanceof RingerDialerActivity) {
			activity.unregisterReceiver(authErrorReceiver);
			activity.unregisterReceiver(balanceReceiver);
		}
	}
}
