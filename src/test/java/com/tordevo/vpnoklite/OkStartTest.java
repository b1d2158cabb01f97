package com.tordevo.vpnoklite;

import android.view.View;

import com.tordevo.AppTestCase;
import com.tordevo.vpnoklite.ui.activity.MainActivity;
import com.tordevo.vpnoklite.ui.fragment.WebViewFragment;
import com.tordevo.vpnvklite.VpnApp;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class OkStartTest extends AppTestCase {

    @Test
    public void startShowsWebViewOnOkAndHidesAdsOnInstallDay() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFragmentManager().findFragmentByTag("WebViewFragment") != null;
            }
        });
        WebViewFragment fragment = (WebViewFragment) activity.getFragmentManager().findFragmentByTag("WebViewFragment");
        assertNotNull(fragment);
        assertEquals("https://m.ok.ru", shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.adsLayout).getVisibility());
        assertEquals(1, VpnApp.getInstance().getLaunches());
        System.out.println(server.requests);
    }
}
