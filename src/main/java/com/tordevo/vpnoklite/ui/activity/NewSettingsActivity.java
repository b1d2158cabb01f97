/*
 * Settings screen hosting a preference fragment with a proxy checkbox. Checking the box requests a
 * proxy from the web service while the swipe-refresh spinner shows. On success it saves the
 * returned ip and port through VpnApp and shows a notice about the next start; on failure it shows
 * an error and unchecks the box. Unchecking stores empty settings through disableProxy without any
 * request.
 */
package com.tordevo.vpnoklite.ui.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnoklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnoklite.constants.Errors;
import com.tordevo.vpnoklite.constants.SuccessMessages;
import com.tordevo.vpnvklite.model.ProxyResponse;
import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.SuccessNotificationDialog;
import com.tordevo.vpnvklite.util.FragmentUtil;
import com.tordevo.vpnvklite.util.RxUtil;

import io.reactivex.functions.Consumer;

public class NewSettingsActivity extends BaseActivity {

    /**
     * Key of the checkbox in app_settings, separate from the "proxy" key that VpnApp stores
     * settings under.
     */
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
        // The toolbar up arrow simply finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The swipe-refresh spinner serves as the loading indicator for the proxy request.
     */
    public void setLoading(boolean loading) {
        swipeRefresh.setRefreshing(loading);
    }

    /**
     * Static so the framework can recreate the fragment without an enclosing activity instance.
     */
    public static class NewSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.app_settings);

            // The initial checked state comes from VpnApp's saved settings rather than the
            // checkbox's own stored value.
            final Preference preference = findPreference(KEY_PROXY);
            ((CheckBoxPreference) preference).setChecked(VpnApp.getInstance().getProxySettings().isUseProxy());
            preference.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, Object object) {
            // Only the proxy key is handled; returning false for any other key rejects the change.
            if (preference.getKey().equals(KEY_PROXY)) {
                // A CheckBoxPreference reports its new value as a Boolean, which unboxes here.
                boolean use = (boolean) object;
                if (use) {
                    // getActivity returns null once the fragment is detached, so each UI touch
                    // here and in the callbacks is guarded.
                    if (getActivity() != null) {
                        ((NewSettingsActivity) getActivity()).setLoading(true);
                    }
                    // The box stays checked while the request runs, because true is returned
                    // below; only the error path unchecks it.
                    RxUtil.networkConsumer(TordevoWebService.service.getProxy(),
                            new Consumer<ProxyResponse>() {

                                @Override
                                public void accept(ProxyResponse proxyResponse) throws Exception {
                                    if (getActivity() != null) {
                                        ((NewSettingsActivity) getActivity()).setLoading(false);
                                    }
                                    // The integer port is stored as text, so 3128 becomes "3128",
                                    // matching the string fields of ProxySettings.
                                    VpnApp.getInstance().setProxy(proxyResponse.getProxy().getIp(),
                                            String.valueOf(proxyResponse.getProxy().getPort()));
                                    if (getActivity() != null) {
                                        SuccessNotificationDialog.newInstance(getString(SuccessMessages.PROXY_SUCCESS_NEXT_START)).show(getChildFragmentManager());
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    if (getActivity() != null) {
                                        ((NewSettingsActivity) getActivity()).setLoading(false);
                                    }
                                    throwable.printStackTrace();
                                    if (getActivity() != null) {
                                        ErrorNotificationDialog.newInstance(getString(Errors.ERROR_PROXY_SET)).show(getChildFragmentManager());
                                    }
                                    // uncheck the proxy option without triggering this listener again
                                    preference.setOnPreferenceChangeListener(null);
                                    ((CheckBoxPreference) preference).setChecked(false);
                                    // The listener is restored so that later user toggles are
                                    // handled again.
                                    preference.setOnPreferenceChangeListener(NewSettingsFragment.this);
                                }
                            });
                } else {
                    // Unchecking takes effect at once, with no network request.
                    VpnApp.getInstance().disableProxy();
                }
                // Returning true accepts the change, so the checkbox keeps the new state.
                return true;
            }
            return false;
        }
    }
}
