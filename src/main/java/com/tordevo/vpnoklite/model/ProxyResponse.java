/*
 * Wrapper whose proxy the settings screen reads from the getProxy result.
 */
package com.tordevo.vpnoklite.model;

public class ProxyResponse {
    private Proxy proxy;

    public Proxy getProxy() {
        return proxy;
    }
}
