/*
 * Wraps one Proxy, the body returned by TordevoWebService.getProxy.
 */
package com.tordevo.vpnvklite.model;

public class ProxyResponse {

    private Proxy proxy;

    public Proxy getProxy() {
        return proxy;
    }
}
