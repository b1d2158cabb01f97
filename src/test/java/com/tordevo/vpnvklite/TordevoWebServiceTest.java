/*
 * Tests the shared TordevoWebService.service client, reading each call with blockingFirst. VK API
 * methods must carry the stored token, or the one passed in, plus v=5.62. Other URLs must pass
 * through unchanged, and the log must show URLs without tokens. Failing VK hosts are retried on
 * mirror hosts, while other failures reach the caller.
 */
package com.tordevo.vpnvklite;

import com.tordevo.AppTestCase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TordevoWebServiceTest extends AppTestCase {

    @Test
    public void vkRequestsGetTheStoredTokenAndVersionAndTheLogHidesTokens() throws Exception {
        preferences().edit().putString("token", "secret-token").commit();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture the request log; the finally block puts it
        // back even if a call throws.
        System.setOut(new PrintStream(log, true));
        try {
            TordevoWebService.service.trackVisitor().blockingFirst().close();
            TordevoWebService.service.unregisterPushForDevice("device-1", "own-token").blockingFirst().close();
            TordevoWebService.service.loadUrl("http://service.example/vpn_browser/vip.php?from=vk.com").blockingFirst().close();
        } finally {
            System.setOut(out);
        }
        assertTrue(server.requests.contains("api.vk.com/method/stats.trackVisitor?access_token=secret-token&v=5.62"));
        assertTrue(server.requests.contains("api.vk.com/method/account.unregisterDevice?device_id=device-1&access_token=own-token&v=5.62"));
        assertTrue(server.requests.contains("service.example/vpn_browser/vip.php?from=vk.com"));
        // The logged URL keeps v=5.62 but drops access_token, and neither token value, both ending
        // in -token, appears in the log.
        assertTrue(log.toString().contains("https://api.vk.com/method/stats.trackVisitor?v=5.62"));
        assertFalse(log.toString().contains("-token"));
    }

    @Test
    public void failedVkRequestsAreRetriedOnTheMirrorHostsOthersFail() throws Exception {
        server.data.setProperty("failHosts", "api.vk.com, pp.userapi.com");
        TordevoWebService.service.trackVisitor().blockingFirst().close();
        // materialize turns the failure into a notification, so blockingLast returns instead of
        // throwing.
        TordevoWebService.service.loadUrl("https://pp.userapi.com/c1/photo.jpg").materialize().blockingLast();
        // The VK method is repeated on the mirror host named here, and the photo path is moved
        // under /pp/ on cs.nblz.ru.
        assertTrue(server.requests.contains("0s.mfygs.ozvs4y3pnu.nblz.ru/method/stats.trackVisitor?v=5.62"));
        assertTrue(server.requests.contains("cs.nblz.ru/pp/c1/photo.jpg"));
        // A plain host with nothing listening on port 1 is not retried; its ConnectException
        // reaches the subscriber.
        assertTrue(TordevoWebService.service.loadUrl("http://service.example:1/").materialize().blockingFirst().getError() instanceof ConnectException);
    }
}
