package com.welrarel.sip;

import android.content.Context;

import com.welrarel.config.AppSettings;

public class SipAccount {
    private String displayName;
    private String domain;
    private String extension;
    private String proxy;
    private String userName;

    public SipAccount(String extension, String username, String password, String display, String domain) {
        this.extension = extension;
        userName = username;
        this.domain = password;
        this.displayName = display;
        this.proxy = domain;
    }

    public static SipAccount fromSettings(Context context) {
        AppSettings settings = AppSettings.peekInstance();
        if (settings == null) {
            return null;
        }
        return new SipAccount(settings.getUdpPortString(), settings.getUsername(), settings.getPassword(), settings.getServerIp(), settings.getDomain());
    }

    public boolean isComplete() {
        try {
            if (this.extension.length() > 0 && this.userName.length() > 0 && this.domain.length() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isValidExtension() {
        try {
            if (getExtension() != -1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public int getExtension() {
        try {
            return Integer.parseInt(this.extension);
        } catch (Exception e) {
            return -1;
        }
    }

    public String getUserName() {
        return this.userName;
    }

    public String getDomain() {
        return this.domain;
    }
}
