package com.tordevo.vpnvklite.ui.activity;

import android.content.Intent;
import android.net.Uri;

import com.tordevo.AppTestCase;
import com.tordevo.vpnvklite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OpenUrlActivityTest extends AppTestCase {

    /**
     * `setup()` runs the activity up to resumed, which starts its lookup. Polling `isFinishing()`
     * holds the caller until the activity has either launched the resolved link or given up, so
     * the assertions see its final state.
     */
    private static OpenUrlActivity open(String url) throws Exception {
        final OpenUrlActivity activity = Robolectric.buildActivity(OpenUrlActivity.class, new Intent().putExtra("url", url)).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return activity;
    }

    /**
     * This counts only the VK checkLink calls in the server's request log. Other service requests
     * made by the app in the same run are not counted.
     */
    private int lookups() {
        int lookups = 0;
        for (String request : server.requests) {
            lookups += request.contains("utils.checkLink") ? 1 : 0;
        }
        return lookups;
    }

    @Test
    public void redirectLinksAreResolvedAgainThenOpenedOutside() throws Exception {
        // The server answers an away.php link with its decoded "to" parameter, here the vk.cc
        // link. A vk.cc link is answered from its "short.<path>" property. Two lookups therefore
        // reach the "short.news" URL, which becomes the data of the next started activity.
        OpenUrlActivity activity = open("https://vk.com/away.php?to=" + Uri.encode("https://vk.cc/news"));
        assertEquals(server.data.getProperty("short.news"), shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(2, lookups());
    }

    @Test
    public void fifthLookupGivesUp() throws Exception {
        OpenUrlActivity activity = open("https://vk.cc/unknown");
        assertEquals(string(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(4, lookups());
    }

    @Test
    public void failedLookupIsToldAndCloses() throws Exception {
        // `stop()` closes all three sockets and forgets the instance, so this activity's lookup
        // cannot connect and must end in the error toast.
        StandInServer.stop();
        open("https://example.org/");
        assertEquals(string(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
    }
}
