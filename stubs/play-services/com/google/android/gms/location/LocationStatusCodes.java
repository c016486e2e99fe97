/*
 * Stand-in for Google Play services (not served by any registry): only the members the SDK calls.
 */
package com.google.android.gms.location;

public final class LocationStatusCodes {
    public static final int SUCCESS = 0;

    private LocationStatusCodes() {}
}
