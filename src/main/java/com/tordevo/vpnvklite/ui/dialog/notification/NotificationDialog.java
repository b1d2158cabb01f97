package com.tordevo.vpnvklite.ui.dialog.notification;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * A dialog with a title that tells its kind, a message and an OK button.
 */
public abstract class NotificationDialog extends DialogFragment {
    private static final String KEY_MESSAGE = "message";

    protected static <T extends NotificationDialog> T withMessage(T dialog, String message) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_MESSAGE, message);
        dialog.setArguments(arguments);
        return dialog;
    }

    protected abstract int getTitle();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Shows the dialog, also when the screen is stopped and its state saved: it then shows on return.
     */
    public void show(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(this, getClass().getSimpleName()).commitAllowingStateLoss();
    }
}
