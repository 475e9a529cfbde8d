/*
 * Keeps the local user agent registered and drives its outgoing calls. A REGISTER dialog and an
 * INVITE dialog are created on demand, and incoming responses are offered to the dialogs in a
 * fixed order. Errors and statuses come back through the listener methods, which clear the
 * matching dialog. Registration is refreshed by a repeating wake-up alarm whose broadcast reaches
 * this object's own receiver, so nothing is refreshed until register has run. Every state change
 * goes through service.setState.
 */
package com.welrarel.sip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.welrarel.application.WelrarelApplication;
import com.welrarel.audio2.BroadcastActions;
import com.welrarel.audio2.CallController;
import com.welrarel.audio2.Logger;
import com.welrarel.audio2.NetworkUtils;
import com.welrarel.audio2.SipMessage;
import com.welrarel.sip.SipSession2.CallState;

/**
 * This class will handle call setup and registry of a particular user agent.
 *
 */
public class SipSessionManager implements SipEventListener{
	private SipSession registerDialog;
	private SipSession callDialog;
	/**
	 * Third dialog offered each response in processResponse, after the register and call dialogs.
	 */
	private SipSession pendingDialog;
	private short failureCount = 0;
	private short registrationCount = 0;
	private String callTarget = "";
	private SipSession2 service;
	/**
	 * CSeq start passed to each new REGISTER dialog; nothing here changes it.
	 */
	private int cseqNumber;
	/**
	 * Held only while the refresh broadcast is handled, so the device stays awake for the
	 * re-register.
	 */
	private CallController wakeLock;

	/**
	 * @param service the application service
	 */
	public SipSessionManager(SipSession2 service) {
		this.service = service;
		this.cseqNumber = 0;
		if (this.service!=null)this.service.getContext().registerReceiver(this.alarmReceiver, new IntentFilter(BroadcastActions.sipRegister));
		this.wakeLock = new CallController(service.getContext());
	}
	
