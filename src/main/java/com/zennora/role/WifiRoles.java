/*
 * Declares a three-value Role enum nested in an otherwise empty abstract class.
 */
package com.zennora.role;

public abstract class WifiRoles {

    public enum Role{
        AP_SERVER,
        WIFI_CLIENT,
        UNKNOWN
    }
}
