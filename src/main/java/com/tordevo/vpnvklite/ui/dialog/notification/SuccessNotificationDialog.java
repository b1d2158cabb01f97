/*
 * Notification dialog titled with the success string, built by newInstance with the message kept
 * in its arguments.
 */
package com.tordevo.vpnvklite.ui.dialog.notification;

import com.tordevo.vpnvklite.R;

public class SuccessNotificationDialog extends NotificationDialog {

    public static SuccessNotificationDialog newInstance(String message) {
        return withMessage(new SuccessNotificationDialog(), message);
    }

    @Override
    protected int getTitle() {
        return R.string.success;
    }
}
