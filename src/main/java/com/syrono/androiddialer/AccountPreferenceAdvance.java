/*
 * Edits the advanced audio settings (silent mode, waiting tone, mic gain, audio mode, gain
 * control, noise suppression, echo canceller, bandwidth, exit behavior) kept in the default
 * SharedPreferences. onCreate snapshots every stored value into fields and fills the list
 * summaries, and the preference widgets persist each edit as it is made. Save pushes the stored
 * values to AppSettings and finishes, reporting a change only when the bandwidth settings moved.
 * Reset writes defaults, pushes them, refreshes the widgets and makes them the new snapshot. Back
 * writes the snapshot over any edits before finishing.
 */
package com.syrono.androiddialer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

import com.syrono.widgets.SeekBarPreference;
import com.ringer.dialerplus.R;
import com.welrarel.audio2.Utils;
import com.welrarel.config.AppSettings;

public class AccountPreferenceAdvance extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        View.OnClickListener {

    private CheckBoxPreference silentModePref, enableBandwidthPref, waitingTonePref, autoGainPref,
            noiseSupPref;
    private SeekBarPreference micGainPref;
    private ListPreference audioModePref, echoCancelPref, bandwidthOptionPref, exitBehaviorPref;
    /**
     * Snapshot read in onCreate or after a reset; saveSettings writes these back when the user
     * presses back.
     */
    private String audioMode, bandwidthOption, echoCancel, exitBehavior;

    private boolean enableBandwidth, silentMode, waitingTone, autoGain, noiseSup;
    private Button saveButton, resetButton;
    /**
     * Returned by finish. It becomes true after any reset, or after a save in which the bandwidth
     * settings differ from the snapshot.
     */
    private boolean changed = false;
    /**
     * Snapshot of the mic gain; 1 when never stored.
     */
    private int micGain = 1;
    public static String prefChangedKey = "pref_changed";

    /**
     * Reads an int under the key named by the string resource, returning def when the key is
     * absent.
     */
    public static int getIntPref(Context context, int type, int def) {
        String key = context.getString(type);
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
    }

    /**
     * Absent keys read as "".
     */
    public static String getStringPref(Context context, int type) {
        String key = context.getString(type);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Each field's value from onCreate, or from the last reset, is written back under its
     * preference key. micGain is saved as an int to match the SeekBarPreference.
     */
    private void saveSettings()// Writes back the values loaded when the screen
    // opened or last reset, discarding unsaved edits
    {
        saveBooleanPref(silentModePref.getKey(), silentMode);
        saveIntPref(micGainPref.getKey(), micGain);
        saveStringPref(audioModePref.getKey(), audioMode);
        saveStringPref(bandwidthOptionPref.getKey(), bandwidthOption);

        saveBooleanPref(autoGainPref.getKey(), autoGain);
        saveBooleanPref(noiseSupPref.getKey(), noiseSup);
        saveStringPref(echoCancelPref.getKey(), echoCancel);
        saveBooleanPref(enableBandwidthPref.getKey(), enableBandwidth);
        saveBooleanPref(waitingTonePref.getKey(), waitingTone);
        saveStringPref(exitBehaviorPref.getKey(), exitBehavior);
    }

    /**
     * Writes a fixed default set, with audio mode "2" when the device's current mode is
     * MODE_IN_COMMUNICATION and "1" otherwise. The bandwidth option is left as stored, and nothing
     * is pushed to AppSettings here, so the caller must do that.
     */
    public static void resetToDefaults(Context context) {

        if (Utils.getAudioMode() == AudioManager.MODE_IN_COMMUNICATION)
            putStringPref(context, R.string.audio_mode_key, "2");
        else
            putStringPref(context, R.string.audio_mode_key, "1");

        putBooleanPref(context, R.string.silent_mode_key, true);
        putBooleanPref(context, R.string.waiting_tone_key, false);
        putIntPref(context, R.string.mic_gain_key, 1);
        putBooleanPref(context, R.string.auto_gain_key, false);
        putBooleanPref(context, R.string.noise_sup_key, false);
        // Here echo cancel is a list value, and "0" maps to "No Echo Canceller" in
        // updateEchoCancelSummary.
        putStringPref(context, R.string.echo_cancel_key, "0");
        putBooleanPref(context, R.string.enable_bandwidth_key, false);
        putStringPref(context, R.string.exit_bhv_key, "0");

    }

    private static void putStringPref(Context context, int type, String val) {
        String key = context.getString(type);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, val).commit();
    }

