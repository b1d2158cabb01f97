/*
 * Drives MainActivity end to end against the test server and checks what the user sees. Each test
 * seeds preferences before launch to set the install date or launch count. It then checks the
 * loaded page, the stored proxy, the ad banner, the rate prompt, back handling or the routing of
 * incoming links.
 */
package com.tordevo.vpnoklite.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.tordevo.AppTestCase;
import com.tordevo.vpnoklite.R;
import com.tordevo.vpnoklite.constants.Extras;
import com.tordevo.vpnoklite.constants.URLS;
import com.tordevo.vpnoklite.ui.component.TordevoAdsLayout;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.ui.activity.OpenUrlActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import libs.mjn.prettydialog.PrettyDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startFetchesProxyShowsOkPageAndNoOwnAdOnInstallDay() throws Exception {
        // A fresh install has no stored proxy, so ProxyFragment fetches one and shows its success
        // message before the web page opens.
        MainActivity activity = launch(MainActivity.class).get();

        assertEquals("https://m.ok.ru", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("127.0.0.1", VpnApp.getInstance().getProxySettings().getIp());
        assertTrue(shownMessages().contains(string(R.string.proxy_connection_established)));
        assertEquals(View.GONE, activity.findViewById(R.id.adsLayout).getVisibility());
        // The first launch counts as 1; the rate tests below rely on this by seeding the count one
        // short.
        assertEquals(1, VpnApp.getInstance().getLaunches());
    }

    @Test
    public void ownAdIsShownAfterInstallDayAndOpensItsLink() throws Exception {
        // A past install date puts this launch after the install day, which makes the own ad
        // banner visible.
        preferences().edit().putString("installDate", "01/01/2020").commit();
        MainActivity activity = launch(MainActivity.class).get();
        TordevoAdsLayout ads = activity.findViewById(R.id.adsLayout);
        final ShadowWebView adView = shadowOf((WebView) ads.getChildAt(0));
        // The ad arrives after launch, so the test waits until the web view has received its html.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adView.getLastLoadDataWithBaseURL() != null;
            }
        });

        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(server.data.getProperty("ad.html"), adView.getLastLoadDataWithBaseURL().data);
        ads.performClick();
        // The click opens an ACTION_VIEW activity, whose data the shadow records as the next
        // started activity.
        assertEquals(server.data.getProperty("ad.url"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptAtTenthLaunchOpensTheStoreOnFine() throws Exception {
        // Nine stored launches plus this one makes ten, the first count at which the prompt
        // appears.
        preferences().edit().putInt("launches", 9).commit();
        MainActivity activity = launch(MainActivity.class).get();
        PrettyDialog dialog = shownDialog(PrettyDialog.class);

        find(dialog.getWindow().getDecorView(), Button.class, string(R.string.fine)).performClick();
        assertTrue(VpnApp.getInstance().isRated());
        assertEquals(URLS.GOOGLE_PLAY, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ratePromptOnlyAtTensUntilRated() throws Exception {
        // With 10 stored, this is the eleventh launch, which is not a multiple of ten, so no
        // prompt appears; 19 then gives the twentieth.
        preferences().edit().putInt("launches", 10).commit();
        launch(MainActivity.class);
        assertNull(shownDialog(PrettyDialog.class));

        preferences().edit().putInt("launches", 19).commit();
        launch(MainActivity.class);
        PrettyDialog dialog = shownDialog(PrettyDialog.class);
        // Declining also marks the app as rated, so at the thirtieth launch below the prompt stays
        // away.
        find(dialog.getWindow().getDecorView(), Button.class, string(R.string.no_thanks)).performClick();
        assertTrue(VpnApp.getInstance().isRated());

        preferences().edit().putInt("launches", 29).commit();
        launch(MainActivity.class);
        assertNull(shownDialog(PrettyDialog.class));
    }

    @Test
    public void backGoesBackInThePageThenAsksToExit() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        // With history to go back through, back moves the page back once instead of asking to
        // exit.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());

        webView.setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog exit = shownDialog(AlertDialog.class);
        assertTrue(shownMessages().contains(string(R.string.really_exit_app)));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted tasks once, so the dialog's button handler can finish the activity.
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomingOkLinkOpensInThePageOtherLinksInOpenUrlActivity() throws Exception {
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        // A plain ok.ru link given as the extra is rewritten to the mobile host m.ok.ru and loaded
        // in place.
        controller.newIntent(new Intent().putExtra(Extras.EXTRA_URL, "https://ok.ru/group/1"));
        assertEquals("https://m.ok.ru/group/1", shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadedUrl());

        // A link to another host arrives as view data and is passed on to OpenUrlActivity under
        // the url extra.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notok.ru/group/1")));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OpenUrlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://notok.ru/group/1", next.getStringExtra("url"));
    }
}
