/*
 * Stand-in for Google Play services (not served by any registry): only the members the SDK calls.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + GooglePlayServicesUtil.getErrorString(errorCode) + "}";
    }
}