    /**
     * Takes the literal key rather than a resource id.
     */
    public static void putStringPrefByKey(Context context, String key, String val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, val).commit();
    }

    /**
     * Registers this activity as listener and passes the stored flag (false when absent) to
     * allowCheckBoxChange; no summary is set here.
     */
    private void initCheckBoxPreference(CheckBoxPreference pref) {
        pref.setOnPreferenceChangeListener(this);
        allowCheckBoxChange(
                pref,
                PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getBoolean(
                        pref.getKey(), false));
    }


    /**
     * "0" and any unrecognised value show "No Echo Canceller", "1" shows "Default" and "2" shows
     * "Acoustic Echo Canceler".
     */
    private void updateEchoCancelSummary(String value) {
        if (value.equals("0"))
            echoCancelPref.setSummary("No Echo Canceller");
        else if (value.equals("1"))
            echoCancelPref.setSummary("Default");
        else if (value.equals("2")) {
            echoCancelPref.setSummary("Acoustic Echo Canceler");
        } else {
            echoCancelPref.setSummary("No Echo Canceller");
        }
    }

    private void saveIntPref(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(key, value).commit();
    }

    private void saveStringPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).commit();
    }

    private void saveBooleanPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, value).commit();
    }

    /**
     * Same as getBooleanPref, but the caller chooses what an absent key reads as.
     */
    static public boolean getBooleanPrefWithDefault(Context context, int type, boolean defaultVal) {
        String key = context.getString(type);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultVal);
    }

    private static void putIntPref(Context context, int type, int val) {
        String key = context.getString(type);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, val).commit();
    }

    private static void putBooleanPref(Context context, int type, boolean val) {
        String key = context.getString(type);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, val)
                .commit();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML must be loaded before the findPreference lookups. The layout set next
        // holds the save and reset buttons.
        addPreferencesFromResource(R.xml.account_preference_advance);
        setContentView(R.layout.preference_screen_title);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        saveButton = (Button) findViewById(R.id.save);
        resetButton = (Button) findViewById(R.id.reset);
        resetButton.setVisibility(View.VISIBLE);

        resetButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        getListView().setBackgroundColor(Color.parseColor("#F5F5F5"));

        PreferenceScreen screen = getPreferenceScreen();

        // List preferences get this activity as listener so their summaries follow the chosen
        // entry.
        echoCancelPref = (ListPreference) screen.findPreference(getString(R.string.echo_cancel_key));
        echoCancelPref.setOnPreferenceChangeListener(this);

        silentModePref = (CheckBoxPreference) screen.findPreference(getString(R.string.silent_mode_key));
        waitingTonePref = (CheckBoxPreference) screen.findPreference(getString(R.string.waiting_tone_key));
        micGainPref = (SeekBarPreference) screen.findPreference(getString(R.string.mic_gain_key));
        audioModePref = (ListPreference) screen.findPreference(getString(R.string.audio_mode_key));
        audioModePref.setOnPreferenceChangeListener(this);
        autoGainPref = (CheckBoxPreference) screen.findPreference(getString(R.string.auto_gain_key));
        noiseSupPref = (CheckBoxPreference) screen.findPreference(getString(R.string.noise_sup_key));
        enableBandwidthPref = (CheckBoxPreference) screen
                .findPreference(getString(R.string.enable_bandwidth_key));
        bandwidthOptionPref = (ListPreference) screen
                .findPreference(getString(R.string.bandwidth_option_key));
        bandwidthOptionPref.setOnPreferenceChangeListener(this);

        exitBehaviorPref = (ListPreference) screen.findPreference(getString(R.string.exit_bhv_key));
        exitBehaviorPref.setOnPreferenceChangeListener(this);

        // Only these three check boxes report to onPreferenceChange. Auto gain, noise suppression
        // and mic gain persist their values without passing through it.
        initCheckBoxPreference(silentModePref);
        initCheckBoxPreference(enableBandwidthPref);
        initCheckBoxPreference(waitingTonePref);

        // Snapshot restored by saveSettings on back and compared against on save.
        silentMode = getBooleanPref(this, R.string.silent_mode_key);
        waitingTone = getBooleanPref(this, R.string.waiting_tone_key);

        micGain = getIntPref(this, R.string.mic_gain_key, 1);
        audioMode = getStringPref(this, R.string.audio_mode_key);
        bandwidthOption = getStringPref(this, R.string.bandwidth_option_key);

        autoGain = getBooleanPref(this, R.string.auto_gain_key);
        noiseSup = getBooleanPref(this, R.string.noise_sup_key);
        echoCancel = getStringPref(this, R.string.echo_cancel_key);
        enableBandwidth = getBooleanPref(this, R.string.enable_bandwidth_key);
        exitBehavior = getStringPref(this, R.string.exit_bhv_key);

        // Enabled only if the user name and password read by isConfigValid are both stored;
        // nothing on this screen re-checks this afterwards.
        saveButton.setEnabled(isConfigValid());

        updateEchoCancelSummary(echoCancel);
        updateAudioModeSummary(audioMode);
        updateBandwidthSummary(bandwidthOption);
        updateExitBehaviorSummary(exitBehavior);
        // The bandwidth option list is usable only while bandwidth is enabled.
        if (getBooleanPref(this, R.string.enable_bandwidth_key))
            bandwidthOptionPref.setEnabled(true);
        else
            bandwidthOptionPref.setEnabled(false);

    }

    /**
     * For example, user "abc" with password "" gives false, and both non-empty gives true.
     */
    private boolean isConfigValid() {
        String userName = getStringPref(this, R.string.user_name_key);
        String password = getStringPref(this, R.string.password_key);
        boolean empty = true;

        if (userName != null && password != null && !userName.isEmpty() && !password.isEmpty())
            empty = false;
        return !empty;
    }

    /**
     * Absent keys read as false.
     */
    static public boolean getBooleanPref(Context context, int type) {
        String key = context.getString(type);
        boolean defaultBool = false;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, defaultBool);
    }

    /**
     * "2" shows "Mode 2"; "1" and anything else show "Mode 1".
     */
    private void updateAudioModeSummary(String value) {

        if (value.equals("1"))
            audioModePref.setSummary("Mode 1");
        else if (value.equals("2"))
            audioModePref.setSummary("Mode 2");
        else
            audioModePref.setSummary("Mode 1");

    }


    /**
     * "0" shows High, "1" Medium and "2" Low. Anything else, including "" for an option never
     * stored, shows "Medium".
     */
    private void updateBandwidthSummary(String value) {

        if (value.equals("0"))
            bandwidthOptionPref.setSummary("High");
        else if (value.equals("1"))
            bandwidthOptionPref.setSummary("Medium");
        else if (value.equals("2"))
            bandwidthOptionPref.setSummary("Low");
        else
            bandwidthOptionPref.setSummary("Medium");

    }

    public boolean allowCheckBoxChange(CheckBoxPreference pref, Object newValue) {
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Returning true lets the preference persist newValue. Preferences not matched below get
        // false, so their change is dropped.
        boolean updateSuccess = false;
        if (pref == echoCancelPref) {
            updateEchoCancelSummary((String) newValue);

            updateSuccess = true;
        } else if (pref == exitBehaviorPref) {
            updateExitBehaviorSummary((String) newValue);

            updateSuccess = true;
        } else if (pref == audioModePref) {
            updateAudioModeSummary((String) newValue);

            updateSuccess = true;
        } else if (pref == bandwidthOptionPref) {
            updateBandwidthSummary((String) newValue);

            updateSuccess = true;
        } else if (pref == silentModePref || pref == waitingTonePref) {

            // Silent mode and waiting tone are accepted with no summary change.
            updateSuccess = true;
        } else if (pref == enableBandwidthPref) {
            // Storage still holds the old flag while the listener runs. A stored true therefore
            // means bandwidth is being turned off, so the option list is disabled; a stored false
            // enables it.
            if (getBooleanPref(this, R.string.enable_bandwidth_key))
                bandwidthOptionPref.setEnabled(false);
            else
                bandwidthOptionPref.setEnabled(true);

            updateSuccess = true;
        }

        return updateSuccess;
    }

    /**
     * "0" and any unrecognised value show "Ask me", "1" shows "Minimize" and "2" shows "Close".
     */
    private void updateExitBehaviorSummary(String value) {
        if (value.equals("0"))
            exitBehaviorPref.setSummary("Ask me");
        else if (value.equals("1"))
            exitBehaviorPref.setSummary("Minimize");
        else if (value.equals("2"))
            exitBehaviorPref.setSummary("Close");
        else
            exitBehaviorPref.setSummary("Ask me");
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The caller reads prefChangedKey. The result code is RESULT_OK even when nothing changed.
        intent.putExtra(prefChangedKey, changed);
        setResult(RESULT_OK, intent);
        super.finish();
        overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
    }

    @Override
    public void onBackPressed() {
        // Runs before super.onBackPressed, which finishes the activity. changed is left as it is,
        // so back after a reset still returns true.
        saveSettings();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            // changed reflects only the bandwidth settings. A snapshot option of "1" with a stored
            // "0" gives true, while a new mic gain alone gives false.
            if (this.enableBandwidth != getBooleanPref(this, R.string.enable_bandwidth_key)
                    || !this.bandwidthOption.equals(getStringPref(this,
                            R.string.bandwidth_option_key)))
                changed = true;
            else
                changed = false;
            // Pushes the stored values, not the snapshot, to the AppSettings instance from
            // peekInstance. Exit behavior stays in storage only.
            AppSettings sipconfig = AppSettings.peekInstance();

            sipconfig.setSilentMode(getBooleanPref(this, R.string.silent_mode_key));
            sipconfig.setWaitingTone(getBooleanPref(this, R.string.waiting_tone_key));

            sipconfig.setMicGain(getIntPref(this, R.string.mic_gain_key, 1));
            sipconfig.setAudioMode(getStringPref(this, R.string.audio_mode_key));

            sipconfig.setAutoGain(getBooleanPref(this, R.string.auto_gain_key));
            sipconfig.setNoiseSuppression(getBooleanPref(this, R.string.noise_sup_key));
            sipconfig.setEchoCancel(getStringPref(this, R.string.echo_cancel_key));

            sipconfig.setBandwidthEnabled(getBooleanPref(this, R.string.enable_bandwidth_key));
            sipconfig.setBandwidthOption(getStringPref(this, R.string.bandwidth_option_key));

            finish();

        } else if (v == resetButton) {

            // Defaults are written to storage first, so every read below returns them.
            resetToDefaults(this);
            // A reset always counts as a change.
            changed = true;

            AppSettings sipconfig = AppSettings.peekInstance();

            sipconfig.setSilentMode(getBooleanPref(this, R.string.silent_mode_key));
            sipconfig.setWaitingTone(getBooleanPref(this, R.string.waiting_tone_key));
            sipconfig.setMicGain(getIntPref(this, R.string.mic_gain_key, 1));
            sipconfig.setAudioMode(getStringPref(this, R.string.audio_mode_key));
            sipconfig.setAutoGain(getBooleanPref(this, R.string.auto_gain_key));
            sipconfig.setNoiseSuppression(getBooleanPref(this, R.string.noise_sup_key));
            sipconfig.setEchoCancel(getStringPref(this, R.string.echo_cancel_key));
            sipconfig.setBandwidthEnabled(getBooleanPref(this, R.string.enable_bandwidth_key));
            sipconfig.setBandwidthOption(getStringPref(this, R.string.bandwidth_option_key));
            // Exit behavior is stored as "0" but is not sent to AppSettings.
            putStringPref(this, R.string.exit_bhv_key, "0");

            // The summary comes from AppSettings, which was just set from the stored "0".
            updateEchoCancelSummary(sipconfig.getEchoCancel());
            // setValue moves the list's selection and persists the same value.
            echoCancelPref.setValue(getStringPref(this, R.string.echo_cancel_key));

            updateAudioModeSummary(sipconfig.getAudioMode());

            audioModePref.setValue(getStringPref(this, R.string.audio_mode_key));

            updateExitBehaviorSummary(getStringPref(this, R.string.exit_bhv_key));
            exitBehaviorPref.setValue(getStringPref(this, R.string.exit_bhv_key));

            // setChecked persists the value without calling onPreferenceChange. The reset has
            // already stored every key read here, so the stored values decide the result.
            silentModePref.setChecked(getBooleanPrefWithDefault(this,
                    R.string.silent_mode_key, true));

            waitingTonePref.setChecked(getBooleanPrefWithDefault(this,
                    R.string.waiting_tone_key, true));

            enableBandwidthPref.setChecked(getBooleanPrefWithDefault(this,
                    R.string.enable_bandwidth_key, false));
            // Bandwidth was reset to off, so its option list is disabled.
            bandwidthOptionPref.setEnabled(false);

            micGainPref.setProgress(0);

            // Both read false, the value the reset stored.
            noiseSupPref.setChecked(getBooleanPref(this,
                    R.string.noise_sup_key));
            autoGainPref.setChecked(getBooleanPref(this,
                    R.string.auto_gain_key));

            // The reset values are now the ones that back keeps.
            silentMode = getBooleanPref(this, R.string.silent_mode_key);
            waitingTone = getBooleanPref(this, R.string.waiting_tone_key);
            micGain = getIntPref(this, R.string.mic_gain_key, 1);
            audioMode = getStringPref(this, R.string.audio_mode_key);
            autoGain = getBooleanPref(this, R.string.auto_gain_key);
            noiseSup = getBooleanPref(this, R.string.noise_sup_key);
            echoCancel = getStringPref(this, R.string.echo_cancel_key);
            enableBandwidth = getBooleanPref(this, R.string.enable_bandwidth_key);
            exitBehavior = getStringPref(this, R.string.exit_bhv_key);
        }
    }

}
