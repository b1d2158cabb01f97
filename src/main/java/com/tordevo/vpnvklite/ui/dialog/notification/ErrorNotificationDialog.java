/*
 * Notification dialog titled with the error string; newInstance stores the message in its
 * arguments for display.
 */
package com.tordevo.vpnvklite.ui.dialog.notification;

import com.tordevo.vpnvklite.R;

public class ErrorNotificationDialog extends NotificationDialog {

    public static ErrorNotificationDialog newInstance(String message) {
        return withMessage(new ErrorNotificationDialog(), message);
    }

    @Override
    protected int getTitle() {
        return R.string.error;
    }
}
