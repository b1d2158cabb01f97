/*
 * Notification dialog whose title is the information string; newInstance puts the given message
 * into its arguments.
 */
package com.tordevo.vpnvklite.ui.dialog.notification;

import com.tordevo.vpnvklite.R;

public class InformationNotificationDialog extends NotificationDialog {

    public static InformationNotificationDialog newInstance(String message) {
        return withMessage(new InformationNotificationDialog(), message);
    }

    @Override
    protected int getTitle() {
        return R.string.information;
    }
}
