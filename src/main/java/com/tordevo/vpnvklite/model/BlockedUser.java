/*
 * Carries a single blocked flag, read through isBlocked; it starts false.
 */
package com.tordevo.vpnvklite.model;

public class BlockedUser {

    private boolean blocked;

    public boolean isBlocked() {
        return blocked;
    }
}
