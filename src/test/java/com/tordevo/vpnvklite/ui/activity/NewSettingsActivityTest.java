/*
 * Drives the settings screen of NewSettingsActivity. It covers the proxy checkbox, which fetches
 * and stores a proxy and reports through the spinner and messages, and the notification sound and
 * download folder pickers with their storage permission step. It also covers the info row and Up.
 * Each test starts with the proxy off and a new activity; open() can rebuild the activity
 * mid-test. tap clicks a preference the way the screen would, so its listener and any intent it
 * starts both run.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.widget.SwipeRefreshLayout;

import com.tordevo.AppTestCase;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import lib.folderpicker.FolderPicker;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewSettingsActivityTest extends AppTestCase {
    /**
     * These are reassigned by every open(), so after a rebuild they point at the new activity and
     * fragment.
     */
    private ActivityController<NewSettingsActivity> controller;
    private NewSettingsActivity activity;
    private PreferenceFragment settings;

    @Before
    public void openWithProxyOff() throws Exception {
        VpnApp.getInstance().disableProxy();
        open();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        activity = controller.get();
        idle(0);
        // The fragment is looked up only after idle(0), once the work queued by setup has run.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("NewSettingsFragment");
    }

    /**
     * Preference.performClick(PreferenceScreen) is not public, so reflection calls it with the
     * screen; this toggles checkboxes and runs click listeners.
     */
    private Preference tap(String key) {
        Preference preference = settings.findPreference(key);
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        return preference;
    }

    @Test
    public void checkingProxyFetchesAndStoresItUncheckingTurnsItOff() throws Exception {
        // Checking starts a fetch shown by the spinner. Once the success message appears, the
        // proxy is stored as on and the spinner has stopped. Unchecking turns the proxy off at
        // once.
        tap("keyProxy");
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isRefreshing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownMessages().contains(string(R.string.proxy_connection_established_next_start));
            }
        });
        assertTrue(VpnApp.getInstance().getProxySettings().isUseProxy());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isRefreshing());

        tap("keyProxy");
        assertFalse(VpnApp.getInstance().getProxySettings().isUseProxy());
    }

    @Test
    public void proxyFailureIsToldAndUnchecks() throws Exception {
        // With the server stopped, the fetch fails: error_set_proxy is shown and the checkbox is
        // unchecked again.
        StandInServer.stop();
        final CheckBoxPreference proxy = (CheckBoxPreference) tap("keyProxy");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownMessages().contains(string(R.string.error_set_proxy));
            }
        });
        assertFalse(proxy.isChecked());
        assertFalse(VpnApp.getInstance().getProxySettings().isUseProxy());
    }

    /**
     * The fetch ends some time after the tap, so this polls until the stored setting reports the
     * proxy as on.
     */
    private void awaitProxyOn() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return VpnApp.getInstance().getProxySettings().isUseProxy();
            }
        });
    }

    @Test
    public void leavingBeforeTheProxyRequestEndsKeepsItsOutcome() throws Exception {
        // Errors that RxJava sends to its global handler, such as ones arriving after a subscriber
        // was disposed, are collected so the test can require that there are none.
        final List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                crashes.add(throwable);
            }
        });
        tap("keyProxy");
        // Stopping and saving state mid-request loses nothing: the proxy still turns on, and the
        // success message shows once the activity restarts.
        controller.pause().stop().saveInstanceState(new Bundle());
        awaitProxyOn();
        controller.restart().resume();
        idle(0);
        assertTrue(shownMessages().contains(string(R.string.proxy_connection_established_next_start)));

        VpnApp.getInstance().disableProxy();
        open();
        tap("keyProxy");
        // Even after destroy, a request that was under way still turns the proxy on.
        controller.pause().stop().destroy();
        awaitProxyOn();

        VpnApp.getInstance().disableProxy();
        open();
        // A failure after destroy still unchecks the old preference object and raises nothing to
        // RxJava. The handler is reset before asserting, so later code gets the default again.
        StandInServer.stop();
        final CheckBoxPreference proxy = (CheckBoxPreference) tap("keyProxy");
        controller.pause().stop().destroy();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !proxy.isChecked();
            }
        });
        RxJavaPlugins.reset();
        assertEquals(0, crashes.size());
    }

    @Test
    public void proxyCheckboxMirrorsTheStoredProxy() throws Exception {
        // The stored proxy is read when the screen opens, so the checkbox starts checked.
        VpnApp.getInstance().setProxy("127.0.0.1", "3128");
        open();
        assertTrue(((CheckBoxPreference) settings.findPreference("keyProxy")).isChecked());
    }

    @Test
    public void soundAndFolderAskForStorageThenStoreThePickersChoice() throws Exception {
        // Without permission, the sound row asks for read and then write storage. After they are
        // granted it starts the ringtone picker, and the picked URI is stored as a string under
        // the same key.
        tap(NewSettingsActivity.KEY_NOTIFICATION_SOUND);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));

        shadowOf(VpnApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(NewSettingsActivity.KEY_NOTIFICATION_SOUND);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), preferences().getString(NewSettingsActivity.KEY_NOTIFICATION_SOUND, null));

        // The folder row passes the current download folder as location, and the path returned in
        // data becomes the new download folder.
        tap(NewSettingsActivity.KEY_DOWNLOAD_FOLDER);
        Intent folders = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderPicker.class.getName(), folders.getComponent().getClassName());
        assertEquals(PreferenceHelper.getInstance().getDownloadFolder(), folders.getStringExtra("location"));
        shadowOf(activity).receiveResult(folders, Activity.RESULT_OK, new Intent().putExtra("data", "/sdcard/Movies"));
        assertEquals("/sdcard/Movies", PreferenceHelper.getInstance().getDownloadFolder());
    }

    @Test
    public void infoRowNamesTheVersionAndUpCloses() {
        assertEquals(string(R.string.app_name) + " v1.0.0.6", settings.findPreference(NewSettingsActivity.KEY_INFO).getTitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
