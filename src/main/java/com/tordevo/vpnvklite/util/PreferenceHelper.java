/*
 * Keeps the settings screen's choices in the default shared preferences, under the keys that
 * NewSettingsActivity defines. init must run before getInstance, which otherwise returns null, and
 * each call to init builds a new holder.
 */
package com.tordevo.vpnvklite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.tordevo.vpnvklite.ui.activity.NewSettingsActivity;

/**
 * Settings chosen on the settings screen, stored under NewSettingsActivity's keys.
 */
public class PreferenceHelper {
    private static PreferenceHelper instance;

    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        instance = new PreferenceHelper(context);
    }

    public static PreferenceHelper getInstance() {
        return instance;
    }

    /**
     * A null uri is the "silent" choice of the ringtone picker.
     */
    public void setNotificationSound(Uri uri) {
        // A uri is stored as its string form, so readers must parse it back.
        preferences.edit().putString(NewSettingsActivity.KEY_NOTIFICATION_SOUND, uri == null ? null : uri.toString()).apply();
    }

    public void setDownloadFolder(String folder) {
        preferences.edit().putString(NewSettingsActivity.KEY_DOWNLOAD_FOLDER, folder).apply();
    }

    public String getDownloadFolder() {
        // Until a folder is stored, the public Downloads directory on external storage is
        // returned; this default is computed again on each call.
        return preferences.getString(NewSettingsActivity.KEY_DOWNLOAD_FOLDER,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }
}
