/*
 * Edits the SIP account settings (user name, password, operator code, echo cancel flag, audio
 * mode) kept in the default SharedPreferences and pushes them into AppSettings. On open, onCreate
 * fills each summary by passing the stored value through onPreferenceChange and snapshots the
 * stored account and settings. It also watches storage so the save button is enabled only while
 * isConfigValid holds. Save compares the stored account with the snapshot, applies every
 * preference to AppSettings and finishes with a pref_changed result. Back first writes the
 * snapshot over the user's edits. Static helpers read and write preferences by string-resource
 * key, and setDefaults writes a fixed default set and applies it.
 */
package com.syrono.androiddialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.syrono.widgets.PasswordPreference;
import com.ringer.dialerplus.R;
import com.welrarel.audio2.Utils;
import com.welrarel.config.AppSettings;
import com.welrarel.sip.SipAccount;

public class AccountPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        View.OnClickListener {

    private ListPreference audioModePref;
    private EditTextPreference userNamePref, passwordPref, operatorCodePref, accessNumPref, pinPref;
    private CheckBoxPreference echoCancelPref, dualPathPref;
    private Preference rulesPref;
    /**
     * Snapshot read in onCreate; saveAccountPrefs writes these back when the user presses back.
     */
    private boolean echoCancelEnabled, dualPathEnabled;
    private String audioMode, accessNum = "", pin;
    /**
     * Account as stored when the screen opened; onClick compares the stored account against it to
     * decide the value of changed.
     */
    private SipAccount account;
    private Button saveButton;
    /**
     * Extra name under which finish returns whether the account changed.
     */
    public static String prefChangedKey = "pref_changed";
    /**
     * Reported by finish. onClick sets it, and saveAccountPrefs clears it.
     */
    private boolean changed = false;
    /**
     * When false, the dual-path preferences below are never looked up and stay null, so every use
     * of them is guarded by this flag.
     */
    private boolean dualPathAvailable = false;

    /**
     * Resolves the key from a string resource and reads an int from the default SharedPreferences,
     * returning def when the key is absent.
     */
    public static int getIntPref(Context context, int type, int def) {
        String key = context.getString(type);
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
    }

    /**
     * Builds a SipAccount from the stored operator code, user name, password and phone number,
     * each "" when never stored; the fifth argument is always empty.
     */
    public static SipAccount loadAccount(Context context) {
        return new SipAccount(getStringPref(context, R.string.operator_code_key),
                getStringPref(context, R.string.user_name_key), getStringPref(context,
                        R.string.password_key), getStringPref(context, R.string.phone_num_key), "");

    }

    /**
     * Absent keys read as "", so callers can test for emptiness without a null check.
     */
    public static String getStringPref(Context context, int type) {
        String key = context.getString(type);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * The password key is given account.getPassword() and the operator code key
     * account.getOperatorCode(), matching the argument order of the SipAccount built in
     * loadAccount.
     */
    private void saveAccountPrefs() // Writes back the values loaded when the screen
                                    // opened, discarding unsaved edits
    {
        // Cleared first so the finish that the back press triggers reports no change.
        changed = false;
        saveStringPref(userNamePref.getKey(), account.getUserName());
        saveStringPref(passwordPref.getKey(), account.getPassword());
        saveStringPref(operatorCodePref.getKey(), Integer.toString(account.getOperatorCode()));

        // Echo cancel and audio mode come from the onCreate snapshot, so edits to them on this
        // screen are undone as well.
        saveBooleanPref(echoCancelPref.getKey(), echoCancelEnabled);
        saveStringPref(audioModePref.getKey(), audioMode);
    }

    /**
     * commit writes synchronously, so a read right after this call sees the new value.
     */
    private static void putStringPref(Context context, int type, String val) {
        String key = context.getString(type);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, val).commit();
    }

