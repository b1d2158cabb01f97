/*
 * Holds a proxy's IP and port, exposed only through getters.
 */
package com.tordevo.vpnvklite.model;

public class Proxy {

    private String ip;
    private int port;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
