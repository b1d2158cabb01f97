package com.tordevo.vpnvklite.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tordevo.vpnvklite.VpnApp;

/**
 * The signed in VK user: access token, user id and VIP flag, kept in the default preferences.
 */
public class AuthInfo {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ID = "id";
    private static final String KEY_VIP = "vip";

    private static final AuthInfo instance = new AuthInfo();

    public static AuthInfo getInstance() {
        return instance;
    }

    public String getToken() {
        return preferences().getString(KEY_TOKEN, null);
    }

    /**
     * 0 when no user is stored.
     */
    public long getId() {
        return preferences().getLong(KEY_ID, 0);
    }

    public boolean isVip() {
        return preferences().getBoolean(KEY_VIP, false);
    }

    public void setVip(boolean vip) {
        preferences().edit().putBoolean(KEY_VIP, vip).apply();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance());
    }
}