    private static void putBooleanPref(Context context, int type, boolean val) {
        String key = context.getString(type);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, val)
                .commit();
    }

    /**
     * Updates the live AppSettings instance and then the stored operator code, so both agree after
     * a call that does not throw.
     */
    public static void setOperatorCode(Context context, String code) {
        try {
            // The operator code goes to AppSettings first. If peekInstance or setOperatorCode
            // throws, the preference is not written and the exception is swallowed.
            AppSettings.peekInstance().setOperatorCode(code);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.operator_code_key), code).commit();
        } catch (Exception e) {
        }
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
     * Calling onPreferenceChange directly with the stored string fills the summary at startup the
     * same way a user edit would. Its return value is ignored here because nothing is being
     * persisted.
     */
    private void initPreference(Preference pref) {

        pref.setOnPreferenceChangeListener(this);
        onPreferenceChange(
                pref,
                PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getString(
                        pref.getKey(), ""));
    }

    /**
     * "1" and any unrecognised value show "Mode Call"; only "2" shows "Mode Com".
     */
    private void updateAudioModeSummary(String value) {
        if (value.equals("1"))
            audioModePref.setSummary("Mode Call");
        else if (value.equals("2"))
            audioModePref.setSummary("Mode Com");
        else
            audioModePref.setSummary("Mode Call");
    }

    private void saveStringPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).commit();
    }

    private void saveBooleanPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, value).commit();
    }

    /**
     * Returns false only for a null preference or value. An empty value shows the resource text
     * named by resourceDef, and anything else shows itself. For example, "" on the user name row
     * shows user_name_sum, while "abc" shows "abc". The title is set back to its own value in both
     * branches.
     */
    private boolean updateSummary(Preference pref, int resourceDef, String newValue) {
        if (pref == null || newValue == null)
            return false;
        if (newValue.length() == 0) {
            try {
                pref.setTitle(pref.getTitle());
            } catch (Exception e) {
                pref.setTitle(pref.getTitle());
            }
            pref.setSummary(getString(resourceDef));
            return true;
        } else {
            try {
                pref.setTitle(pref.getTitle());
            } catch (Exception e) {
                pref.setTitle(pref.getTitle());
            }
            pref.setSummary(newValue);
            return true;
        }
    }

    /**
     * The audio mode default follows the device's current mode: "2" when it is
     * MODE_IN_COMMUNICATION, otherwise "1".
     */
    public static void setDefaults(Context context) {
        if (Utils.getAudioMode() == AudioManager.MODE_IN_COMMUNICATION)
            putStringPref(context, R.string.audio_mode_key, "2");
        else
            putStringPref(context, R.string.audio_mode_key, "1");

        // Account keys are not written, so applyToSipConfig below pushes the existing user name,
        // password and operator code together with these defaults.
        putBooleanPref(context, R.string.silent_mode_key, true);
        putBooleanPref(context, R.string.waiting_tone_key, false);
        putIntPref(context, R.string.mic_gain_key, 1);
        putBooleanPref(context, R.string.auto_gain_key, false);
        putBooleanPref(context, R.string.noise_sup_key, false);
        putBooleanPref(context, R.string.echo_enable_key, false);
        putBooleanPref(context, R.string.enable_bandwidth_key, false);
        putStringPref(context, R.string.exit_bhv_key, "0");

        // Must come after the writes, because applyToSipConfig reads every value back from
        // storage.
        applyToSipConfig(context);
    }

    private static void putIntPref(Context context, int type, int val) {
        String key = context.getString(type);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, val).commit();
    }

    /**
     * Every registration adds the same prefListener object.
     */
    private void registerPrefListener(Preference pref) {
        pref.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly. It fires for any
     * key committed to the file, including writes from this class's own helpers, and re-checks
     * validity each time.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            saveButton.setEnabled(isConfigValid());
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML must be loaded before getPreferenceScreen and the findPreference
        // lookups below. setContentView supplies the custom layout that holds the save button.
        addPreferencesFromResource(R.xml.account_preference);
        setContentView(R.layout.preference_screen_title);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        getListView().setBackgroundColor(Color.parseColor("#F5F5F5"));

        PreferenceScreen screen = getPreferenceScreen();

        // Each lookup is cast to the type declared in the XML. The password entry must be a
        // PasswordPreference, because onPreferenceChange casts it to that type.
        userNamePref = (EditTextPreference) screen.findPreference(getString(R.string.user_name_key));
        passwordPref = (EditTextPreference) screen.findPreference(getString(R.string.password_key));
        echoCancelPref = (CheckBoxPreference) screen.findPreference(getString(R.string.echo_enable_key));
        operatorCodePref = (EditTextPreference) screen.findPreference(getString(R.string.operator_code_key));
        audioModePref = (ListPreference) screen.findPreference(getString(R.string.audio_mode_key));
        // Audio mode only gets a listener here; its summary is set from the stored value further
        // down.
        audioModePref.setOnPreferenceChangeListener(this);

        // Only the three account fields trigger a save-button re-check through storage.
        registerPrefListener(userNamePref);
        registerPrefListener(passwordPref);
        registerPrefListener(operatorCodePref);

        initPreference(userNamePref);
        initPreference(passwordPref);
        initCheckBoxPreference(echoCancelPref);
        initPreference(operatorCodePref);
        // Taken after the summaries are filled. initPreference writes nothing, so this snapshot
        // matches storage as it was when the screen opened.
        account = loadAccount(this);

        if (dualPathAvailable) {
            dualPathPref = (CheckBoxPreference) screen.findPreference(getString(R.string.dual_path_key));
            accessNumPref = (EditTextPreference) screen.findPreference(getString(R.string.access_num_key));
            pinPref = (EditTextPreference) screen.findPreference(getString(R.string.pin_key));
            rulesPref = screen.findPreference(getString(R.string.rules_key));
            // Returning false after starting RulesActivity leaves the default click handling in
            // place.
            rulesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(AccountPreference.this, RulesActivity.class));
                    return false;
                }
            });
            initPreference(accessNumPref);
            initCheckBoxPreference(dualPathPref);
            initPreference(pinPref);
            dualPathEnabled = getBooleanPref(this, R.string.dual_path_key);
            pin = getStringPref(this, R.string.pin_key);
            accessNum = getStringPref(this, R.string.access_num_key);
            registerPrefListener(dualPathPref);
            registerPrefListener(accessNumPref);
        }
        // With dual path off, the access number, PIN and rules entries are shown greyed out.
        if (dualPathAvailable && !dualPathEnabled) {
            accessNumPref.setEnabled(false);
            pinPref.setEnabled(false);
            rulesPref.setEnabled(false);
        }

        // Snapshot restored by saveAccountPrefs on back.
        echoCancelEnabled = getBooleanPref(this, R.string.echo_enable_key);
        audioMode = getStringPref(this, R.string.audio_mode_key);

        updateAudioModeSummary(audioMode);

        // Sets the initial state; later changes come through prefListener.
        saveButton.setEnabled(isConfigValid());
    }

    /**
     * Absent keys read as false.
     */
    static public boolean getBooleanPref(Context context, int type) {
        String key = context.getString(type);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Reads every stored setting and copies it to the AppSettings instance from getInstance. The
     * echo cancel boolean becomes "1" or "0", mic gain defaults to 1, and an unset bandwidth
     * option is passed as "".
     */
    private static void applyToSipConfig(Context context) {
        AppSettings config = AppSettings.getInstance(context);
        config.setOperatorCode(getStringPref(context, R.string.operator_code_key));
        config.setUsername(getStringPref(context, R.string.user_name_key));
        config.setPassword(getStringPref(context, R.string.password_key));
        config.setPhoneNumber(getStringPref(context, R.string.phone_num_key));

        config.setSilentMode(getBooleanPref(context, R.string.silent_mode_key));
        config.setMicGain(getIntPref(context, R.string.mic_gain_key, 1));
        config.setAudioMode(getStringPref(context, R.string.audio_mode_key));
        config.setAutoGain(getBooleanPref(context, R.string.auto_gain_key));
        config.setNoiseSuppression(getBooleanPref(context, R.string.noise_sup_key));
        config.setEchoCancel(getBooleanPref(context, R.string.echo_enable_key) ? "1" : "0");
        config.setBandwidthEnabled(getBooleanPref(context, R.string.enable_bandwidth_key));
        config.setBandwidthOption(getStringPref(context, R.string.bandwidth_option_key));
    }

    /**
     * Returns true for every input.
     */
    public boolean allowCheckBoxChange(CheckBoxPreference pref, Object newValue) {
        return true;
    }

    /**
     * Reads committed storage rather than the open dialogs. For example, user "abc", password "x"
     * and operator code "" gives false, and filling in the code gives true. When dual path is
     * available and enabled, an empty access number also gives false.
     */
    private boolean isConfigValid() {
        String userName = getStringPref(this, R.string.user_name_key);
        String password = getStringPref(this, R.string.password_key);
        String operatorCode = getStringPref(this, R.string.operator_code_key);
        boolean valid = !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(operatorCode);
        if (dualPathAvailable) {
            boolean dualPathEnabled = getBooleanPref(this, R.string.dual_path_key);
            String accessNum = getStringPref(this, R.string.access_num_key);
            if (dualPathEnabled && (accessNum == null || accessNum.isEmpty())) {
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        boolean updateSuccess = false;
        if (pref == userNamePref) {
            updateSuccess = updateSummary(userNamePref, R.string.user_name_sum, newValue.toString());
        } else if (pref == passwordPref) {
            // The summary never shows the password itself, only a fixed mask or the hint. setEmpty
            // records whether a password is set.
            if (newValue.toString().length() == 0) {
                updateSuccess = updateSummary(passwordPref, R.string.password_sum, "");
                ((PasswordPreference) passwordPref).setEmpty(true);
            } else {
                updateSuccess = updateSummary(passwordPref, R.string.password_sum, "********");
                ((PasswordPreference) passwordPref).setEmpty(false);
            }
        } else if (pref == operatorCodePref) {
            updateSuccess = updateSummary(operatorCodePref, R.string.operator_code_sum, newValue
                    .toString());

        } else if (pref == echoCancelPref) {
            // Check box values arrive as a Boolean.
            boolean enabled = (Boolean) newValue;
            if (enabled)
                updateSuccess = updateSummary(echoCancelPref, R.string.echo_cancel_sum, "Enable");
            else
                updateSuccess = updateSummary(echoCancelPref, R.string.echo_cancel_sum, "Disable");
        } else if (pref == audioModePref) {
            updateAudioModeSummary((String) newValue);
            updateSuccess = true;
        } 
        else if (dualPathAvailable && pref == dualPathPref) {
            // isChecked still holds the state from before the click. Unchecked here therefore
            // means dual path is being turned on, so its fields are enabled.
            if (!dualPathPref.isChecked()) {
                accessNumPref.setEnabled(true);
                pinPref.setEnabled(true);
                rulesPref.setEnabled(true);
            } else {
                accessNumPref.setEnabled(false);
                pinPref.setEnabled(false);
                rulesPref.setEnabled(false);
            }
            updateSuccess = true;
        } else if (dualPathAvailable && pref == accessNumPref) {
            // Shows the raw text, including an empty summary when the field is cleared.
            accessNumPref.setSummary((CharSequence) newValue);
            updateSuccess = true;
        } else if (dualPathAvailable && pref == pinPref) {
            pinPref.setSummary((CharSequence) newValue);
            updateSuccess = true;
        }
        return updateSuccess;
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The caller reads prefChangedKey to learn whether the account changed. The result code is
        // RESULT_OK even when nothing changed.
        intent.putExtra(prefChangedKey, changed);
        setResult(RESULT_OK, intent);
        super.finish();
        // Applies the exit animation to this finishing activity.
        overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
    }

    @Override
    public void onBackPressed() {
        // Must run before super.onBackPressed, which finishes the activity and reads changed.
        saveAccountPrefs();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            // Re-reads the account from storage, which already holds the dialog edits.
            SipAccount updatedAccount = loadAccount(this);
            // Only user name, password and operator code are compared. A change in another field
            // leaves changed false, though the config is still applied.
            if (updatedAccount.getUserName().equals(account.getUserName())
                    && updatedAccount.getPassword().equals(account.getPassword())
                    && updatedAccount.getOperatorCode() == account.getOperatorCode()) {
                changed = false;

            } else {
                changed = true;
            }

            // The account fields are set here on AppSettings.peekInstance(). applyToSipConfig then
            // sets them again, together with the rest of the settings, through
            // AppSettings.getInstance.
            AppSettings sipconfig = AppSettings.peekInstance();
            sipconfig.setUsername(getStringPref(this, R.string.user_name_key));
            sipconfig.setPassword(getStringPref(this, R.string.password_key));
            sipconfig.setOperatorCode(getStringPref(this, R.string.operator_code_key));

            applyToSipConfig(this);
            // finish hands changed back to the caller.
            finish();
        }

    }
}
