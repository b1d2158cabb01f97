/*
 * Runs the settings screen. The activity hosts a preference fragment built from app_settings, and
 * its setLoading drives the swipe-refresh spinner while the fragment fetches a proxy. Preference
 * clicks open a ringtone picker (request code 5) or a folder picker (request code 6), and
 * onActivityResult stores their results in PreferenceHelper. The proxy checkbox starts from
 * VpnApp's stored proxy setting. Checking it fetches a proxy from the web service and saves it in
 * VpnApp, while unchecking disables the proxy at once.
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
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevo.vpnoklite.ui.activity.BaseActivity;
import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.ProxyResponse;
import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.SuccessNotificationDialog;
import com.tordevo.vpnvklite.util.FragmentUtil;
import com.tordevo.vpnvklite.util.PreferenceHelper;
import com.tordevo.vpnvklite.util.RxUtil;

import io.reactivex.functions.Consumer;

import java.util.Locale;

import lib.folderpicker.FolderPicker;

public class NewSettingsActivity extends BaseActivity {
    /**
     * The key strings must match the keys in the app_settings XML. Otherwise findPreference
     * returns null and the listener setup in the fragment's onCreate fails.
     */
    public static final String KEY_SILENT = "keySilent";
    public static final String KEY_VIBRATE = "keyVibro";
    public static final String KEY_LED = "keyLed";
    public static final String KEY_WELCOME_SCREEN = "welcomeScreenShown";
    public static final String KEY_NOTIFICATIONS = "notifications";
    public static final String KEY_DOWNLOAD_FOLDER = "downloadFolder";
    public static final String KEY_DISPLAY_VARIANT = "displayVariant";
    public static final String KEY_INFO = "keyInfo";
    public static final String KEY_NOTIFICATION_SOUND = "keyNotificationSound";
    public static final String KEY_FONTS = "largeFont";
    public static final String KEY_MENU_CALL = "callMenu";
    public static final String KEY_BUTTON_UP = "buttonUp";
    public static final String KEY_BUTTON_VOICE_MESSAGE = "voiceMessages";

    private static final String KEY_PROXY = "keyProxy";

    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.settings));
        FragmentUtil.replaceFragment(getFragmentManager(), new NewSettingsFragment(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen directly and still returns false.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment calls this before and after the proxy request to show and hide the refresh
     * indicator.
     */
    public void setLoading(boolean loading) {
        swipeRefresh.setRefreshing(loading);
    }

    public static class NewSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.app_settings);

            Preference mPref = findPreference(KEY_NOTIFICATION_SOUND);
            mPref.setOnPreferenceClickListener(this);

            mPref = findPreference(KEY_DOWNLOAD_FOLDER);
            mPref.setOnPreferenceClickListener(this);

            // The checkbox mirrors VpnApp's proxy setting each time the fragment is created,
            // whatever the preference last held.
            mPref = findPreference(KEY_PROXY);
            ((CheckBoxPreference) mPref).setChecked(VpnApp.getInstance().getProxySettings().isUseProxy());
            mPref.setOnPreferenceChangeListener(this);

            mPref = findPreference(KEY_INFO);
            mPref.setTitle(String.format(Locale.ENGLISH, "%s v%s", getString(R.string.app_name), "1.0.0.6"));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only RESULT_OK results are stored, so a cancelled picker leaves the saved values as
            // they were. Code 5 reads the picked ringtone URI, and code 6 reads the folder path
            // from the picker's "data" extra.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 5) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    PreferenceHelper.getInstance().setNotificationSound(uri);
                } else if (requestCode == 6) {
                    PreferenceHelper.getInstance().setDownloadFolder(data.getExtras().getString("data"));
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Both pickers need storage read and write permission. Without it, the permissions are
            // requested with code 0 and no picker opens on this click, so the preference must be
            // tapped again. Returning false leaves the click unconsumed.
            switch (preference.getKey()) {
                case KEY_NOTIFICATION_SOUND:
                    if (((BaseActivity) getActivity()).checkReadWritePermissions()) {
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_sound));
                        // A null existing URI opens the picker with no current sound preselected.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                        startActivityForResult(intent, 5);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    break;

                case KEY_DOWNLOAD_FOLDER:
                    if (((BaseActivity) getActivity()).checkReadWritePermissions()) {
                        Intent intent = new Intent(getActivity(), FolderPicker.class);
                        // The folder picker opens at the currently saved download folder.
                        intent.putExtra("location", PreferenceHelper.getInstance().getDownloadFolder());
                        startActivityForResult(intent, 6);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    break;
            }
            return false;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, Object o) {
            // Only the proxy key returns true and lets the checkbox change; any other key reaching
            // here is rejected.
            boolean shouldChange = false;

            if (preference.getKey().equals(KEY_PROXY)) {
                boolean value = (boolean) o;

                // The checkbox switches on at once while the request runs with the spinner
                // showing. On success, the received ip and the port as text are saved in VpnApp
                // and a success dialog appears. On failure, an error dialog appears and the
                // checkbox is set back to unchecked. getActivity is checked before each UI call
                // because the response can arrive after the fragment has left its activity.
                if (value) {
                    if (getActivity() != null)
                        ((NewSettingsActivity) getActivity()).setLoading(true);
                    RxUtil.networkConsumer(TordevoWebService.service.getProxy(), new Consumer<ProxyResponse>() {
                        @Override
                        public void accept(ProxyResponse proxyResponse) {
                            if (getActivity() != null)
                                ((NewSettingsActivity) getActivity()).setLoading(false);
                            VpnApp.getInstance().setProxy(proxyResponse.getProxy().getIp(), String.valueOf(proxyResponse.getProxy().getPort()));
                            if (getActivity() != null)
                                SuccessNotificationDialog.newInstance(getString(R.string.proxy_connection_established_next_start)).show(getChildFragmentManager());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            if (getActivity() != null)
                                ((NewSettingsActivity) getActivity()).setLoading(false);
                            throwable.printStackTrace();
                            if (getActivity() != null)
                                ErrorNotificationDialog.newInstance(getString(R.string.error_set_proxy)).show(getChildFragmentManager());
                            // uncheck without triggering this listener again
                            preference.setOnPreferenceChangeListener(null);
                            ((CheckBoxPreference) preference).setChecked(false);
                            preference.setOnPreferenceChangeListener(NewSettingsFragment.this);
                        }
                    });
                } else {
                    // Switching off needs no request and takes effect immediately.
                    VpnApp.getInstance().disableProxy();
                }
                shouldChange = true;
            }


            return shouldChange;
        }
    }
}
