/*
 * Application singleton that installs a process-wide proxy selector and keeps small persisted
 * state in the default shared preferences: the proxy address as JSON, a launch counter, the
 * first-run date and a rated flag. onCreate sets the static instance, so getInstance returns null
 * until the application has been created. The selector reads the saved settings on every select
 * call, so each lookup sees whatever setProxy or disableProxy last stored.
 */
package com.tordevo.vpnoklite;

import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.tordevo.vpnoklite.model.ProxySettings;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VpnApp extends MultiDexApplication {
    private static VpnApp instance;

    private static final String KEY_PROXY = "proxy";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_INSTALL_DATE = "installDate";
    private static final String KEY_RATED = "rated";

    public static VpnApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Replacing the JVM-wide default routes every proxy lookup that consults ProxySelector
        // through select below.
        ProxySelector.setDefault(new MyProxySelector());
        MobileAds.initialize(this, getString(R.string.app_id));

        // Only the first launch stores a date; later launches keep it, and isInstalledToday
        // compares against it.
        if (getInstallDate() == null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_INSTALL_DATE, getNowDate()).apply();
        }
    }

    /**
     * Non-static inner class, so it can call the enclosing application's getProxySettings.
     */
    public class MyProxySelector extends ProxySelector {

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Failures are only logged; no alternative route is tried.
            System.out.println("connectFailed: " + ioe.getMessage());
        }

        @Override
        public List<Proxy> select(final URI uri) {
            // a list to hold the proxy servers
            ArrayList<Proxy> list = new ArrayList<>();

            // A URI gets the saved HTTP proxy only when settings exist, both ip and port are
            // non-empty, and its text contains one of the three substrings; otherwise the list
            // stays empty.
            ProxySettings proxySettings = getProxySettings();
            if (proxySettings != null && proxySettings.isUseProxy() && (uri.toString().contains("vk.com")
                    || uri.toString().contains("away") || uri.toString().contains("userapi.com"))) {
                // getPortInt parses the stored port text, so "8080" becomes 8080.
                Proxy proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxySettings.getIp(), proxySettings.getPortInt()));
                list.add(proxy);
            }

            return list;
        }
    }

    public ProxySettings getProxySettings() {
        String json = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PROXY, null);
        // A missing or empty value yields null, so callers must handle null.
        if (!TextUtils.isEmpty(json)) {
            return ProxySettings.fromJson(json);
        } else return null;
    }

    public void setProxy(String ip, String port) {
        // The key is removed only when both values are empty; if just one is empty, JSON is still
        // stored, and its isUseProxy returns false.
        if (TextUtils.isEmpty(ip) && TextUtils.isEmpty(port)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove(KEY_PROXY).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(KEY_PROXY, new ProxySettings(port, ip).toJson()).apply();
        }
    }

    public void disableProxy() {
        // Stores an empty settings object instead of removing the key, so getProxySettings
        // afterwards returns a non-null object whose isUseProxy is false.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_PROXY, new ProxySettings().toJson()).apply();
    }

    public String getInstallDate() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_INSTALL_DATE, null);
    }

    public boolean isInstalledToday() {
        // Both strings use dd/MM/yyyy in the default time zone, so this holds only on the calendar
        // day of installation.
        return getInstallDate() != null && getInstallDate().equals(getNowDate());
    }

    public boolean isRated() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_RATED, false);
    }

    public void setRated() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_RATED, true).apply();
    }

    public int getLaunches() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_LAUNCHES, 0);
    }

    public void increaseLaunches() {
        // Read then write with a default of 0, so the first call stores 1.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(KEY_LAUNCHES, getLaunches() + 1).apply();
    }

    private String getNowDate() {
        // Day-level format, so install-date comparisons ignore the time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(new Date());
    }
}
