/*
 * Runs the full-screen screen for one SIP call, incoming or outgoing. onCreate starts and binds
 * SipService and reads the "incomming-call" and "dial-number" extras. An incoming call shows the
 * slide pad and rings; an outgoing call plays a looping waiting tone. Binding (outgoing) or the
 * answer trigger (incoming) enters onCallConnected, which hands the call to the service.
 * onCallStateChanged and onServerMessage react to call progress: STATE_CONNECTED starts the
 * chronometer, and the end paths run terminateCall. terminateCall tears down only once, logs the
 * call, and scheduleFinish or finish returns to RingerDialerActivity.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.syrono.calllog.CallLogDatabase;
import com.syrono.calllog.ContactPhoto;
import com.syrono.utils.CallAudioController;
import com.syrono.utils.ContactPhotoLoader;
import com.syrono.utils.ServiceLifecycleHelper;
import com.syrono.widgets.Dialpad;
import com.syrono.widgets.WelrarelPadView;
import com.ringer.dialerplus.R;
import com.welrarel.audio2.Utils;
import com.welrarel.config.ConnectionParams;
import com.welrarel.session.AuthReply;
import com.welrarel.sip.SipService;
import com.welrarel.sip.SipSession2;

import java.io.IOException;

/**
 * Receives clicks from its own toggles and end button, key presses from the DTMF pad, and answer
 * or decline triggers from the slide pad.
 */
