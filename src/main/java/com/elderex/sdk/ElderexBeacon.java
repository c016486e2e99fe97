package com.elderex.sdk;

import android.bluetooth.BluetoothDevice;

import unnamed.Uuid;

/**
 *
 * API object, Beacon describes a beacon with its identifiers
 *
 */
public class ElderexBeacon {
    /**
     * Smaller non-zero values mean closer; 0 means no estimate.
     */
    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private String proximityUuid;
    private int major;
    private int minor;
    private double rssi;
    private int proximity;

    /** The proximity UUID for the beacon region. */
    public String proximityUUID() {
        return proximityUuid;
    }

    /** Major number of beacon region */
    public int major() {
        return major;
    }

    /** Minor number of beacon region */
    public int minor() {
        return minor;
    }

    public double rssi() {
        return rssi;
    }

    /** Detected distance between the device and the
     * beacon in approximate terms: immediate, near, far, and unknown. */
    public int detectedProximity() {
        return proximity;
    }

    /**
     * Always null here.
     */
    public BluetoothDevice nativeDevice() {
        return null;
    }

    public ElderexBeacon(String proximityUuid, int major, int minor, double rssi, int proximity) {
        // The UUID is stored as Uuid's string form, not as passed.
        this.proximityUuid = new Uuid(proximityUuid).toString();
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.proximity = proximity;
    }

    public final void updateProximity(int newProximity) {
        // Proximity only moves closer: NEAR (2) ignores FAR (3) but accepts IMMEDIATE (1). Any
        // value replaces UNKNOWN, and passing UNKNOWN (0) resets a known value because 0 is
        // smaller.
        if (proximity == PROXIMITY_UNKNOWN || newProximity < proximity) {
            proximity = newProximity;
        }
    }

    public final void setRssi(double newRssi) {
        rssi = newRssi;
    }

}
