/*
 * Callbacks a listener implements to hear of position changes, beacon region entry and exit,
 * server notifications, and rule events for beacon regions.
 */
package com.elderex.sdk;

import android.location.Location;

import java.net.URL;

public interface ElderexBeaconRegionDelegate {
	
	public void positionChanged(Location location);
	
	public void areaEntered(ElderexBeaconRegion beaconRegion);

	public void areaExited(ElderexBeaconRegion beaconRegion);

	public boolean notifyServer(URL url);

	public void ruleFiredForEvent(ElderexBeaconRegionEvent event);

	public boolean notifyUserForEvent(ElderexBeaconRegionEvent event);
}
