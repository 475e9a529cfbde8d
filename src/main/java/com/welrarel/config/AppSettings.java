package com.welrarel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.ringer.dialerplus.R;
import com.welrarel.audio2.AppUtil;
import com.welrarel.audio2.Logger;
import com.welrarel.audio2.NetworkUtils;
import com.welrarel.sip.SipAccount;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AppSettings
{
    private SharedPreferences prefs;
    private Context context;
    private static AppSettings instance;
    public static String STATE_ON;
    public static String STATE_OFF;
    public static String STATE_AUTO;
    private int operatorCode;
    private String username;
    private String password;
    private String phoneNumber;
    private String domain;
    private int pollInterval;
    private int sendMode;
    private boolean silentMode;
    private String bandwidthOption;
    private String echoCancel;
    private boolean waitingTone;
    private float amplifyGain;
    private boolean autoGain;
    private boolean noiseSuppression;
    private boolean bandwidthEnabled;
    private String audioMode;
    private int micGain;
    
    static {
        AppSettings.instance = null;
        AppSettings.STATE_ON = "1";
        AppSettings.STATE_OFF = "0";
        AppSettings.STATE_AUTO = "2";
    }
    
    private AppSettings(final Context context) {
        this.operatorCode = -1;
        this.username = "";
        this.password = "";
        this.phoneNumber = "";
        this.domain = "";
        this.pollInterval = 0;
        this.sendMode = 1;
        this.silentMode = false;
        this.echoCancel = "0";
        this.amplifyGain = 1.0f;
        this.autoGain = false;
        this.noiseSuppression = false;
        this.audioMode = "1";
        this.micGain = 1;
        this.context = context;
        this.prefs = this.context.getSharedPreferences("voillopref", Context.MODE_PRIVATE);
    }
    
    private String readAuthFromFile() {
        String auth = "";
        try {
            final String file_name = AppUtil.getAuthFilePath(this.context);
            final File file = new File(file_name);
            final InputStream is = new FileInputStream(file);
            int offset = 0;
            final byte[] data = new byte[(int)file.length()];
            while (offset < data.length) {
                final int bytes_read = is.read(data, offset, data.length - offset);
                if (bytes_read < 0) {
                    break;
                }
                offset += bytes_read;
            }
            is.close();
            auth = new String(Base64.decode(data, Base64.DEFAULT));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return auth;
    }
    
    public static AppSettings getInstance(final Context context) {
        if (AppSettings.instance == null) {
            AppSettings.instance = new AppSettings(context);
        }
        return AppSettings.instance;
    }
    
    private void writeAuthFile(final byte[] auth) {
        try {
            final String file_name = AppUtil.getAuthFilePath(this.context);
            Logger.log("auth filename " + file_name);
            try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file_name))) {
                os.write(auth);
                os.flush();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static AppSettings peekInstance() {
        return AppSettings.instance;
    }
    
    public String getDnsIp() {
        return this.prefs.getString("dns_ip", "");
    }
    
    public int getWifiProtocol() {
        return 1;
    }
    
    public int get3gProtocol() {
        return 1;
    }
    
    public int getProtocolForNetwork() {
        int protocol;
        if (NetworkUtils.isWifiConnected(this.context)) {
            protocol = this.getWifiProtocol();
        }
        else {
            protocol = this.get3gProtocol();
        }
        return protocol;
    }
    
    public void setMicGain(final int v) {
        this.prefs.edit().putInt(this.context.getString(R.string.mic_gain_key), v).commit();
        this.micGain = v;
    }
    
    public void setBandwidthOption(final String v) {
        this.prefs.edit().putString(this.context.getString(R.string.bandwidth_option_key), v).commit();
        this.bandwidthOption = v;
    }
    
    public void setWaitingTone(final boolean enabled) {
        this.waitingTone = enabled;
    }
    
    public boolean isBandwidthEnabled() {
        this.bandwidthEnabled = this.prefs.getBoolean(this.context.getString(R.string.enable_bandwidth_key), false);
        return this.bandwidthEnabled;
    }
    
    public String getBandwidthOption() {
        this.bandwidthOption = this.prefs.getString(this.context.getString(R.string.bandwidth_option_key), "");
        return this.bandwidthOption;
    }
    
    public void setSendMode(final int v) {
        this.sendMode = v;
    }
    
    public void setAudioMode(final String v) {
        this.prefs.edit().putString(this.context.getString(R.string.audio_mode_key), v).commit();
        this.audioMode = v;
    }
    
    public void setBandwidthEnabled(final boolean v) {
        this.prefs.edit().putBoolean(this.context.getString(R.string.enable_bandwidth_key), v).commit();
        this.bandwidthEnabled = v;
    }
    
    public String getAudioMode() {
        this.audioMode = this.prefs.getString(this.context.getString(R.string.audio_mode_key), "");
        return this.audioMode;
    }
    
    public void setHttpResponseLength(final int http_res_len) {
        this.prefs.edit().putInt("http_res_len", http_res_len).commit();
    }
    
    public void setOperatorCode(final String v) {
        if (v == null || v.length() == 0) {
            this.operatorCode = 0;
        }
        else {
            this.operatorCode = Integer.parseInt(v);
        }
        this.prefs.edit().putInt(this.context.getString(R.string.operator_code_key), this.operatorCode).commit();
    }
    
    public void setSilentMode(final boolean v) {
        this.prefs.edit().putBoolean(this.context.getString(R.string.silent_mode_key), v).commit();
        this.silentMode = v;
    }
    
    public void setClientPortSwitchCount(final int v) {
        this.prefs.edit().putInt("client_port_switch_count", v).commit();
    }
    
    public void setUsername(final String v) {
        this.prefs.edit().putString(this.context.getString(R.string.user_name_key), v).commit();
        this.username = v;
    }
    
    public void setAutoGain(final boolean v) {
        this.prefs.edit().putBoolean(this.context.getString(R.string.auto_gain_key), v).commit();
        this.autoGain = v;
    }
    
    public int getOperatorCode() {
        this.operatorCode = this.prefs.getInt(this.context.getString(R.string.operator_code_key), -1);
        return this.operatorCode;
    }
    
    public void setServerPortSwitch(final int v) {
        this.prefs.edit().putInt("enable_server_port_switch", v).commit();
    }
    
    public void setPassword(final String v) {
        this.prefs.edit().putString(this.context.getString(R.string.password_key), v).commit();
        this.password = v;
    }
    
    public void setNoiseSuppression(final boolean v) {
        this.prefs.edit().putBoolean(this.context.getString(R.string.noise_sup_key), v).commit();
        this.noiseSuppression = v;
    }
    
    public String getOperatorCodeString() {
        this.operatorCode = this.prefs.getInt(this.context.getString(R.string.operator_code_key), -1);
        return (this.operatorCode == -1) ? "" : Integer.toString(this.operatorCode);
    }
    
    public void setPhoneNumber(final String v) {
        this.prefs.edit().putString(this.context.getString(R.string.phone_num_key), v).commit();
        this.phoneNumber = v;
    }
    
    public void setAuthDomainResolve(final boolean v) {
        this.prefs.edit().putBoolean("AUTH_DOMAIN_RESOLVE", v).commit();
    }
    
    public String getUsername() {
        this.username = this.prefs.getString(this.context.getString(R.string.user_name_key), "");
        return this.username;
    }
    
    public void setEchoCancel(final String v) {
        this.prefs.edit().putString(this.context.getString(R.string.echo_cancel_key), v).commit();
        this.echoCancel = v;
    }
    
    public String getPassword() {
        this.password = this.prefs.getString(this.context.getString(R.string.password_key), "");
        return this.password;
    }
    
    public void saveAuthIp(final String ip) {
        if (!TextUtils.isEmpty(ip)) {
            this.writeAuthFile(Base64.encode(ip.getBytes(), Base64.DEFAULT));
        }
        this.prefs.edit().putString("AUTH_IP_TMP", ip).commit();
    }
    
    public String getPhoneNumber() {
        this.phoneNumber = this.prefs.getString(this.context.getString(R.string.phone_num_key), "");
        return this.phoneNumber;
    }
    
    public void setUdpHeader(final String v) {
        this.prefs.edit().putString("udp_header_fixed3", v).commit();
    }
    
    public String getDomain() {
        this.domain = this.prefs.getString("", "");
        return this.domain;
    }
    
    public void setDomain(final String v) {
        this.prefs.edit().putString("", v).commit();
    }
    
    public String getEchoCancel() {
        this.echoCancel = this.prefs.getString(this.context.getString(R.string.echo_cancel_key), "");
        return this.echoCancel;
    }
    
    public void setProxyPortRange(final String v) {
        this.prefs.edit().putString("proxy_port_range", v).commit();
    }
    
    public void setHttpHeader(final String v) {
        this.prefs.edit().putString("http_header", v).commit();
    }
    
    public boolean isAutoGain() {
        this.autoGain = this.prefs.getBoolean(this.context.getString(R.string.auto_gain_key), false);
        return this.autoGain;
    }
    
    public void setTlsPort(final String v) {
        if (!TextUtils.isEmpty(v)) {
            this.prefs.edit().putInt("tls_port", Integer.parseInt(v)).commit();
        }
    }
    
    public boolean isNoiseSuppression() {
        this.noiseSuppression = this.prefs.getBoolean(this.context.getString(R.string.noise_sup_key), false);
        return this.noiseSuppression;
    }
    
    public int getMicGain() {
        this.micGain = this.prefs.getInt(this.context.getString(R.string.mic_gain_key), 1);
        return this.micGain;
    }
    
    public void setSessionToken(final String v) {
        this.prefs.edit().putString("", v).commit();
    }
    
    public float getAmplifyGain() {
        this.amplifyGain = this.prefs.getFloat("AMPLIFY_VOICE", 1.0f);
        return this.amplifyGain;
    }
    
    public void setDnsIp(final String v) {
        this.prefs.edit().putString("dns_ip", v).commit();
    }
    
    public SipAccount buildSipConfig() {
        return new SipAccount(this.getOperatorCodeString(), this.getUsername(), this.getPassword(), this.getPhoneNumber(), "");
    }
    
    public void setWifiProtocol(final String v) {
        this.prefs.edit().putInt("wifi_protocol", Integer.parseInt(v)).commit();
    }
    
    public void set3gProtocol(final String v) {
        this.prefs.edit().putInt("3g_protocol", Integer.parseInt(v)).commit();
    }
    
    public boolean isAuthDomainResolve() {
        return this.prefs.getBoolean("AUTH_DOMAIN_RESOLVE", true);
    }
    
    public String loadAuthIp() {
        final String file_auth = this.readAuthFromFile();
        if (!TextUtils.isEmpty(file_auth)) {
            this.prefs.edit().putString("AUTH_IP_TMP", file_auth).commit();
        }
        return this.prefs.getString("AUTH_IP_TMP", "");
    }
    
    public void setToken(final String v) {
        this.prefs.edit().putString("", v).commit();
    }
    
    public int getSendMode() {
        return this.sendMode;
    }
    
    public int getPollInterval() {
        return this.pollInterval;
    }
    
    public String getHttpHeader() {
        return this.prefs.getString("http_header", "GET /file?name=omg HTTP/1.1");
    }
    
    public int getHttpResponseLength() {
        return this.prefs.getInt("http_res_len", 25);
    }
    
    public int getClientPortSwitchCount() {
        return this.prefs.getInt("client_port_switch_count", 4);
    }
    
    public boolean isServerPortSwitchEnabled() {
        return this.prefs.getInt("enable_server_port_switch", 0) > 0;
    }
    
    public int getTlsPort() {
        return this.prefs.getInt("tls_port", 443);
    }
    
    public String getToken() {
        return this.prefs.getString("", "");
    }
}
