/*
 * Starts MainActivity when a push notification is opened and passes the push's launch URL as an
 * extra. The start goes through the application context, which has no task of its own, so
 * FLAG_ACTIVITY_NEW_TASK is required.
 */
package com.tordevo.vpnvklite.push;

import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.tordevo.vpnoklite.constants.Extras;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.ui.activity.MainActivity;

/**
 * Opens the VK screen when a push is tapped; MainActivity.onNewIntent loads the push's link.
 */
public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        Intent intent = new Intent(VpnApp.getInstance(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Extras.EXTRA_URL, result.notification.payload.launchURL);
        VpnApp.getInstance().startActivity(intent);
    }
}
