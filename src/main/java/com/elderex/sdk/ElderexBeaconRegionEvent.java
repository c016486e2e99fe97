/*
 * Event for entering or leaving a beacon region, carrying the kind, the region, the beacon seen
 * and a notification, all set by the constructor.
 */
package com.elderex.sdk;

public class ElderexBeaconRegionEvent extends ElderexEvent {

    public ElderexBeaconRegion beaconRegion() {
        return beaconRegion;
    }

    public ElderexBeacon beacon() {
        return beacon;
    }

    private ElderexBeaconRegion beaconRegion;
    private ElderexBeacon beacon;

    public ElderexBeaconRegionEvent(int kind, ElderexBeaconRegion area, ElderexBeacon beacon,
                                  ElderexNotification notification) {
        this.kind = kind;
        this.beaconRegion = area;
        // Stored twice so that the inherited area() and beaconRegion() return the same object.
        this.area = area;
        this.beacon = beacon;
        this.notification = notification;
    }
}
