/*
 * Maps ConnectionMode ordinals to case numbers: LDAP_STARTTLS to 1, LDAPS to 2, and every other
 * mode to the array default 0.
 */
package com.zenmetor.managed.audit;

class ConnectionModeSwitchMap {
    static final int[] ordinalMap = new int[ConnectionMode.values().length];
    static {
        // Each entry is set in its own try, so a missing constant leaves the other entry intact.
        try {
            ordinalMap[ConnectionMode.LDAP_STARTTLS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
            // ignore
        }
        try {
            ordinalMap[ConnectionMode.LDAPS.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
            // ignore
        }
    }
}
