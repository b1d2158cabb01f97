/*
 * Holds a proxy's ip and integer port, with getters only.
 */
package com.tordevo.vpnoklite.model;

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
