/*
 * Takes the notification-opened handler the app registered with OneSignal out of the init builder
 * by reflection and feeds it a hand-built open result. Opening it must start MainActivity from the
 * application with the push's launch URL in extraUrl, the extra MainActivity checks for incoming
 * links.
 */
package com.tordevo.vpnvklite.push;

import android.content.Intent;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.tordevo.AppTestCase;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyNotificationOpenedHandlerTest extends AppTestCase {

    @Test
    public void openedPushOpensVkMainActivityWithItsUrl() {
        OneSignal.NotificationOpenedHandler handler = ReflectionHelpers.getField(OneSignal.getCurrentOrNewInitBuilder(), "mNotificationOpenedHandler");
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        // Only launchURL is filled in; notification and payload are otherwise fresh objects, so
        // the handler has to cope with every other field left unset.
        result.notification.payload.launchURL = "https://vk.com/wall1_2";
        handler.notificationOpened(result);

        Intent started = shadowOf(VpnApp.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://vk.com/wall1_2", started.getStringExtra("extraUrl"));
    }
}
