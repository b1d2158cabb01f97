/*
 * Runs the main screen. On a fresh start it installs a ProxyFragment, and when a token is stored
 * it registers for pushes. It then sets up the banner ad, checks the user's blocked and VIP status
 * with the web service, reports a visit and counts the launch for the rating prompt. Banner
 * visibility follows the VIP flag in AuthInfo, so loadAds runs once from initAds and again after
 * the VIP check updates that flag. Back presses and new intents go to a WebViewFragment found by
 * its class's simple name.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.BlockedUser;
import com.tordevo.vpnvklite.model.VipUser;
import com.tordevo.vpnvklite.ui.dialog.notification.InformationNotificationDialog;
import com.tordevo.vpnoklite.constants.Extras;
import com.tordevo.vpnoklite.ui.fragment.ProxyFragment;
import com.tordevo.vpnoklite.ui.fragment.WebViewFragment;
import com.tordevo.vpnvklite.util.AppUtil;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.tordevo.vpnvklite.util.FragmentUtil;
import com.tordevo.vpnvklite.util.RxUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

import okhttp3.ResponseBody;

public class MainActivity extends AppCompatActivity {
    /**
     * The rating prompt fires only when the launch count is exactly 10, 20 or 30.
     */
    private static final int LAUNCHES_TO_RATE = 10;

    @BindView(R.id.adView)
    AdView adview;

    /**
     * Holds the pending ten-second ad reload. onDestroy disposes it so the delayed loadAds does
     * not run after the activity is gone.
     */
    private Disposable adRetry;

    /**
     * Each failed load schedules another loadAds ten seconds later. Retries go on until a load
     * succeeds, loadAds hides the banner instead of requesting, or the activity is destroyed.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            // retry loading the ad after 10 seconds
            adRetry = RxUtil.delayedConsumer(10000L, new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    loadAds();
                }
            });
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // After recreation the fragment manager restores the existing fragment, so it is only
        // added on a fresh start.
        if (savedInstanceState == null) {
            FragmentUtil.replaceFragment(getFragmentManager(), new ProxyFragment(), false);
        }

        if (!TextUtils.isEmpty(AuthInfo.getInstance().getToken())) {
            AppUtil.registerPushes(this);
        }

        initAds();
        loadUserInfo();

        trackVisitor();
        // The counter is raised before checkRate, so the count it reads includes this launch.
        VpnApp.getInstance().increaseLaunches();
        checkRate();
    }


    /**
     * While the app is not marked rated, this shows a three-button dialog on launch 10, 20 and 30.
     * "Fine" and "no thanks" both mark the app rated, so the check at the top skips the dialog
     * from then on. "Later" only dismisses it, so the next multiple of ten asks again. Exceptions
     * while building or showing the dialog are printed and ignored.
     */
    private void checkRate() {
        if (!VpnApp.getInstance().isRated()) {
            int launches = VpnApp.getInstance().getLaunches();
            if (launches == LAUNCHES_TO_RATE || launches == LAUNCHES_TO_RATE * 2 || launches == LAUNCHES_TO_RATE * 3) {
                try {
                    final PrettyDialog dialog = new PrettyDialog(this);
                    dialog.setTitle(getString(R.string.rate_us))
                            .setIcon(R.drawable.ic_ic_star)
                            .setMessage(getString(R.string.rate_us_text))
                            .addButton(
                                    getString(R.string.fine),
                                    android.R.color.white,
                                    R.color.information_color,
                                    new PrettyDialogCallback() {
                                        @Override
                                        public void onClick() {
                                            VpnApp.getInstance().setRated();
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tordevo.vpnvklite")));
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .addButton(
                                    getString(R.string.no_thanks),
                                    android.R.color.white,
                                    R.color.color_success_title,
                                    new PrettyDialogCallback() {
                                        @Override
                                        public void onClick() {
                                            VpnApp.getInstance().setRated();
                                            dialog.dismiss();
                                        }
                                    }
                            ).addButton(
                            getString(R.string.later),
                            android.R.color.white,
                            R.color.colorPrimaryDark,
                            new PrettyDialogCallback() {
                                @Override
                                public void onClick() {
                                    dialog.dismiss();
                                }
                            }
                    );

                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Runs only when the stored id is non-zero. The blocked check and the VIP check are chained on
     * the io scheduler. A blocked user is sent to BlockedActivity and this screen finishes, but
     * the VIP request is still returned and issued. Results arrive on the main thread, and errors
     * are only printed.
     */
    @SuppressWarnings("ConstantConditions")
    private void loadUserInfo() {
        if (AuthInfo.getInstance().getId() != 0) {
            TordevoWebService
                    .service
                    .checkUserBlocked(AuthInfo.getInstance().getId())
                    .flatMap(new Function<BlockedUser, ObservableSource<VipUser>>() {
                        @Override
                        public ObservableSource<VipUser> apply(BlockedUser blockedUser) throws Exception {
                            if (blockedUser.isBlocked()) {
                                startActivity(new Intent(getApplicationContext(), BlockedActivity.class));
                                finish();
                            }

                            return TordevoWebService
                                    .service
                                    .checkUserVip(AuthInfo.getInstance().getId());
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<VipUser>() {
                        @Override
                        public void accept(VipUser vipUser) throws Exception {
                            // The old flag is read before it is overwritten. A change from false
                            // to true shows the reached message, true to false shows the lost
                            // message, and an unchanged flag shows nothing.
                            boolean vip = AuthInfo.getInstance().isVip();
                            AuthInfo.getInstance().setVip(vipUser.isVip());

                            if (!vip && vipUser.isVip()) {
                                InformationNotificationDialog.newInstance(getString(R.string.vip_reached)).show(getFragmentManager());
                            } else if (vip && !vipUser.isVip()) {
                                InformationNotificationDialog.newInstance(getString(R.string.vip_lost)).show(getFragmentManager());
                            }

                            // Recomputes the banner using the VIP flag just stored.
                            loadAds();

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adRetry != null) {
            adRetry.dispose();
        }
    }

    /**
     * If the web view fragment takes the back press, nothing else happens. Otherwise the exit
     * dialog replaces default back handling, so the activity closes only through its OK button. If
     * the lookup or cast throws, default back handling is used.
     */
    @Override
    public void onBackPressed() {
        try {
            WebViewFragment f = ((WebViewFragment) getFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName()));
            if (f == null) {
                showExitDialog();
            } else if (!f.handlesBackPress()) {
                showExitDialog();
            }
        } catch (Exception ex) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            WebViewFragment f = ((WebViewFragment) getFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName()));
            if (f == null) return;

            String url = null;
            // The URL extra wins over the intent's data URI, and an intent with neither does
            // nothing. Intents arriving with no WebViewFragment attached are dropped, and any
            // exception is swallowed.
            if (!TextUtils.isEmpty(intent.getStringExtra(Extras.EXTRA_URL))) {
                url = intent.getStringExtra(Extras.EXTRA_URL);
            } else if (!TextUtils.isEmpty(intent.getDataString())) {
                url = intent.getDataString();
            }

            if (!TextUtils.isEmpty(url)) {
                if (!isVkUrl(url)) {
                    OpenUrlActivity.openUrl(this, url);
                } else {
                    // vk links are opened in their mobile version
                    if (!url.contains("m.vk.com"))
                        url = url.replace("vk.com", "m.vk.com");

                    f.loadUrl(url);
                }
            }
        } catch (Exception e) {

        }
    }

    private static boolean isVkUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("vk.com") || host.endsWith(".vk.com");
    }

    private void showExitDialog() {
        // Skipped while the activity is finishing, so no dialog is attached to a closing screen.
        if (!isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setTitle(R.string.exit_app);
            dialog.setMessage(R.string.really_exit_app);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * The banner is hidden for VIP users and on the install day. Otherwise it is shown and a new
     * ad is requested on every call, including listener retries.
     */
    private void loadAds() {
        if (AuthInfo.getInstance().isVip()) {
            adview.setVisibility(View.GONE);
        } else {
            if(VpnApp.getInstance().isInstalledToday()) {
                adview.setVisibility(View.GONE);
            } else {
                adview.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adview.loadAd(adRequest);
            }
        }
    }

    private void trackVisitor() {
        // Fire-and-forget visit report; the response body is ignored.
        RxUtil.networkConsumer(TordevoWebService.service.trackVisitor(), new Consumer<ResponseBody>() {
            @Override
            public void accept(ResponseBody responseBody) throws Exception {

            }
        });
    }

    /**
     * The listener is attached before the first request, so even that request's failure starts the
     * retry cycle.
     */
    private void initAds() {
        adview.setAdListener(adListener);
        loadAds();
    }
}
