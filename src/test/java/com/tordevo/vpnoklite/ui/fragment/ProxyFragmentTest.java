/*
 * Checks how launching MainActivity treats the proxy. A proxy turned off beforehand stays off and
 * no server is fetched for it. When the server is down, the proxy is left off and the
 * error_set_proxy message is shown.
 */
package com.tordevo.vpnoklite.ui.fragment;

import com.tordevo.AppTestCase;
import com.tordevo.vpnoklite.R;
import com.tordevo.vpnoklite.ui.activity.MainActivity;
import com.tordevo.vpnvklite.VpnApp;

import org.junit.Test;

import standin.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProxyFragmentTest extends AppTestCase {

    @Test
    public void storedChoiceIsKept() throws Exception {
        VpnApp.getInstance().disableProxy();
        launch(MainActivity.class);
        // No recorded request may mention select_server, so a stored choice skips the proxy fetch
        // altogether.
        assertFalse(server.requests.toString().contains("select_server"));
        assertFalse(VpnApp.getInstance().getProxySettings().isUseProxy());
    }

    @Test
    public void failedFetchTurnsTheProxyOffAndTellsIt() throws Exception {
        StandInServer.stop();
        launch(MainActivity.class);
        assertFalse(VpnApp.getInstance().getProxySettings().isUseProxy());
        assertTrue(shownMessages().contains(string(R.string.error_set_proxy)));
    }
}
