/*
 * Base for Robolectric tests of the app. Each test gets a freshly started server, and after each
 * test the main thread runs until the HTTP client has no calls in flight. The helpers poll rather
 * than block: await runs queued main thread tasks and checks a condition every 20 ms for up to 10
 * s, and launch, awaitRequest and idle are built on it. Other helpers read preferences, strings,
 * showing dialogs and views.
 */
package com.tordevo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevo.vpnoklite.ui.fragment.WebViewFragment;
import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.VpnApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with the stand-in server of stubs/server answering its calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    /**
     * Lets the requests of the test end here, not in the next test.
     */
    @After
    public void finishRequests() throws Exception {
        // Running the looper during the wait lets replies that post to the main thread finish, so
        // open calls cannot deliver into the next test.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TordevoWebService.client.dispatcher().runningCallsCount() == 0;
            }
        });
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance());
    }

    /**
     * Starts the activity as the launcher does and waits until its web screen is up.
     */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> type) throws Exception {
        return launch(type, null);
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) throws Exception {
        // setup takes the activity through create, start and resume, as a real launch does.
        final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The activity counts as ready once the fragment tagged WebViewFragment exists;
                // ProxyFragment adds it only after the proxy step ends.
                return webViewFragment(controller.get()) != null;
            }
        });
        return controller;
    }

    protected static WebViewFragment webViewFragment(Activity activity) {
        return (WebViewFragment) activity.getFragmentManager().findFragmentByTag("WebViewFragment");
    }

    /**
     * Runs the main thread's tasks until the condition holds, for at most 10 s.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 10 s in nanoseconds; nanoTime does not jump with the wall clock.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Runs the tasks already due on the main looper, so callbacks posted from background
            // threads run here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still succeeds.
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    protected void awaitRequest(final String part) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches the part anywhere in the text of all logged requests, so a short part
                // can match more than one request.
                return server.requests.toString().contains(part);
            }
        });
    }

    /**
     * Runs the main thread's tasks for the given real time.
     */
    protected static void idle(long millis) throws Exception {
        // idle(0) still runs one pass of main thread tasks, because await idles before its first
        // check.
        final long end = System.nanoTime() + millis * 1_000_000L;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.nanoTime() >= end;
            }
        });
    }

    /**
     * The messages of the dialogs that are showing.
     */
    protected static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Closed dialogs stay in Robolectric's shown list, hence the isShowing check; dialogs
            // without a standard message view are left out.
            if (dialog.isShowing() && message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    protected static <T extends Dialog> T shownDialog(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the end, so the most recently shown matching dialog is returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    protected static String string(int id) {
        return VpnApp.getInstance().getString(id);
    }

    /**
     * The first view of the given type, or with the given text, under root.
     */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        // When a text is given, root is cast to TextView, so type must be a TextView kind.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
