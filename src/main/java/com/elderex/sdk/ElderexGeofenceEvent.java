/*
 * Geofence entry or exit event; the geofence is stored both as geofence and as the inherited area.
 */
package com.elderex.sdk;

public class ElderexGeofenceEvent extends ElderexEvent {

    public ElderexGeofence geofence() {
        return geofence;
    }


    private ElderexGeofence geofence;

    public ElderexGeofenceEvent(int kind, ElderexGeofence area, ElderexNotification notification) {
        this.kind = kind;
        this.geofence = area;
        this.area = area;
        this.notification = notification;
    }
}
