/*
 * Launches MainActivity under various stored preferences and checks what happens at start. It
 * covers the start page, visit tracking, push registration, banner visibility by install day, VIP
 * state and retry timing, the blocked-user redirect, the rate prompt, the exit prompt and the
 * routing of incoming links. Keys such as token, installDate, id, vip and launches are written
 * before the launch or reload that reads them.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.onesignal.OneSignal;
import com.tordevo.AppTestCase;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import libs.mjn.prettydialog.PrettyDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsThePageTracksTheVisitAndHidesTheBannerOnInstallDay() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        awaitRequest("api.vk.com/method/stats.trackVisitor");

        assertEquals("https://m.ok.ru", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // On a fresh install the banner stays hidden, and no banned.php request is made.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(server.requests.toString().contains("banned.php"));
    }

    @Test
    public void storedTokenRegistersThePushIdThatOneSignalGives() throws Exception {
        // The static handler is cleared first, so a null afterwards proves that a launch without a
        // stored token registers nothing with OneSignal.
        ReflectionHelpers.setStaticField(OneSignal.class, "idsAvailableHandler", null);
        launch(MainActivity.class);
        assertNull(ReflectionHelpers.getStaticField(OneSignal.class, "idsAvailableHandler"));

        // With an Android ID and a VK token stored, a handler is registered. Calling it as
        // OneSignal would sends account.registerDevice with the push token and device ID.
        Settings.Secure.putString(VpnApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        preferences().edit().putString("token", "vk-token").commit();
        launch(MainActivity.class);
        OneSignal.IdsAvailableHandler handler = ReflectionHelpers.getStaticField(OneSignal.class, "idsAvailableHandler");
        handler.idsAvailable("player-id", "push-token");
        awaitRequest("account.registerDevice");
        assertTrue(server.requests.toString().contains("token=push-token&device_id=device-1"));
    }

    @Test
    public void bannerIsLoadedAfterInstallDayAndAgainTenSecondsAfterAFailure() throws Exception {
        preferences().edit().putString("installDate", "01/01/2020").commit();
        MainActivity activity = launch(MainActivity.class).get();
        AdView adView = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());

        // The next load sees a VIP user and hides the banner.
        preferences().edit().putBoolean("vip", true).commit();
        // A failed load is retried ten seconds later: at nine seconds nothing has changed, and at
        // ten the reload sees the VIP flag and hides the banner.
        adView.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.VISIBLE, adView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void blockedUserIsSentToBlockedActivity() throws Exception {
        // The test expects a stored user id of 13 to be blocked; await polls until the activity
        // finishes and hands over to BlockedActivity.
        preferences().edit().putLong("id", 13).commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(BlockedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipChangeIsToldAndTheBannerRedone() throws Exception {
        // Id 7 reaches VIP, which is announced with vip_reached and hides the banner. A later
        // launch as id 8 loses VIP, is announced with vip_lost, and shows the banner again because
        // the install date is past.
        preferences().edit().putString("installDate", "01/01/2020").putLong("id", 7).commit();
        MainActivity activity = launch(MainActivity.class).get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownMessages().contains(string(R.string.vip_reached));
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        preferences().edit().putLong("id", 8).commit();
        activity = launch(MainActivity.class).get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownMessages().contains(string(R.string.vip_lost));
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void laterLeavesTheRatePromptForTheNextTen() throws Exception {
        // With nine launches stored, this launch shows the rate dialog. Later closes it without
        // marking the app as rated.
        preferences().edit().putInt("launches", 9).commit();
        launch(MainActivity.class);
        PrettyDialog dialog = shownDialog(PrettyDialog.class);

        find(dialog.getWindow().getDecorView(), Button.class, string(R.string.later)).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(VpnApp.getInstance().isRated());
    }

    @Test
    public void backWithoutHistoryAsksToExitAndCancelStays() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        // With no page history, back asks before exiting; the negative button keeps the activity
        // open.
        activity.onBackPressed();
        shownDialog(AlertDialog.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void incomingVkLinkOpensTheMobileSiteOtherLinksOpenUrlActivity() throws Exception {
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        // A vk.com VIEW link is rewritten to m.vk.com and loaded in place. notvk.com goes to
        // OpenUrlActivity, so merely ending in vk.com is not enough to count as VK.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/id1")));
        assertEquals("https://m.vk.com/id1", shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra("extraUrl", "https://notvk.com/id1"));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OpenUrlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://notvk.com/id1", next.getStringExtra("url"));
    }
}
