/*
 * Stand-in for Google Play services' LocationClient (not served by any registry): only the members
 * the SDK calls. Locations come from Android's LocationManager; geofences are kept by id and
 * answered SUCCESS. Play services reports a transition with an intent whose extras are read by
 * the static methods below: "com.google.android.location.intent.extra.transition" (1 enter,
 * 2 exit), "com.google.android.location.intent.extra.geofence_list" (the request ids) and, for a
 * failure, "gms_error_code".
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocationClient {
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    private static final String EXTRA_ERROR_CODE = "gms_error_code";

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private final LocationManager locationManager;
    private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<LocationListener, android.location.LocationListener>();
    private final Map<String, Geofence> geofences = new ConcurrentHashMap<String, Geofence>();
    private volatile boolean connecting;
    private volatile boolean connected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Answers later on the main thread: onConnected when Play services is on the device, otherwise
     * onConnectionFailed; a disconnect before then cancels the connection.
     */
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting)
                    return;
                connecting = false;
                final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (status == ConnectionResult.SUCCESS) {
                    connected = true;
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(status));
                }
            }
        });
    }

    /** Cancels a connection under way; location updates asked for with a listener end with it. */
    public void disconnect() {
        connecting = false;
        connected = false;
        for (android.location.LocationListener forward : updates.values())
            locationManager.removeUpdates(forward);
        updates.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The most recent fix of the enabled providers, or null when none has one.
     */
    public Location getLastLocation() {
        // Answers without checking the connection. Play services' LocationClient throws
        // IllegalStateException when it is used before onConnected.
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            final Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener, Looper looper) {
        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        updates.put(listener, forward);
        // Only the GPS provider is asked, with a minimum time of 0. Of the request, only the
        // smallest displacement is used; the fused provider of Play services would choose its
        // sources by the request's priority.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, request.smallestDisplacement, forward, looper);
    }

    public void removeLocationUpdates(LocationListener listener) {
        final android.location.LocationListener forward = updates.remove(listener);
        if (forward != null)
            locationManager.removeUpdates(forward);
    }

    /**
     * The PendingIntent is ignored, so no transition intent is ever sent for a stored geofence.
     * Also, every call answers SUCCESS with the ids given, with no connection check, where Play
     * services requires a connection.
     */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
        final String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
            this.geofences.put(ids[i], geofences.get(i));
        }
        listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
    }

    public void removeGeofences(List<String> ids, OnRemoveGeofencesResultListener listener) {
        geofences.keySet().removeAll(ids);
        listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, ids.toArray(new String[0]));
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        final List<Geofence> geofences = new ArrayList<Geofence>();
        final ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids)
                geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }
}
