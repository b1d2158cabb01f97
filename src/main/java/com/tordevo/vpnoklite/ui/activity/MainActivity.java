/*
 * Main screen: on first creation it installs ProxyFragment, shows the ad strip except on the
 * install day, counts a launch and may ask for a rating. Back presses go first to the
 * WebViewFragment found by its class simple name as tag, and fall back to an exit confirmation. A
 * new intent carries a URL, from the EXTRA_URL extra or the intent data; an ok.ru URL is moved to
 * the mobile host and loaded in that fragment, and any other URL goes to OpenUrlActivity.
 */
package com.tordevo.vpnoklite.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevo.vpnoklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnoklite.constants.Extras;
import com.tordevo.vpnoklite.constants.URLS;
import com.tordevo.vpnoklite.ui.component.TordevoAdsLayout;
import com.tordevo.vpnoklite.ui.fragment.ProxyFragment;
import com.tordevo.vpnoklite.ui.fragment.WebViewFragment;
import com.tordevo.vpnvklite.util.FragmentUtil;
import com.tordevo.vpnvklite.ui.activity.OpenUrlActivity;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

public class MainActivity extends AppCompatActivity {

    @BindView(R.id.adsLayout)
    TordevoAdsLayout adsLayout;

    /**
     * The rate dialog appears only at launches 10, 20 and 30, and only while not yet rated.
     */
    private static final int LAUNCHES_TO_RATE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // A saved state means the fragment manager restores its fragments, so the initial fragment
        // is set only on a fresh start.
        if (savedInstanceState == null) {
            FragmentUtil.replaceFragment(getFragmentManager(), new ProxyFragment(), false);
        }
        loadAds();

        // Counting before checkRate means the tenth launch already sees 10.
        VpnApp.getInstance().increaseLaunches();
        checkRate();
    }

    private void checkRate() {
        if (!VpnApp.getInstance().isRated()) {
            int launches = VpnApp.getInstance().getLaunches();
            // Exact equality: launch 15 or 31 shows nothing.
            if (launches == LAUNCHES_TO_RATE || launches == 2 * LAUNCHES_TO_RATE || launches == 3 * LAUNCHES_TO_RATE) {
                // Failures while building or showing the dialog are only logged, so onCreate still
                // completes.
                try {
                    final PrettyDialog dialog = new PrettyDialog(this);
                    dialog.setTitle(getString(R.string.rate_us))
                            .setIcon(R.drawable.ic_ic_star)
                            .setMessage(getString(R.string.rate_us_text))
                            .addButton(getString(R.string.fine), android.R.color.white, R.color.information_color, new PrettyDialogCallback() {
                                @Override
                                public void onClick() {
                                    // Both the rate and decline buttons set the flag, which stops
                                    // all later prompts; "later" leaves it unset, so the next
                                    // threshold asks again.
                                    VpnApp.getInstance().setRated();
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLS.GOOGLE_PLAY)));
                                    dialog.dismiss();
                                }
                            }).addButton(getString(R.string.no_thanks), android.R.color.white, R.color.color_success_title, new PrettyDialogCallback() {
                        @Override
                        public void onClick() {
                            VpnApp.getInstance().setRated();
                            dialog.dismiss();
                        }
                    }).addButton(getString(R.string.later), android.R.color.white, R.color.colorPrimaryDark, new PrettyDialogCallback() {
                        @Override
                        public void onClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // If a fragment of another type used this tag, the cast throws and the catch falls
            // back to default back handling.
            WebViewFragment webViewFragment = (WebViewFragment) getFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
            if (webViewFragment == null) {
                showExitDialog();
            } else {
                // When the fragment does not take the press, the user is asked before the activity
                // closes.
                if (!webViewFragment.handlesBackPress()) {
                    showExitDialog();
                }
            }
        } catch (Exception e) {
            // Any exception falls back to the default back behaviour.
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            WebViewFragment webViewFragment = (WebViewFragment) getFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
            // URLs that arrive while no WebViewFragment is present are dropped.
            if (webViewFragment != null) {
                String url = null;
                // The extra takes precedence over the intent data.
                if (!TextUtils.isEmpty(intent.getStringExtra(Extras.EXTRA_URL))) {
                    url = intent.getStringExtra(Extras.EXTRA_URL);
                } else if (!TextUtils.isEmpty(intent.getDataString())) {
                    url = intent.getDataString();
                }
                if (!TextUtils.isEmpty(url)) {
                    // Links that are not on ok.ru open in OpenUrlActivity instead of the in-app
                    // web view.
                    if (!isOkUrl(url)) {
                        OpenUrlActivity.openUrl(this, url);
                    } else {
                        if (!url.contains("m.ok.ru")) {
                            url = url.replace("ok.ru", "m.ok.ru");
                        }
                        webViewFragment.loadUrl(url);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean isOkUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Relative or opaque URIs lack a scheme or host and are rejected.
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        host = host.toLowerCase(Locale.ROOT);
        return (scheme.equals("http") || scheme.equals("https"))
                && (host.equals("ok.ru") || host.endsWith(".ok.ru"));
    }

    private void loadAds() {
        // Ads stay hidden on the calendar day of installation and load on any later day.
        if (VpnApp.getInstance().isInstalledToday()) {
            adsLayout.setVisibility(View.GONE);
        } else {
            adsLayout.setVisibility(View.VISIBLE);
            adsLayout.loadAds();
        }
    }

    /**
     * Выводит диалог выхода из приложения.
     */
    private void showExitDialog() {
        // No dialog is built for an activity that is already finishing.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.exit_app);
            builder.setMessage(R.string.really_exit_app);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    MainActivity.this.finish();
                }
            });
            // A null listener makes cancel just dismiss the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }
}
