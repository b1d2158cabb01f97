/*
 * Runs the app's start for inspection under Robolectric and checks nothing. It finds each activity
 * in the app's package that answers the launcher intent, launches it through AppTestCase.launch
 * and runs the main thread for a second. It then prints the screen's class, its container
 * fragment, the web view's last URL, which banners are visible, the messages of showing dialogs,
 * the stored proxy and the next started activity. At the end it prints all requests the server
 * received.
 */
package com.tordevo;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tordevo.vpnoklite.R;
import com.tordevo.vpnvklite.VpnApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: `mvn -B test -Dtest=AppStart`. Robolectric creates the manifest's Application, then each
 * launcher activity is created and resumed as the launcher would, with the stand-in server
 * answering, and what the screen shows is printed. Not part of the test run.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(VpnApp.getInstance().getPackageName());
        List<ResolveInfo> launchers = VpnApp.getInstance().getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo info : launchers) {
            // Copies the launcher intent and points it at this activity, so the activity sees the
            // same action and category the launcher sends.
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).get();
            // Lets the calls that the screen started answer.
            idle(1000);
            System.out.println("== " + info.loadLabel(activity.getPackageManager()) + ": " + activity.getClass().getName());
            // launch has already waited for WebViewFragment by tag, so this lookup by container id
            // is expected to find that fragment.
            Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
            System.out.println("fragment: " + fragment.getClass().getSimpleName());
            WebView webView = activity.findViewById(R.id.webView);
            System.out.println("web view: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("own ad banner: " + (activity.findViewById(R.id.adsLayout).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + ", AdMob banner: " + (activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(android.R.id.message);
                // Dialogs from earlier launches stay in the shown list, so only showing dialogs
                // owned by this activity are printed. A dialog without a message view prints its
                // class name.
                if (dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                    System.out.println("dialog: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
                }
            }
            System.out.println("stored proxy: " + VpnApp.getInstance().getProxySettings().toJson());
            System.out.println("next started activity: " + shadowOf(activity).getNextStartedActivity());
        }
        System.out.println("server requests: " + server.requests);
    }
}
