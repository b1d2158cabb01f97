/*
 * Checks that setProxy makes the default ProxySelector send api.vk.com, pp.userapi.com and
 * away.example through an HTTP proxy at the stored address, while m.ok.ru goes direct. It also
 * checks that OkHttp uses this selector and that disableProxy empties it, and that loadUrl reaches
 * the server.
 */
package com.tordevo.vpnvklite;

import com.tordevo.AppTestCase;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VpnAppTest extends AppTestCase {

    @Test
    public void vkConnectionsGoThroughTheStoredProxyOthersDirect() throws Exception {
        VpnApp.getInstance().setProxy("127.0.0.1", "3128");
        ProxySelector selector = ProxySelector.getDefault();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128));
        // An empty list from select means a direct connection; get(0) checks only the first proxy
        // offered.
        assertEquals(proxy, selector.select(URI.create("https://api.vk.com/method/users.get")).get(0));
        assertEquals(proxy, selector.select(URI.create("https://pp.userapi.com/c1/photo.jpg")).get(0));
        assertEquals(proxy, selector.select(URI.create("https://away.example/go")).get(0));
        assertTrue(selector.select(URI.create("https://m.ok.ru/")).isEmpty());

        // HTTPS through an HTTP proxy opens with CONNECT host:443, which the server records with a
        // proxy prefix.
        new OkHttpClient.Builder().proxySelector(selector).build()
                .newCall(new Request.Builder().url("https://api.vk.com/method/stats.trackVisitor").build()).execute().close();
        assertTrue(server.requests.contains("proxy CONNECT api.vk.com:443"));

        // The selector fetched before disabling reflects the change too, so code holding it need
        // not fetch it again.
        VpnApp.getInstance().disableProxy();
        assertTrue(selector.select(URI.create("https://api.vk.com/method/users.get")).isEmpty());
    }

    @Test
    public void loadUrlSendsAGet() throws Exception {
        VpnApp.getInstance().loadUrl("http://service.example/vpn_browser/ping.php");
        awaitRequest("service.example/vpn_browser/ping.php");
    }
}
