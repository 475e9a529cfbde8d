package com.welrarel.sip;

import android.content.Context;

import com.welrarel.config.AppSettings;

public class SipAccount {
    private String displayName;
    private String password;
    private String operatorCode;
    private String domain;
    private String userName;

    public SipAccount(String operatorCode, String username, String password, String display, String domain) {
        this.operatorCode = operatorCode;
        userName = username;
        this.password = password;
        this.displayName = display;
        this.domain = domain;
    }

    public static SipAccount fromSettings(Context context) {
        AppSettings settings = AppSettings.peekInstance();
        if (settings == null) {
            return null;
        }
        return new SipAccount(settings.getOperatorCodeString(), settings.getUsername(), settings.getPassword(), settings.getPhoneNumber(), settings.getDomain());
    }

    public boolean isComplete() {
        try {
            if (this.operatorCode.length() > 0 && this.userName.length() > 0 && this.password.length() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isValidOperatorCode() {
        try {
            if (getOperatorCode() != -1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public int getOperatorCode() {
        try {
            return Integer.parseInt(this.operatorCode);
        } catch (Exception e) {
            return -1;
        }
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }
}
