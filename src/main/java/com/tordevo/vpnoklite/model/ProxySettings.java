/*
 * Saved proxy address kept as two strings and round-tripped through Gson JSON for storage in
 * preferences. isUseProxy treats it as active only when both port and ip are non-empty.
 */
package com.tordevo.vpnoklite.model;

import android.text.TextUtils;

import com.google.gson.Gson;

public class ProxySettings {
    private String port;
    private String ip;

    public static ProxySettings fromJson(String json) {
        return new Gson().fromJson(json, ProxySettings.class);
    }

    public ProxySettings(String port, String ip) {
        this.port = port;
        this.ip = ip;
    }

    public ProxySettings() {
    }

    public String getPort() {
        return port;
    }

    public String getIp() {
        return ip;
    }

    public int getPortInt() {
        // Integer.parseInt throws on a null or non-numeric port; VpnApp calls this only after
        // isUseProxy has passed.
        return Integer.parseInt(port);
    }

    public boolean isUseProxy() {
        return !TextUtils.isEmpty(port) && !TextUtils.isEmpty(ip);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