	/**
	 * Schedules a repeating alarm that refreshes the registration.
	 * @param delay interval in milliseconds
	 */
	private void scheduleRefresh(long delay){
		// cancelRefresh builds its PendingIntent from the same action and request code 0, so it
		// matches this one. With a delay of 3,600,000 ms the first broadcast fires an hour from
		// now and then hourly.
		if (this.service!=null){
			AlarmManager am = (AlarmManager)service.getContext().getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(BroadcastActions.sipRegister);
			PendingIntent sender = PendingIntent.getBroadcast(service.getContext(), 0, intent, 0);
			am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+delay, delay, sender);
			Logger.log("set Alarm", "" + delay);
		}
	}
	
	
	/**
	 * Cancels the registration refresh alarm.
	 */
	private void cancelRefresh(){
		if (service!=null){
			Intent intent = new Intent(BroadcastActions.sipRegister);
			PendingIntent sender = PendingIntent.getBroadcast(this.service.getContext(), 0, intent, 0);
			AlarmManager am = (AlarmManager)service.getContext().getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
		}
	}
	
	/**
	 * Refresh the registration of a UA
	 * @throws Exception on error
	 */
	public void refresh() throws Exception{
		// A missing register dialog is created first, so this also works after a failed
		// registration cleared it.
		if (this.registerDialog == null) this.register();
		if ((this.registerDialog != null)) this.registerDialog.startRegister(0); 
	}
	
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-registers only when a register dialog exists and the network is connected; an
			// exception from startRegister is swallowed so the wake lock is still released.
			if (intent.getAction().equals(BroadcastActions.sipRegister)){
				wakeLock.acquire();
					try{
						if (registerDialog!=null && service!=null && 
						NetworkUtils.isNetworkConnected((ConnectivityManager)service.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))){
							registerDialog.startRegister(0);
						}
					}catch (Exception e){
						
					}
				wakeLock.release();
			}
		}
	};
	
	/**
	 * Remove UA registration
	 */
	public void onRegistrationFailed(int code){
		if (this.registerDialog != null) registerDialog.clearTransaction();
		this.registerDialog = null;
		// A 403 gives FORBIDDEN with code 0; any other code, including 0 from onError, gives
		// UNREGISTERED with that code. Cancelling the alarm stops refreshes for the cleared
		// dialog.
		if (code == 403){
			this.onResponse(CallState.STATE_FORBIDDEN, 0);
		}else{
			this.onResponse(CallState.STATE_UNREGISTERED, code);
		}
		cancelRefresh();
	}
	
		
	/**
	 * Handles incoming responses from the SIP server
	 * @param response: the SIP response from the server
	 * @throws Exception for any error generated
	 */
	public void processResponse(SipMessage response) throws Exception{
			
		// A dialog has handled the response when handleIncoming returns without throwing. An
		// exception passes it on in the order register, call, pending, and if none accepts it the
		// caller gets an exception.
		boolean processed = false;
		
		if ((this.registerDialog != null) && (!processed)){
			try{
				this.registerDialog.handleIncoming(response);
				processed = true;
			}catch (Exception e){
				processed = false;
			}
		}
		
		if ((this.callDialog != null) && !(processed)){
			try{
				this.callDialog.handleIncoming(response);
				processed = true;
			}catch (Exception e){
				processed = false;
			}
		}
		
		if ((this.pendingDialog != null) && !(processed)){
			try{
				this.pendingDialog.handleIncoming(response);
				processed = true;
			}catch (Exception e){

			}	
		}
		
		if (!processed){
				throw new Exception("Not processed by UAC");
		}
		
	
	}

	@Override
	public void onResponse(CallState state, int code){
		this.service.setState(state, code);
	}
	
	/**
	 * Start a SIP call
	 * @throws Exception if called twice before the call has been ended
	 * @param callTarget
	 */
	public void startCall(String callTarget) throws Exception{
		if (this.callDialog != null){
			throw new Exception("A SIP Dialog already exists");
		}
		this.onResponse(CallState.STATE_INVITING, 0);
		// 30,000 ms plus a random share of another 30,000, truncated to int, so 30,000 to 59,999;
		// a random value of 0.5 gives 45,000.
		int interval = 30*1000;
		interval += (int)(Math.random() * 30*1000);
		this.callDialog = new SipSession(this.service, "INVITE", this, callTarget, interval);
		this.callTarget = callTarget;
		this.callDialog.startInvite();
	}
	
	@Override
	public void onError(String method, int errorCode) {
		// Both handled methods pass code 0; other methods are ignored.
		if (method.equals("REGISTER")){
			this.onRegistrationFailed(0);
		}else if (method.equals("INVITE")){
			this.onCallEnded(0);
		}
	}


	@Override
	public void onStatus(String method, int dialogState, int statusCode) {
		// A REGISTER status of 403 leads to FORBIDDEN through onRegistrationFailed.
		if (method.equals("REGISTER")){
			this.onRegistrationFailed(statusCode);
		}else if (method.equals("INVITE")){
			this.onCallEnded(statusCode);
		}
	}
	
	
	/**
	 * Registers the SIP agent to the SIP server
	 * @throws Exception if registerDialog already exists
	 */
	public void register() throws Exception{
		// A second call without a failure in between throws. The old alarm is cancelled before the
		// new one is set, so one repeating refresh exists, its period the dialog's expiry times
		// 1000.
		if (this.registerDialog != null){
			throw new Exception("A SIP Dialog already exists");
		}
		String to = this.service.getCallSession().getAccount().getUserName();
		this.registerDialog = new SipSession(this.service, "REGISTER", this, to, this.cseqNumber);
		if (this.registerDialog != null){
			cancelRefresh();
			scheduleRefresh(this.registerDialog.getExpires() * 1000);
			this.registrationCount++;
		}
	
	}
	

	public void onCallEnded(int code){
		// Does nothing without a call dialog. After CALL_END the state is REGISTERED if a register
		// dialog exists, otherwise UNREGISTERED.
		if (this.callDialog!=null){
			if (callDialog!=null){
				try{
					this.callDialog.clearTransaction();
				}catch (Exception e){
					
				}
				this.callDialog = null;
			}
			this.onResponse(CallState.STATE_CALL_END, code);
			if (registerDialog!=null){
				this.onResponse(CallState.STATE_REGISTERED, 0);
			}else{
				this.onResponse(CallState.STATE_UNREGISTERED, 0);
			}
			this.service.getCallSession().close();
		}
	}
		
	
	/**
	 * Unregister the UA
	 * @throws Exception on error
	 */
	public void unregister() throws Exception {
		// Nothing happens while loggingEnabled is true. Otherwise the timer stops and an
		// unregister is sent only in the REGISTERED state; the dialog reference is kept.
		if (!(WelrarelApplication.loggingEnabled)){
			if (this.registerDialog!=null)this.registerDialog.stopTimer();
			if((this.registerDialog != null) && (this.service.getState() == CallState.STATE_REGISTERED)){
					this.registerDialog.unregister();
		}
		}
	}
	
	public void setExpires(int expires){
		// No effect without a register dialog; the alarm keeps the period set in register.
		if (this.registerDialog != null) this.registerDialog.setExpires(expires);
	}

	public boolean hasCall(){
		return (this.callDialog != null);
	}
	
	/**
	 * Hangs up the current call
	 * @throws Exception
	 */
	public void hangUp() throws Exception{
		if (this.callDialog == null){
			throw new Exception("No call in progress");
		}
		// A connected call gets bye, an inviting or ringing one gets cancel, and other states
		// leave the dialog as it is.
		if (this.service.getState() == CallState.STATE_CONNECTED){
			this.callDialog.bye();
		}else if ((this.service.getState() == CallState.STATE_INVITING) ||
				  (this.service.getState() == CallState.STATE_RINGING)){
			this.callDialog.cancel();
		}
	}

	/**
	 * Destroys this instance
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		// Runs only when the garbage collector finalizes this object; unregistering a receiver
		// that is not registered throws, which is ignored.
		super.finalize();
		cancelRefresh();
		if (this.service!=null){
        	try{
        		this.service.getContext().unregisterReceiver(this.alarmReceiver);
        	}catch (Exception e){
        		
        	}
		}
    }
}
