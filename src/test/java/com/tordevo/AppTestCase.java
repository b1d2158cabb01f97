package com.tordevo;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.tordevo.vpnvklite.VpnApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance());
    }

    /**
     * Runs the main thread's tasks until the condition holds, for at most 10 s.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }
}
