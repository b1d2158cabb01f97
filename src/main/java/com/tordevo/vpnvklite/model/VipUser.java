/*
 * Carries a single vip flag, read through isVip; it starts false.
 */
package com.tordevo.vpnvklite.model;

public class VipUser {

    private boolean vip;

    public boolean isVip() {
        return vip;
    }
}
