package com.elderex.sdk;

import android.location.Location;

import java.net.URL;

/**
 * Callbacks for geofence monitoring. Every method is abstract, so an implementation must define
 * all six, even the ones it ignores.
 */
public interface ElderexGeofenceDelegate {
    /**
     * Called upon position change.
     *
     * @param location The new user location.
     */
    public void positionChanged(Location location);
    /**
     * Called upon geofence entrance.
     *
     * @param geofence The geofence which the user entered.
     */
    public void areaEntered(ElderexGeofence geofence);
    /**
     * Called upon geofence exit.
     *
     * @param geofence The geofence which the user exited.
     */
    public void areaExited(ElderexGeofence geofence);
    /**
     * Called before the server is notified.
     *
     * @param url The URL to notify.
     * @return Whether the server may be notified.
     */
    public boolean notifyServer(URL url);
    /**
     * Called when a rule fires for an event.
     *
     * @param event The event, holding the user notification.
     */
    public void ruleFiredForEvent(ElderexGeofenceEvent event);
    /**
     * Called upon event triggered for notification.
     *
     * @param event The event, holding the user notification to show.
     * @return Whether the notification should be displayed.
     */
    public boolean notifyUserForEvent(ElderexGeofenceEvent event);
}