public class CallDialog2 extends Activity implements View.OnClickListener,
        Dialpad.OnDialKeyListener, WelrarelPadView.OnTriggerListener {
    private WelrarelPadView padView;
    private Dialpad dtmfPad;
    private ContactPhoto callerInfo;
    private SipService sipService = null;
    /**
     * connected is set by onCallConnected and STATE_CONNECTED and cleared at the end of
     * terminateCall. incomingCall comes from the intent. userHungUp is set only by the decline
     * trigger.
     */
    private boolean connected, incomingCall, userHungUp;
    /**
     * Each worker loops or sleeps until it is interrupted: ringThread pings the pad, vibrateThread
     * pulses the vibrator, and endThread closes the screen after a delay.
     */
    private Thread ringThread, vibrateThread, endThread;
    private TextView statusText;
    private Vibrator vibrator;
    /**
     * -1 means silent mode was not applied, and terminateCall restores the ringer mode only when
     * this holds a saved value.
     */
    private int ringerModeBeforeSilence = -1;
    public Chronometer callTimer, remoteTimer;
    private ToggleButton speakerToggle, dtmfToggle, muteToggle, bluetoothToggle;
    public ImageButton clearButton;
    /**
     * Both players stay referenced after release, so the stop methods can be called again on them.
     */
    private MediaPlayer ringtonePlayer, waitingTonePlayer;
    private Handler handler;
    /**
     * endScheduled is never reset, so scheduleFinish starts its delayed close at most once per
     * screen. timerRunning is true only between startTimer and stopTimer or onCallConnected.
     */
    private boolean endScheduled = false, timerRunning;

    private CallLogDatabase callLogStore;
    private long callStartTime;
    private AudioManager audioManager;
    private String dialNumber;
    /**
     * These fields are captured when the speaker toggle turns the speaker on and restored when it
     * turns it off.
     */
    private int savedAudioMode;
    private boolean speakerWasOn;
    private int savedRingerMode;
    /**
     * Set to this in onCreate, so hostActivity.audioManager is the same object as audioManager. It
     * must be assigned before initViews, which reads it.
     */
    private CallDialog2 hostActivity;
    private ServiceLifecycleHelper lifecycleHelper;
    private final String limitMessage = "CALL LIMIT EXCEED";
    /**
     * Starts true. The first terminateCall clears it, so the teardown, hang-up and logging run
     * once and later calls return 0 right after disabling the controls.
     */
    private boolean terminationPending = true;
    private CallAudioController audioController;
    /**
     * Stays null until the first PHONE_STATE broadcast arrives. A non-null value means the
     * listener is registered and must be removed in onDestroy.
     */
    private CallStateListener phoneStateListener;

    /**
     * GONE rather than INVISIBLE, so a hidden pad takes no layout space.
     */
    private void setPadVisible(boolean visible){
        if(visible){
            this.padView.setVisibility(View.VISIBLE);
        }else{
            this.padView.setVisibility(View.GONE);
        }
    }

    /**
     * Logs an outgoing call as OUTGOING_CALL, a declined incoming call as INCOMING_CALL with
     * duration "0", an unanswered one as MISSED_CALL with a missed-call notification, and an
     * answered one as INCOMING_CALL with its real duration.
     */
    private void logCall(String duration) {
        // The returned record is filled below with duration, type and date before it is stored.
        ConnectionParams call = ContactPhotoLoader.lookupPhoneContact(this, this.dialNumber);
        call.setDuration(duration);

        // Branch order matters. terminateCall calls this before it clears connected. So an
        // answered incoming call reaches the last branch and keeps the chronometer duration it was
        // given, for example "65000" for 65 s of talk time.
        if (!this.incomingCall) {
            call.setType(ConnectionParams.OUTGOING_CALL);
        } else if (this.userHungUp) {
            call.setType(ConnectionParams.INCOMING_CALL);
            call.setDuration("0");
        } else if (connected == false) {
            call.setType(ConnectionParams.MISSED_CALL);
            ContactPhotoLoader.showNotification(this, "Missed call", this.dialNumber);
            call.setDuration("0");

        } else {
            call.setType(ConnectionParams.INCOMING_CALL);
        }
        // The date is callStartTime in epoch milliseconds. It is set in onCreate for incoming
        // calls and again in onCallConnected.
        call.setDate(Long.toString(this.callStartTime));
        try {
            String account = AuthReply.getInstance().getUserNumber();

            // calls to the user's own number are not logged
            if (account == null || !this.dialNumber.equals(account)) {
                // Any exception from the account lookup or the insert is dropped, so a failed log
                // entry never interrupts call teardown.
                this.callLogStore.insertCallWithRoute(call, 2);
            }
        } catch (Exception e) {
        }
    }

    private void playWaitingTone() {
        // Plays only when the waiting-tone preference is on. If the asset cannot be opened, afd
        // stays null and the call proceeds in silence.
        if (AccountPreference.getBooleanPref(this, R.string.waiting_tone_key)) {
            AssetFileDescriptor afd = null;

            try {

                afd = getAssets().openFd("waitingtone.mp3");
            } catch (IOException e) {
            }
            if (afd != null) {
                Utils.setAudioMode(CallDialog2.this, this.audioManager);
                this.waitingTonePlayer = new MediaPlayer();

                try {
                    this.waitingTonePlayer.setDataSource(
                            afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    // Loops until stopWaitingTone runs, at STATE_RTP, STATE_CONNECTED,
                    // STATE_CALL_END or onDestroy.
                    this.waitingTonePlayer.setLooping(true);
                    this.waitingTonePlayer.prepare();
                    this.waitingTonePlayer.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // the player keeps its own copy of the descriptor
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * May run several times per call. If stop throws, for example on a player that is already
     * released, a second reset-and-release is tried and its errors are dropped.
     */
    private void stopWaitingTone() {
        if (this.waitingTonePlayer != null) {
            try {
                this.waitingTonePlayer.stop();
                this.waitingTonePlayer.reset();
                this.waitingTonePlayer.release();
            } catch (Exception e) {
                try {
                    this.waitingTonePlayer.reset();
                    this.waitingTonePlayer.release();
                } catch (Exception e1) {

                }
            }
        }
    }

    /**
     * Fills the caller views and, for an incoming call, starts ringing.
     */
    private void updateCallerView() {
        if (this.callerInfo != null) {
            TextView callerNumber = (TextView) this
                    .findViewById(R.id.caller_number);
            callerNumber.setText(this.callerInfo.getNumber());
            TextView callerName = (TextView) this.findViewById(R.id.caller_name);
            callerName.setText(this.callerInfo.getName());
            ImageView callerImg = (ImageView) this.findViewById(R.id.contact_img);
            callerImg.setImageBitmap(this.callerInfo.getImage());
            TextView dName = (TextView) this.findViewById(R.id.dialer_name);
            dName.setText(ContactPhotoLoader.getAppName(this));

            // Only incoming calls post a notification, start the pad pinger and ring. Outgoing
            // calls rely on the waiting tone started in onCreate.
            if (this.incomingCall) {
                if (this.dialNumber != null) {
                    ContactPhotoLoader.showNotification(this, "Incoming call", this.dialNumber);

                }

                // Interrupting any earlier pinger keeps at most one thread pinging the pad.
                if (this.ringThread != null) {
                    this.ringThread.interrupt();
                    this.ringThread = null;
                }

                // pings the answer pad every two seconds
                this.ringThread = new Thread() {
                    @Override
                    public void run() {
                        // The loop ends only when an interrupt lands during sleep, which onTrigger
                        // and onDestroy cause.
                        while (true) {
                            // ping touches a view, so each ping is marshalled onto the UI thread.
                            runOnUiThread(new UiUpdater());
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                };

                if (this.ringThread != null) {
                    this.ringThread.start();
                }

                startRingtone();
            }
        }
    }

    private class UiUpdater implements Runnable {
        public UiUpdater() {
            new Thread().start();
        }

        @Override
        public void run() {
            // Guards against the pad view being unset when the posted ping runs.
            if (CallDialog2.this.padView != null) {
                CallDialog2.this.padView.ping();
            }

        }

    }

    private void startVibration() {
        // Stops any earlier pulse thread so two threads never vibrate at once.
        if (this.vibrateThread != null) {
            this.vibrateThread.interrupt();
        }

        this.vibrateThread = new Thread() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // Waits 2 s before each 450 ms pulse, so the first pulse comes 2 s after ringing
                // starts. An interrupt that arrives during vibrate leaves the flag set, and the
                // next sleep ends the loop.
                while (true) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    vibrator.vibrate(450);
                }
            }
        };
        if (this.vibrateThread != null) {
            this.vibrateThread.start();
        }
    }

    private void startRingtone() {

        // Audio goes back to MODE_NORMAL for ringing, since the waiting tone path may have changed
        // the mode.
        this.audioManager.setMode(AudioManager.MODE_NORMAL);

        if (this.ringtonePlayer != null) {
            this.ringtonePlayer.stop();
        }

        // The ringer mode picks the alert: normal gives a looping default ringtone plus vibration,
        // vibrate gives pulses only, and silent gives nothing.
        switch (this.audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                this.ringtonePlayer = MediaPlayer.create(this,
                        Settings.System.DEFAULT_RINGTONE_URI);

                this.ringtonePlayer.setLooping(true);
                try {
                    // MediaPlayer.create returns an already prepared player, so this prepare
                    // throws IllegalStateException, which is ignored before start.
                    this.ringtonePlayer.prepare();
                } catch (IllegalStateException e) {
                } catch (IOException e) {
                }
                this.ringtonePlayer.start();

                startVibration();

                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                startVibration();
                break;

            case AudioManager.RINGER_MODE_SILENT:
                break;
        }
    }

    private void stopRingtone() {
        // Also ends the vibration loop, so one call silences both forms of ringing.
        if (this.vibrateThread != null) {
            this.vibrateThread.interrupt();
        }

        try {
            if (this.ringtonePlayer != null) {
                if (this.ringtonePlayer.isPlaying()) {
                    this.ringtonePlayer.stop();
                }
                this.ringtonePlayer.reset();
                this.ringtonePlayer.release();
            }
        } catch (Exception e) {

            try {
                this.ringtonePlayer.reset();
                this.ringtonePlayer.release();
            } catch (Exception e1) {

            }

        }

    }

    /**
     * Entered when the service binds for an outgoing call or when an incoming call is answered. It
     * marks the call live before the service is asked to start it.
     */
    private void onCallConnected() {
        this.audioController.setActive(true);
        this.callStartTime = System.currentTimeMillis();
        this.connected = true;
        // The user's ringer mode is saved before silencing, and terminateCall puts it back.
        if (AccountPreference.getBooleanPref(this, R.string.silent_mode_key)) {
            this.ringerModeBeforeSilence = this.audioManager.getRingerMode();
            this.audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        // The chronometer is reset but left stopped. startTimer on STATE_CONNECTED starts it, so
        // only talk time is counted; if that state never arrives, stopTimer returns 0.
        this.callTimer.setBase(SystemClock.elapsedRealtime());
        this.callTimer.stop();
        this.timerRunning = false;

        if (this.incomingCall) {
            this.statusText.setText("Connected");
        } else {
            this.statusText.setText("Calling..");
        }
        this.muteToggle.setChecked(false);
        // The speaker toggle starts out mirroring the device's actual speakerphone state.
        this.speakerToggle.setChecked(this.hostActivity.audioManager
                .isSpeakerphoneOn());
        // With Bluetooth A2DP audio on, the Bluetooth toggle is checked and SCO is started so call
        // audio uses the headset.
        if (isBluetoothAudioActive()) {
            bluetoothToggle.setChecked(true);
            this.hostActivity.audioManager.setBluetoothScoOn(true);
            this.hostActivity.audioManager.startBluetoothSco();
        }
        if (this.sipService != null) {
            this.sipService.startCall(this.incomingCall, this.dialNumber);
        } else {
            // Without a bound service the call cannot start, so the screen just closes.
            scheduleFinish();
        }
    }

    /**
     * Closes the screen 1.7 s later: 1.5 s, then "Call End" is shown, then 0.2 s more. An
     * interrupt during either sleep cancels the close; finish interrupts it too.
     */
    private void scheduleFinish() {
        if (this.endScheduled == false) {
            // mHandler posts to the thread that calls scheduleFinish, which is where the status
            // text update runs.
            final Handler mHandler = new Handler();
            this.endScheduled = true;

            if (this.endThread != null) {
                this.endThread.interrupt();
            }

            // shows "Call End" briefly, then closes the screen
            this.endThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        return;
                    }

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            statusText.setText("Call End");

                        }
                    });

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // finish runs on this worker thread, not the UI thread.
                    finish();
                    endThread = null;
                }
            };
            this.endThread.start();
        }
    }

    private boolean isBluetoothAudioActive() {
        // Reports A2DP only, not whether SCO is connected.
        return this.hostActivity.audioManager.isBluetoothA2dpOn();
    }

    /**
     * Returns talk time in milliseconds, or 0 on any repeat call. code identifies the reason: 0
     * for a local end, 101 for the call limit, 102 for "NVC", 103 for a GSM call, otherwise the
     * value passed by onCallStateChanged.
     */
    public long terminateCall(boolean fromServer, int code) {

        // The controls are disabled on every call, including repeats, before the once-only guard
        // below.
        this.bluetoothToggle.setEnabled(false);
        this.muteToggle.setEnabled(false);
        this.speakerToggle.setEnabled(false);
        this.dtmfToggle.setEnabled(false);
        this.clearButton.setEnabled(false);

        if (code != 0) {
            this.statusText.setText("Terminating..");
        } else {
            this.statusText.setText("Terminating..");
        }
        this.clearButton.setBackgroundColor(Color.parseColor("#aa424242"));

        long elapsedTime = 0;

        if (this.terminationPending) {
            this.terminationPending = false;
        } else {
            return elapsedTime;
        }

        this.audioController.setActive(false);

        this.hostActivity.audioManager.setSpeakerphoneOn(false);

        this.muteToggle.setChecked(false);

        if (AccountPreference.getBooleanPref(this, R.string.silent_mode_key)
                && this.ringerModeBeforeSilence != -1) {
            this.audioManager.setRingerMode(this.ringerModeBeforeSilence);
        }

        // A local end asks the service to hang up. A server-side end, or no bound service,
        // schedules the delayed close instead.
        if (this.sipService != null && fromServer == false) {
            this.sipService.hangUp();
        } else {
            scheduleFinish();
        }

        try {
            if (this.vibrator != null) {
                this.vibrator.vibrate(50);
            }
        } catch (Exception e) {

        }

        // The timer is stopped before logging so the duration is known. For example, a base of
        // 100000 stopped at 165000 logs "65000".
        elapsedTime = stopTimer();

        logCall(Long.toString(elapsedTime));

        // connected is cleared only after logCall, because logCall reads it to tell answered calls
        // from missed ones.
        this.connected = false;

        this.bluetoothToggle.setChecked(false);

        return elapsedTime;
    }

    /**
     * Relies on onCreate having set padView and hostActivity first. remoteTimer resolves to the
     * same chronometer as callTimer, because hostActivity is this activity.
     */
    public void initViews() {
        this.padView.setOnTriggerListener(this);
        this.padView.setPointsMultiplier(8);

        this.clearButton = (ImageButton) findViewById(R.id.clearCallButton);
        this.statusText = (TextView) findViewById(R.id.call_status);
        this.callTimer = (Chronometer) findViewById(R.id.ellapsedTime);
        this.remoteTimer = (Chronometer) this.hostActivity
                .findViewById(R.id.ellapsedTime);

        this.speakerToggle = (ToggleButton) findViewById(R.id.spk_btn);
        this.speakerToggle.setOnClickListener(this);
        this.dtmfToggle = (ToggleButton) findViewById(R.id.dtmf_btn);
        this.dtmfToggle.setOnClickListener(this);
        this.muteToggle = (ToggleButton) findViewById(R.id.mute_btn);
        this.bluetoothToggle = (ToggleButton) findViewById(R.id.bt_btn);
        this.bluetoothToggle.setOnClickListener(this);
        this.muteToggle.setOnClickListener(this);
        this.vibrator = (Vibrator) this.hostActivity
                .getSystemService(VIBRATOR_SERVICE);
        // The receiver is unregistered in onDestroy. The listener it installs is what ends the SIP
        // call on a GSM call.
        registerReceiver(this.phoneStateReceiver, new IntentFilter(
                "android.intent.action.PHONE_STATE"));
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // An outgoing call starts as soon as the service binds. An incoming call waits for the
        // answer trigger.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CallDialog2.this.sipService = ((SipService.SipBinder) service)
                    .getService();
            if (CallDialog2.this.sipService != null
                    && CallDialog2.this.incomingCall == false) {
                onCallConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes DTMF, mute, Bluetooth and hang-up fall back to their
            // no-service paths.
            CallDialog2.this.sipService = null;
        }
    };

    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The first PHONE_STATE broadcast registers the one listener of this screen; onDestroy
            // removes it.
            if (phoneStateListener != null) {
                return;
            }
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new CallStateListener(context);
            telephony.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    };

    public class CallStateListener extends PhoneStateListener {
        /**
         * Holds the context from the broadcast that created this listener.
         */
        Context context;

        public CallStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Only CALL_STATE_OFFHOOK acts; idle and ringing states are ignored.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;

                // a GSM call went off-hook: end the SIP call
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (CallDialog2.this.connected) {
                        terminateCall(false, 103);
                    }
                    break;
            }
        }
    }

    public void setStatusText(String text) {
        this.statusText.setText(text);
    }

    /**
     * The base is now, so stopTimer's now minus base is the talk time.
     */
    public void startTimer() {
        this.callTimer.setBase(SystemClock.elapsedRealtime());
        this.callTimer.start();
        this.timerRunning = true;
    }

    /**
     * Returns 0 unless the timer is running, so a call that never reached STATE_CONNECTED, or a
     * second stop, yields 0.
     */
    public long stopTimer() {

        long elapsedTime = 0;

        if (this.timerRunning) {
            this.callTimer.stop();
            this.timerRunning = false;
            elapsedTime = SystemClock.elapsedRealtime()
                    - this.callTimer.getBase();
        }
        this.remoteTimer.setVisibility(View.VISIBLE);

        return elapsedTime;
    }

    @Override
    public void onDialKey(int oldTone, int newTone) {
        // Tones go out only during a live call. newTone is sent as a byte, oldTone is ignored, and
        // send errors are dropped.
        if (this.connected) {
            // notifies this to service
            try {
                if (this.sipService != null) {
                    this.sipService.sendDtmf((byte) newTone);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        // ToggleButton has already flipped its checked state when onClick runs. The new state is
        // compared with the device speaker, and nothing happens if they already agree.
        if (v == this.speakerToggle) {

            synchronized (this.speakerToggle) {
                this.speakerWasOn = this.hostActivity.audioManager
                        .isSpeakerphoneOn();
                // Turning the speaker off restores the audio and ringer modes saved when it was
                // turned on. It also reconnects SCO if the Bluetooth toggle is on.
                if (this.speakerWasOn && !this.speakerToggle.isChecked()) {
                    this.hostActivity.audioManager.setSpeakerphoneOn(false);

                    this.hostActivity.audioManager
                            .setMode(this.savedAudioMode);
                    this.hostActivity.audioManager
                            .setRingerMode(this.savedRingerMode);

                    if (this.bluetoothToggle.isChecked()) {
                        this.hostActivity.audioManager
                                .setBluetoothScoOn(true);
                        this.hostActivity.audioManager.startBluetoothSco();
                    }
                } else if (!this.speakerWasOn && this.speakerToggle.isChecked()) {
                    // Turning the speaker on saves the current modes first so the off branch can
                    // restore them.
                    this.savedAudioMode = this.hostActivity.audioManager
                            .getMode();
                    this.savedRingerMode = this.hostActivity.audioManager
                            .getRingerMode();
                    this.hostActivity.audioManager.setSpeakerphoneOn(true);
                }
            }
        } else if (v == this.dtmfToggle) {
            // The DTMF pad takes the contact photo's place while checked and gives it back when
            // unchecked.
            if (this.dtmfToggle.isChecked()) {
                ImageView callerImg = (ImageView) this
                        .findViewById(R.id.contact_img);
                callerImg.setVisibility(View.GONE);

                this.dtmfPad.setVisibility(View.VISIBLE);
            } else {
                ImageView callerImg = (ImageView) this
                        .findViewById(R.id.contact_img);
                callerImg.setVisibility(View.VISIBLE);
                this.dtmfPad.setVisibility(View.GONE);
            }

        } else if (v == this.muteToggle) {
            synchronized (this.muteToggle) {
                // Without a bound service the click changes only the toggle's checked state.
                if (this.sipService != null) {

                    if (this.muteToggle.isChecked()) {

                        if (this.sipService != null) {
                            this.sipService.setMute(true);
                        } else {
                            this.muteToggle.setChecked(false);
                        }
                    } else {// un-mute
                        if (this.sipService != null) {
                            this.sipService.setMute(false);
                        } else {
                            this.muteToggle.setChecked(true);
                        }
                    }
                }
            }
        } else if (v == this.clearButton) {
            // If terminateCall asked the service to hang up instead of scheduling a close, this
            // still closes the screen. If a close is already scheduled, the call does nothing.
            terminateCall(false, 0);
            scheduleFinish();
        } else if (v == this.bluetoothToggle) {
            synchronized (this.bluetoothToggle) {
                // SCO is switched only while the service is bound.
                if (this.sipService != null) {
                    if (this.bluetoothToggle.isChecked()) {
                        this.hostActivity.audioManager.setBluetoothScoOn(true);
                        this.hostActivity.audioManager.startBluetoothSco();
                    } else {

                        this.hostActivity.audioManager.setBluetoothScoOn(false);
                        this.hostActivity.audioManager.stopBluetoothSco();
                    }

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the call screen show over the lock screen, dismiss the keyguard and turn the
        // display on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.call_dialog_layout3);
        // audioManager must exist before playWaitingTone and the later audio calls use it.
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        this.callLogStore = new CallLogDatabase(this);
        this.audioController = new CallAudioController(this);

        this.lifecycleHelper = new ServiceLifecycleHelper(this);
        this.lifecycleHelper.registerReceivers();

        this.handler = new Handler();
        Intent starter = new Intent(this, SipService.class);
        // The service is started explicitly, and bound with flags 0, so it does not depend on this
        // binding to stay alive.
        startService(starter);
        bindService(starter, this.serviceConnection, 0);
        this.hostActivity = this;

        this.padView = (WelrarelPadView) findViewById(R.id.incomming_pad_view);
        this.padView.setOnTriggerListener(this);
        this.padView.setPointsMultiplier(8);

        this.dtmfPad = (Dialpad) findViewById(R.id.dtmf_pad);
        this.dtmfPad.setOnDialKeyListener(this);

        this.clearButton = (ImageButton) findViewById(R.id.clearCallButton);
        this.clearButton.setOnClickListener(this);

        // Incoming calls take their start time now. Outgoing calls play the waiting tone until the
        // service reports progress.
        this.incomingCall = getIntent().getBooleanExtra("incomming-call", false);
        setPadVisible(incomingCall);
        if (this.incomingCall) {
            this.callStartTime = System.currentTimeMillis();
        } else {
            playWaitingTone();
        }
        this.dialNumber = getIntent().getStringExtra("dial-number");
        if (this.dialNumber != null) {
            this.callerInfo = ContactPhotoLoader.lookupCallerContact(this.dialNumber,
                    this, true);
        } else {
            // Without a number there is no call to show, so the screen closes after the usual 1.7
            // s.
            scheduleFinish();
        }

        // initViews must precede updateCallerView, which relies on padView and, for incoming
        // calls, the vibrator that initViews fetches.
        initViews();
        updateCallerView();
    }

    @Override
    protected void onDestroy() {
        // Tears down everything onCreate and initViews set up. The vibration thread stops through
        // stopRingtone.
        super.onDestroy();
        this.audioController.stop();

        if (this.ringThread != null) {
            this.ringThread.interrupt();
        }

        try {
            // unbindService throws when the service is not bound, and that error is ignored.
            unbindService(this.serviceConnection);
        } catch (Exception e) {

        }

        unregisterReceiver(this.phoneStateReceiver);
        if (this.phoneStateListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(this.phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }
        stopWaitingTone();
        stopRingtone();
        this.lifecycleHelper.unregisterReceivers();
    }

    /**
     * Acts only while connected. Ending is posted to the handler made in onCreate, so
     * terminateCall runs on the UI thread. The limit text may appear anywhere in the message, but
     * "NVC" must match exactly.
     */
    public void onServerMessage(String message) {
        if (message.contains(limitMessage)) {
            if (connected) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CallDialog2.this, "Call limit exceed",
                                Toast.LENGTH_SHORT).show();
                        terminateCall(false, 101);
                    }
                });
            }
        } else if (message.equals("NVC") && connected) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    terminateCall(false, 102);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While an incoming call rings, volume and power keys stop the ringtone and vibration. The
        // pad keeps pinging and the call stays unanswered.
        if ((this.incomingCall) && (!this.connected)) {
            // any volume or power key silences the ringing
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                    || (keyCode == KeyEvent.KEYCODE_POWER)) {
                stopRingtone();

                return true;
            }
        } else if (this.connected) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && (this.connected)) {
                if (this.bluetoothToggle.isChecked()) {
                    // Stream 6 is the Bluetooth SCO stream, which the SDK does not name.
                    this.audioManager.adjustStreamVolume(6, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                } else {
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                return true;
            }
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (this.connected)) {
                if (this.bluetoothToggle.isChecked()) {
                    this.audioManager.adjustStreamVolume(6, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                } else {
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Leaving the foreground dismisses any dialog the audio controller shows.
        this.audioController.dismissDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Left empty so the back key cannot leave the call screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onTrigger(View v, int whichHandle) {
        // Any trigger stops the pad pinger and the ringing, whichever handle was chosen.
        if (this.ringThread != null) {
            this.ringThread.interrupt();
        }
        stopRingtone();

        if (whichHandle == WelrarelPadView.TARGET_ANSWER) {
            setPadVisible(false);
            onCallConnected();
        } else if (whichHandle == WelrarelPadView.TARGET_DECLINE) {
            // userHungUp makes logCall record a declined call with duration "0". finish runs at
            // once, without the 1.7 s delay.
            this.userHungUp = true;
            terminateCall(false, 0);
            finish();
        }
        // The pad is reset after either outcome so it is back in its starting state.
        this.padView.reset(true);
    }

    @Override
    public void finish() {

        // Cancels a pending delayed close. When this runs on endThread itself, only that thread's
        // interrupt flag is set.
        if (this.endThread != null) {
            this.endThread.interrupt();
        }

        // Returns to the dialer, clearing activities above it in the task.
        Intent it = new Intent(this, RingerDialerActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(it);

        if (this.bluetoothToggle.isChecked()) {
            this.hostActivity.audioManager.setBluetoothScoOn(false);
            this.hostActivity.audioManager.stopBluetoothSco();
        }
        // Puts the service back in its registered state so it can handle the next call.
        if (this.sipService != null) {
            this.sipService.setCallState(SipSession2.CallState.STATE_REGISTERED);
        }

        super.finish();
    }

    /**
     * Only trigger and release events matter. Grab, state-change and final-animation events do
     * nothing.
     */
    @Override
    public void onGrabbed(View v, int handle) {

    }

    @Override
    public void onReleased(View v, int handle) {
        // Releasing the handle without reaching a target pings the pad again as a hint.
        this.padView.ping();
    }

    @Override
    public void onGrabbedStateChange(View v, int handle) {

    }

    @Override
    public void onFinishFinalAnimation() {

    }

    public void onCallStateChanged(SipSession2.CallState stateName, int responseCode) {
        // The notifications are posted before terminateCall, which clears connected.
        if (stateName == SipSession2.CallState.STATE_CALL_END) {
            // terminationPending is still true only when the call was not ended locally, so the
            // first branch covers a connected call that the remote side ended, and the second an
            // incoming call that ended before it was answered.
            if (this.connected && this.terminationPending) {
                ContactPhotoLoader.showNotification(this, "Registered", "");
            } else if (this.incomingCall && this.terminationPending) {
                if (this.dialNumber != null) {
                    ContactPhotoLoader.showNotification(this, "Missed call", this.dialNumber);
                }
            }

            // fromServer is true, so terminateCall schedules the close rather than asking the
            // service to hang up. The following scheduleFinish does nothing if a close is already
            // scheduled.
            terminateCall(true, responseCode);
            stopWaitingTone();
            this.audioManager.setMode(AudioManager.MODE_NORMAL);
            scheduleFinish();

        } else if (stateName == SipSession2.CallState.STATE_CONNECTED) {
            stopWaitingTone();
            setStatusText("Connected");
            this.connected = true;
            if (this.dialNumber != null) {
                ContactPhotoLoader.showNotification(this, "Connected", this.dialNumber);
            }
            startTimer();
        } else if (stateName == SipSession2.CallState.STATE_RTP) {
            stopWaitingTone();
        }
    }
}
