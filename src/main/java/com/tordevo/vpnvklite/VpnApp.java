/*
 * Application subclass that on startup installs MyProxySelector as the process-wide default
 * selector, then initialises preferences, ads, pushes and OneSignal. On first launch it records
 * the install date. Proxy settings (stored as JSON), install date, rated flag and launch count are
 * kept in the default SharedPreferences. MyProxySelector re-reads the proxy settings on each
 * selection, so changes made through setProxy or disableProxy apply to the next connection.
 */
package com.tordevo.vpnvklite;

import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.tordevo.vpnoklite.model.ProxySettings;
import com.tordevo.vpnvklite.push.MyNotificationOpenedHandler;
import com.tordevo.vpnvklite.util.AppUtil;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.tordevo.vpnvklite.util.PreferenceHelper;
import com.tordevo.vpnvklite.util.RxUtil;
import com.google.android.gms.ads.MobileAds;
import com.onesignal.OneSignal;

import io.reactivex.functions.Consumer;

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

import okhttp3.ResponseBody;

public class VpnApp extends MultiDexApplication {

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static VpnApp instance;
    private static final String KEY_PROXY = "proxy";
    private static final String KEY_INSTALL_DATE = "installDate";
    private static final String KEY_RATED = "rated";
    private static final String KEY_LAUNCHES = "launches";

    public static VpnApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // This must run before TordevoWebService is first loaded, since its client captures the
        // default selector at that moment.
        ProxySelector.setDefault(new MyProxySelector());

        PreferenceHelper.init(this);

        MobileAds.initialize(this, getString(R.string.app_id));
        // Pushes are registered only when a token is already stored.
        if (!TextUtils.isEmpty(AuthInfo.getInstance().getToken())) {
            AppUtil.registerPushes(this);
        }
        // The date is written only when absent, so it keeps the first launch's day.
        if (getInstallDate() == null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(KEY_INSTALL_DATE, getNowDate())
                    .apply();
        }
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new MyNotificationOpenedHandler())
                .init();
    }

    public ProxySettings getProxySettings() {
        String proxy = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(KEY_PROXY, null);
        // A missing or empty value yields null, which MyProxySelector treats as no proxy.
        return !TextUtils.isEmpty(proxy) ? ProxySettings.fromJson(proxy) : null;
    }

    public void setProxy(String ip, String port) {
        // Only when both values are empty is the key removed. If just one is empty, the settings
        // are still stored. Note that ProxySettings takes port before ip.
        if (TextUtils.isEmpty(ip) && TextUtils.isEmpty(port)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .remove(KEY_PROXY)
                    .apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(KEY_PROXY, new ProxySettings(port, ip).toJson())
                    .apply();
        }
    }

    /**
     * Stores settings built with no arguments instead of removing the key, so getProxySettings
     * returns an object and select relies on its isUseProxy.
     */
    public void disableProxy() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(KEY_PROXY, new ProxySettings().toJson())
                .apply();
    }

    public String getInstallDate() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(KEY_INSTALL_DATE, null);
    }

    /**
     * Compares day/month/year strings, so this is true for the whole calendar day of installation
     * in the device's time zone.
     */
    public boolean isInstalledToday() {
        return getInstallDate() != null &&
                getInstallDate().equals(getNowDate());
    }

    public boolean isRated() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(KEY_RATED, false);
    }

    public void setRated() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(KEY_RATED, true)
                .apply();
    }

    public int getLaunches() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(KEY_LAUNCHES, 0);
    }

    public void increaseLaunches() {
        // Starts from 0 when nothing is stored, so the first call stores 1.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(KEY_LAUNCHES, getLaunches() + 1)
                .apply();
    }

    private String getNowDate() {
        // Formatted in the default time zone; equality of these strings is how days are compared.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(new Date());
    }

    public void loadUrl(String url) {
        // The consumer ignores the body, so the call only fetches the URL through the shared
        // client.
        RxUtil.networkConsumer(TordevoWebService.service.loadUrl(url), new Consumer<ResponseBody>() {
            @Override
            public void accept(ResponseBody s) throws Exception {

            }
        });
    }

    /**
     * A non-static inner class, so each instance is tied to a VpnApp, whose proxy settings it
     * reads.
     */
    public class MyProxySelector extends ProxySelector {


        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // A failure is only printed; later selections are unaffected.
            System.out.println("connectFailed: " + ioe.getMessage());
        }

        @Override
        public List<Proxy> select(URI uri) {
            ArrayList<Proxy> list = new ArrayList<Proxy>();
            ProxySettings settings = getProxySettings();
            if (settings != null && settings.isUseProxy() && (uri.toString().contains("vk.com") || uri.toString().contains("away") || uri.toString().contains("userapi.com"))) {
                // An HTTP proxy built from the stored IP and port, so the port value must parse as
                // an integer.
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.getIp(), settings.getPortInt()));
                list.add(proxy);
            }
            return list;
        }
    }

}
