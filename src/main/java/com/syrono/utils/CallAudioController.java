/*
 * Blanks the screen during a call by showing a fullscreen black dialog when the proximity sensor
 * reports its lowest reading seen so far. When the sensor reports its highest reading, it
 * dismisses the dialog and briefly wakes the screen. setActive(true) registers the sensor
 * listener, and setActive(false) unregisters it, removes the dialog and wakes the screen. Readings
 * are ignored while the controller is inactive.
 */
package com.syrono.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.ringer.dialerplus.R;

public class CallAudioController implements SensorEventListener {
    private final double upperLimit = 5000.0;
    private final double lowerLimit = -5000.0;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean active = false;
    private Dialog dialog;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    /**
     * Both extremes start outside the ±5000 range so the first real reading replaces both; they
     * are never reset, even across stop and start.
     */
    private double maxValue = lowerLimit;
    private double minValue = upperLimit;
    
    public CallAudioController(Activity activity) {
    	dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    	dialog.setContentView(R.layout.proximity_layout);
        dialog.setTitle(null);
    	sensorManager = (SensorManager) activity.getSystemService(
    			Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(
        		Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) activity
                .getSystemService(Activity.POWER_SERVICE);
        try {
        	// If creating the lock throws, the exception is swallowed and wakeLock stays null.
        	wakeLock = powerManager.newWakeLock(
            		PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
            		| PowerManager.ON_AFTER_RELEASE, "welrarel");
        } catch (Exception e) {}
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {    
		if (!active) return;
		maxValue  = Math.max(event.values[0], maxValue);
		minValue  = Math.min(event.values[0], minValue);
		// Example: readings 5, 0, 5 give min = max = 5 (equals max, so dismiss), then min 0
		// (equals min, so show), then 5 again (equals max, so dismiss). A reading strictly between
		// the two extremes does nothing.
		if (minValue != upperLimit && maxValue != lowerLimit) {
			if (event.values[0] == maxValue) {
				dismissAndWake();
			} else if (event.values[0] == minValue) {
				showDialog();
			}
		}
	}
	
	private void dismissAndWake() {
		try {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			try {
				dialog.dismiss();
			} catch (Exception e) {}
			// Acquiring turns the screen on, and releasing with ON_AFTER_RELEASE resets the
			// user-activity timer, so the screen stays on for a while afterwards without the lock
			// being held.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {}
	}
	
	private void showDialog() {
		try {
			if (active) dialog.show();
		} catch (Exception e) {}
	}
	
	public void stop() {
		try {
			sensorManager.unregisterListener(CallAudioController.this);
		} catch (Exception e) {}
		if (dialog != null)
			dialog.dismiss();
	}
	
	public void setActive(boolean isActive) {
		// active is set before stop or start runs, so onSensorChanged and showDialog already see
		// the new state.
		this.active = isActive; 
		if (!isActive) {
			try {
				stop();
				dismissAndWake();
			} catch (Exception e) {}
		} else {
			try {
				start();
			} catch (Exception e) {}
		}
	}
	
	public void start() {
		try {
			sensorManager.registerListener(
    			CallAudioController.this, proximitySensor,
    			SensorManager.SENSOR_DELAY_UI);
		} catch (Exception e) {}
	}
	
	public void dismissDialog() {
		if (dialog != null) dialog.dismiss();
	}
}
