/*
 * Stand-in for Google Play services (not served by any registry): only the members the SDK calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
