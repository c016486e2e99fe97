/*
 * Monitors geofences received from the server through the Google Play Services location client,
 * and turns their transitions into area events, rule firings and queued log items. startFetching
 * builds the client and connects it. Once connected, onLocationClientConnected registers the
 * stored geofences again through refresh and registerRegions, and subscribes to location updates;
 * stopFetching removes the regions and disconnects. GeofenceResponseHandler parses fetched
 * geofences and stores them with their metadata, and registerRegions later loads that metadata
 * into the expiry, radius and center that adjustMonitoring checks. A shared requestInProgress
 * flag, set under the manager's lock, allows one pending connect, add or remove request at a time,
 * and the result and connection callbacks clear it.
 */
package com.elderex.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationStatusCodes;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.geofence.GsonGeofencesResponseParser;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.service.ElderexService;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import unnamed.SyncContext;
import unnamed.ServerSync;
import unnamed.ParseException;
import unnamed.Parser;
import unnamed.ActionType;
import unnamed.RegionType;
import unnamed.GeofenceEvent;
import unnamed.RuleKind;
import unnamed.AppLog;
import unnamed.BeaconErrorReporter;
import unnamed.ResponseCallback;

public class ElderexGeofenceManager extends ElderexAreaManager {	
	/**
	 * Reads every stored geofence through a DbHelper taken from OpenHelperManager. The finally
	 * releases the helper even when the query returns, so each acquire is paired with a release. A
	 * SQLException is broadcast and gives an empty list instead of propagating, so callers such as
	 * areas and areaIsMonitored see no geofences rather than an error.
	 */
	public List<ElderexGeofence> geofences() {
        List<ElderexGeofence> result;
        DbHelper helper = null;

        try {
            helper = OpenHelperManager.getHelper(context, DbHelper.class);

            try {
                return helper.getGeofenceDao().queryForAll();
            }
            finally {
                OpenHelperManager.releaseHelper();
            }
        } catch (SQLException e) {
            BeaconErrorReporter.broadcastError(e, context);
            e.printStackTrace();
            result = new ArrayList<ElderexGeofence>();
        }

        return result;
    }

    /*
	 * #pragma mark -
	 * #pragma mark ElderexAreaManager
	 *
	 */
	
	@Override
	public Error start(Context startingContext) {
		// Returns null on success, and also when monitoring is already on, in which case nothing
		// is checked again. When Play Services are missing, the error text comes from the status
		// that checkPlayServices just stored. monitoring is set only from this attempt's result,
		// so an error returned by super.start also leaves it false.
		Error result = null;
		if (!this.isMonitoring()) {
			if (this.checkPlayServices()) {
				result = super.start(startingContext);
			}
			else {
				final String descriptor = GooglePlayServicesUtil.getErrorString(playServicesStatus);
				result = new Error(descriptor);
				AppLog.error("ElderexGeofenceManager", String.format("%s monitoring not started for error %s", "uGeofence", result));
			}
			monitoring = result == null;
		}
		return result;
	}
	
	@Override
	public List<ElderexArea> areas() {
		// Copies into a new list typed as ElderexArea; each call queries the database again, and a
		// failed read gives an empty list.
		return new ArrayList<ElderexArea>(geofences());
	}
	
	@Override
	public boolean areaIsMonitored(ElderexArea area) {
		// Only geofences can match. The id comparison runs against a fresh database read, so its
		// cost grows with the number of stored geofences, and a failed read reports false.
		if (area instanceof ElderexGeofence == false) {
			return false;
		}
		for (ElderexArea geofence : geofences()) {
			if (geofence.id().equals(area.id())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean areaIsActive(ElderexArea area) {
		// Areas that are not geofences are never active for this manager; geofences defer to the
		// superclass's tracking.
		if (area instanceof ElderexGeofence == false) {
			return false;
		}
		return super.areaIsActive(area);
	}

    @Override
    public final String settingsPrefix() {
        // Key prefix for this manager's stored Metadata: GeofenceResponseHandler saves under it
        // and registerRegions loads under it, so both sides read the same value from here.
        return "G";
    }

	@Override
	protected final String logTag() {
		return "uGeofence";
	}
	
	@Override
	protected final void addActiveArea(ElderexArea area) {
		// Areas that are not geofences are ignored. A geofence is first recorded as active by the
		// superclass and is then reported as entered, which also queues an on_entry log item.
		if (area instanceof ElderexGeofence == false) {
			return;
		}
		super.addActiveArea(area);
		ElderexGeofence geofence = (ElderexGeofence) area;
		
		handleAreaEntered(geofence);
	}
	
	@Override
	protected final void removeActiveArea(ElderexArea area) {
		// Mirror of addActiveArea: the geofence is recorded as inactive first, then reported as
		// exited with an on_exit log item.
		if (area instanceof ElderexGeofence == false) {
			return;
		}
		super.removeActiveArea(area);
		ElderexGeofence geofence = (ElderexGeofence) area;
		
		handleAreaExited(geofence);
    }
    
    @Override
    public final void setCurrentLocation(Location location) {
        // Every position update also signals the inherited fetcher after the superclass stores the
        // location, whether it comes from the location listener, the connection callback or
        // processEventForAreas.
        super.setCurrentLocation(location);
        fetcher.signal();
    }
	
	public ElderexGeofenceManager(Context context, ElderexSDK sdk) {
		super(context, sdk);
        // This runs while locationClient is still null, so it takes the superclass's last known
        // location. The Play Services status starts as SUCCESS until checkPlayServices first
        // queries it.
        this.lastRegisteredLocation = lastKnownLocation();
        this.registeredIds = new HashSet<String>();
        this.playServicesStatus = ConnectionResult.SUCCESS;
	}
	
	@Override
	public final String urlPath() {
		return "/u_geofences.json?";
	}

    /*
     * #pragma mark -
     * #pragma mark Position changes and notifications
     */

    @Override
    public final void notifyPositionChanged(Location location) {
        // Exceptions from the superclass are logged with their stack trace and swallowed, so a
        // failing position notification does not propagate to the caller.
        try {
            super.notifyPositionChanged(location);
        }
        catch (Exception e) {
            AppLog.error("ElderexGeofenceManager", String.format("Caught exception %s in %s.positionChanged(%s)", e, null, location));
            AppLog.error("ElderexGeofenceManager", AppLog.getStackTrace(e));
        }
    }

    @Override
    public final boolean notifyServer(URL url) {
        try {
            //enqueue log item for notify_server
            LogItem logItem = new LogItem(RuleKind.action, ActionType.notify_server, sdk.getUdid(context));
            CollectLogData.enqueue(logItem);
            return super.notifyServer(url);
        }
        catch (Exception e) {
            AppLog.error("ElderexGeofenceManager", String.format("Caught exception %s in %s.notifyServer(%s)", e, null, url));
            AppLog.error("ElderexGeofenceManager", AppLog.getStackTrace(e));
            return false;
        }
    }

    private void handleAreaEntered(ElderexGeofence geofence) {
        // Any exception, from the superclass notification or from the log queue, is logged and
        // swallowed, so processEventForAreas still handles the remaining geofences and fires their
        // rules. The log item is queued only after the notification succeeds.
        try {
            super.notifyAreaEntered(geofence);
            //enqueue log item for the entry event
            LogItem logItem = new LogItem(GeofenceEvent.on_entry, RegionType.geofence,
                    geofence.id(), sdk.getUdid(context));
            CollectLogData.enqueue(logItem);
        }
        catch (Exception e) {
            AppLog.error("ElderexGeofenceManager", String.format("Caught exception %s in %s.areaEntered(%s)", e, null, geofence));
            AppLog.error("ElderexGeofenceManager", AppLog.getStackTrace(e));
        }
    }

    private void handleAreaExited(ElderexGeofence geofence) {
        // Exits are handled the same way as entries in handleAreaEntered: when the notification
        // fails, no on_exit item is queued.
        try {
            super.notifyAreaExited(geofence);
            //enqueue log item for the exit event
            LogItem logItem = new LogItem(GeofenceEvent.on_exit, RegionType.geofence,
                    geofence.id(), sdk.getUdid(context));
            CollectLogData.enqueue(logItem);
        }
        catch (Exception e) {
            AppLog.error("ElderexGeofenceManager", String.format("Caught exception %s in %s.areaExited(%s)", e, null, geofence));
            AppLog.error("ElderexGeofenceManager", AppLog.getStackTrace(e));
        }
    }

    @Override
    protected final String startAction() {
        return ElderexService.ACTION_START_MONITORING_GEOFENCES;
    }

    @Override
    protected final String stopAction() {
        return ElderexService.ACTION_STOP_MONITORING_GEOFENCES;
    }

    /*
     * #pragma mark -
     * #pragma mark ElderexGeofenceManager Implementation
     */

    private int playServicesStatus;

    /** Check the device to make sure it has the Google Play Services APK.
     *  @return true when Google Play Services are available.
     */
    private boolean checkPlayServices() {
        // The status is stored on every check, not only on failures, so start() builds its error
        // text from the latest result.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        playServicesStatus = status;

        if (status == ConnectionResult.SUCCESS) {
            return true;
        }

        AppLog.warn("ElderexGeofenceManager", "GooglePlayServices are not available: %s", status, GooglePlayServicesUtil.getErrorString(status));
        return false;
    }

    @Override
    public final Location lastKnownLocation() {
        // Prefers the client's location only when the client exists and is connected. Otherwise it
        // falls back to the superclass, for example during construction or while a connection is
        // still pending.
        return locationClient != null && locationClient.isConnected() ? locationClient.getLastLocation() : super.lastKnownLocation();
    }

    /**
     * Created once in startFetching and reset to null in onLocationClientDisconnected, so a later
     * start builds a new client.
     */
    private LocationClient locationClient = null;
    /**
     * Built lazily on the first connection and reused across reconnections: high accuracy, with
     * updates only after 10 metres of movement.
     */
    private LocationRequest locationRequest = null;

    /**
     * Created once and reused, so removeLocationUpdates on disconnect targets the same listener
     * that was registered.
     */
    private LocationListener locationListener;

    /**
     * Connection callback. Clearing requestInProgress first releases the guard that startFetching
     * took for the pending connect, and that lets the refresh below register geofences. The
     * location is updated before the refresh, and registerRegions centers region "0" on
     * currentPosition(). A SecurityException, such as one from a missing location permission, is
     * broadcast instead of thrown.
     */
    public final void onLocationClientConnected() {
        AppLog.verbose("ElderexGeofenceManager", "(didConnectToLocationManager)");
        requestInProgress = false;
        AppLog.debug("ElderexGeofenceManager", "(didConnectToLocationManager (mIsRequestInProgress %s))", requestInProgress);
        try {
            setCurrentLocation(lastKnownLocation());
            // The stored geofences are registered again, also after a stop and a new start.
            refresh();
            // Both lazy initializations lock the manager, the same lock that the request guard
            // uses, so overlapping connections create a single request and a single listener.
            synchronized(ElderexGeofenceManager.this) {
                if (locationRequest == null) {
                    locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setSmallestDisplacement(10);
                }
            }

            synchronized (ElderexGeofenceManager.this) {
                if (locationListener == null) {
                    locationListener = new LocationListener() {
                        public final void onLocationChanged(Location location) {
                            AppLog.verbose("ElderexGeofenceManager", "(onLocationChanged (location %s))", location);
                            setCurrentLocation(location);
                        }
                    };
                }
            }
            // Updates are delivered on the looper of the thread that runs this connection
            // callback.
            locationClient.requestLocationUpdates(locationRequest, locationListener, Looper.myLooper());
        }
        catch (SecurityException e) {
            BeaconErrorReporter.broadcastError(e, context);
        }
    }

    /**
     * Used both for a disconnect and for a failed connection. With no client there is nothing to
     * do. Otherwise updates are removed only while the client is still connected, the guard is
     * cleared so a new start can connect, and the client is dropped.
     */
    public final void onLocationClientDisconnected() {
        AppLog.verbose("ElderexGeofenceManager", "(didDisconnectFromLocationManager)");
        if(locationClient == null) {
            return;
        }
        synchronized(ElderexGeofenceManager.this) {
            if (locationListener != null && locationClient.isConnected()) {
                locationClient.removeLocationUpdates(locationListener);
            }
            requestInProgress = false;
            AppLog.debug("ElderexGeofenceManager", "(didDisconnectFromLocationManager (mIsRequestInProgress %s))", requestInProgress);
            locationClient = null;
        }
    }

    @Override
    public final void startFetching() {
        AppLog.verbose("ElderexGeofenceManager", "(startMonitoring)");
        super.startFetching();
        // The client is built only once. Further on, only the caller that flips requestInProgress
        // from false to true issues connect(), so repeated starts during a pending connection only
        // log.
        synchronized(this) {
            if (locationClient == null) {
                //This is where we create the service client
                locationClient = new LocationClient(context,
                        new GooglePlayServicesClient.ConnectionCallbacks() {
                            @Override
                            public final void onConnected(Bundle bundle) {
                                onLocationClientConnected();
                            }

                            @Override
                            public final void onDisconnected() {
                                onLocationClientDisconnected();
                            }
                        },
                        new GooglePlayServicesClient.OnConnectionFailedListener() {
                            @Override
                            public final void onConnectionFailed(ConnectionResult connectionResult) {
                                onLocationClientDisconnected();
                                AppLog.error("ElderexGeofenceManager", "Failed to connect to Location Manager %s", connectionResult);
                            }
                        });
                // A newly built client has no pending request, so the guard starts cleared.
                requestInProgress = false;
                AppLog.debug("ElderexGeofenceManager", "(startMonitoring (mIsRequestInProgress %s))", requestInProgress);
            }
        }

        if (checkPlayServices()) {
            boolean shouldStart = false;
            synchronized(this) {
                if (!requestInProgress) {
                    requestInProgress = true;
                    AppLog.debug("ElderexGeofenceManager", "(startMonitoring (mIsRequestInProgress %s))", requestInProgress);
                    shouldStart = true;
                }
            }
            if (shouldStart) {
                // The recorded ids are reset because a fresh connection registers every region
                // again.
                registeredIds.clear();
                locationClient.connect();
                // connect() has only started here, so registerRegions registers nothing yet;
                // onLocationClientConnected registers the stored geofences.
                refresh();
                // Stores the last scan type under this preference key; the value 2 is written each
                // time a connection is started.
                sdk.putInt("com.elderex.sdk.PERFERENCE_LAST_SCAN_TYPE", 2);
                Toast.makeText(context, "uGeofence service activated.", Toast.LENGTH_SHORT).show();
                AppLog.info("ElderexGeofenceManager", "uGeofence service activated -- Connection to Location Client started.");
            } else {
                AppLog.info("ElderexGeofenceManager", "Connection to Location Client already in progress.");
            }
        }
        else {
            Toast.makeText(context, "uGeofence service is not available.", Toast.LENGTH_SHORT).show();
            AppLog.warn("ElderexGeofenceManager", "uGeofence service is not available -- Could not connect to GooglePlayServices.");
        }
    }

    @Override
    public final void stopFetching() {
        AppLog.verbose("ElderexGeofenceManager", "(stopMonitoring (mLocationClient %s) (mLocationClient.isConnected %s))", locationClient, locationClient != null ? locationClient.isConnected() : false);
        // Regions are removed before disconnecting, because removal needs a connected client. A
        // pending add or remove does not hold back the stop's removal.
        if (locationClient != null && locationClient.isConnected()) {
            requestInProgress = false;
            unregisterAllRegions();
            locationClient.disconnect();
            // The disconnect callback is not awaited: the listener and guard are handled and the
            // client is set to null right away, so the next startFetching builds a fresh client.
            onLocationClientDisconnected();
            Toast.makeText(context, "uGeofence service shut down.", Toast.LENGTH_SHORT).show();
            AppLog.info("ElderexGeofenceManager", "uGeofence service shut down.");
        } else if (locationClient != null) {
            // Still connecting: the connection is cancelled, so it registers nothing after the stop.
            locationClient.disconnect();
            onLocationClientDisconnected();
        }
        // The superclass stop runs in every case, including when there is no client.
        super.stopFetching();
    }

    /**
     * Turns a location status code into log text; any code not listed falls to the formatted
     * default, for example 7 gives "Unknown geofence status code 7". Used for add and remove
     * results and for errors carried by transition intents.
     */
    private static String getErrorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case 0:
                message = "The operation was successful.";
                break;

            case 1:
                message = "An unspecified error occurred; no more specific information is available.";
                break;

            case 1000:
                message = "Geofence service is not available now.";
                break;

            case 1001:
                message = "The application has registered more than 100 geofences.";
                break;

            case 1002:
                message = "The application has provided more than 5 different PendingIntents to the addGeofences(List, PendingIntent, OnAddGeofencesResultListener) call.";
                break;

            default:
                message = String.format("Unknown geofence status code %d", errorCode);
        }
        return message;
    }

    /**
     * Ids of the stored geofences recorded by the last registration; emptied on each start,
     * registration and unregistration, and on any failed add or remove.
     */
    private HashSet<String> registeredIds;

    /**
     * Guard that allows one pending client request at a time. startFetching, registerRegions and
     * unregisterAllRegions set it under the manager's lock; the connect and disconnect handlers,
     * onOperationCompleted and stopFetching clear it.
     */
    private boolean requestInProgress = false;

    /**
     * An empty list makes no call, so it gets no result callback. Removal is by request id, so
     * only the by-request-ids result is handled and the pending-intent variant stays empty.
     */
    private void removeGeofences(List<String> ids) {
        if (!ids.isEmpty()) {
            locationClient.removeGeofences(ids, new LocationClient.OnRemoveGeofencesResultListener() {
                @Override
                public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
                    onOperationCompleted("onRemoveGeofencesByRequestIdsResult", "removing geofences", statusCode, geofenceRequestIds);
                }

                @Override
                public void onRemoveGeofencesByPendingIntentResult(int i, PendingIntent pendingIntent) {
                }
            });
        }
    }

    /**
     * Result callback for both add and remove requests. A status other than success empties
     * registeredIds, so no region counts as registered after a failed request, and dumps the
     * current stack to the log. Whatever the status, the guard is released so the next request can
     * proceed.
     */
    public final void onOperationCompleted(String operation, String description, int statusCode, String[] geofences) {
        AppLog.debug("ElderexGeofenceManager", "(%s (statusCode %d) (%d geofences)", operation, statusCode, geofences.length);
        if (statusCode != LocationStatusCodes.SUCCESS) {
            registeredIds.clear();
            AppLog.error("ElderexGeofenceManager", "While %s: %s", description, getErrorMessage(statusCode));
            Thread.dumpStack();
        }
        requestInProgress = false;
        AppLog.debug("ElderexGeofenceManager", "(operationCompleted (mIsRequestInProgress %s))", requestInProgress);
    }

    /**
     * Handles the transition intent that reaches ElderexService through the PendingIntent built in
     * registerRegions. An intent that carries an error is only logged, and transition types other
     * than enter and exit are logged as unexpected. One intent can list several triggering
     * geofences, and all of them get the same event kind.
     */
    public final void processGeofenceTransition(Intent intent) {
        AppLog.info("ElderexGeofenceManager", "(processGeofenceTransition (intent %s))", intent);
        if (LocationClient.hasError(intent)) {
            int errorCode = LocationClient.getErrorCode(intent);
            AppLog.error("ElderexGeofenceManager", "Location Services error: %s ", getErrorMessage(errorCode));
        }
        else {
            int transitionType = LocationClient.getGeofenceTransition(intent);
            // Test that a valid transition was reported
            if ((transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                    (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT)) {
                List<String> rawGeofenceIds = new ArrayList<>();
                List<Geofence> geofences = LocationClient.getTriggeringGeofences(intent);
                for (Geofence geofence : geofences) {
                    rawGeofenceIds.add(geofence.getRequestId());
                }
                // Request ids are mapped back to stored geofences, so the events carry full
                // ElderexGeofence objects.
                final List<ElderexGeofence> triggeringGeofences = dbHelper.findGeofencesById(rawGeofenceIds);

                // Maps the Play Services transition onto the SDK's event constants; only enter and
                // exit reach this point.
                final int eventKind = (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ? ElderexEvent.ENTERED : ElderexEvent.EXITED);
                processEventForAreas(eventKind, triggeringGeofences);

                // Leaving the "0" region registers the regions again around the new position.
                if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT && rawGeofenceIds.contains("0")) {
                    refresh();
                }
            }
            else {
                AppLog.error("ElderexGeofenceManager", "Geofence transition error: got unexpected transition type %d", transitionType);
            }
        }
    }

    /**
     * Refreshes the current location first, so handlers see the position at the time of the
     * transition. For each geofence the enter or exit handler runs, then every rule is fired with
     * an event whose notification carries the action's message, web page URL template and passbook
     * URL template. Rules fire for both event kinds, and an unknown kind skips only the handler.
     */
    private void processEventForAreas(int eventKind, List<ElderexGeofence> areas) {
        AppLog.verbose("ElderexGeofenceManager", String.format("(processEventForAreas (eventKind %d) (areas %s))", eventKind, areas));
        setCurrentLocation(lastKnownLocation());

        for (ElderexGeofence geofence : areas) {
            switch (eventKind) {
                case ElderexEvent.ENTERED:
                    handleAreaEntered(geofence);
                    break;

                case ElderexEvent.EXITED:
                    handleAreaExited(geofence);
                    break;

                default:
                    break;
            }
            for (ElderexRule rule : geofence.rules()) {
                ElderexRule.Action action = rule.action();
                String message = action.message();
                String webPageUrl = action.webPageUrlTemplate();
                String passbookUrl = action.passbookUrlTemplate();
                ElderexNotification data = new ElderexNotification(message, webPageUrl, passbookUrl);
                geofence.fireRule(rule, new ElderexGeofenceEvent(eventKind, geofence, data));
            }
        }
    }

    /**
     * Response callback for the sync built in fetchConfig. It parses the JSON, derives the
     * metadata, converts the DTOs and saves both. A parse failure or a database that cannot be
     * opened is logged and rethrown, while a failed save is only logged.
     */
    static final class GeofenceResponseHandler implements ResponseCallback {
        private Parser<GeofencesResponse> parser = new GsonGeofencesResponseParser();
        private Context context;
        public GeofenceResponseHandler(Context context) {
            this.context = context;
        }

        @Override
        public final void onResponse(JSONObject response) throws Exception {
            AppLog.info("ElderexGeofenceManager", "Elderex geofence response received");
            AppLog.verbose("ElderexGeofenceManager", "(handleJSONResponse (response %s))", response.toString());
            GeofencesResponse received = null;
            Metadata geofenceMetadata;
            List<ElderexGeofence> geofences;
            try {
                received = parser.parse(response.toString());
                AppLog.verbose("ElderexGeofenceManager", "(handleJSONResponse (geofences %s) (parsed-response %s))", received.u_geofences, received);
                // The manager comes from the SDK's shared instance, because this static class
                // holds only a Context. It supplies the metadata prefix and, when the query gives
                // no coordinates, the center.
                final ElderexGeofenceManager geofenceManager = ElderexSDK.requireSharedInstance().getGeofenceManager();
                geofenceMetadata = new Metadata(geofenceManager.settingsPrefix());

                // With no expiry from the server, a far-future expiry is stored, so
                // adjustMonitoring does not treat the data as expired by time.
                if (received.valid_until == null) {
                    geofenceMetadata.setValidUntilDatetime(new Date(3000, 1, 1, 12, 0, 0));
                }
                else {
                    geofenceMetadata.setValidUntilDatetime(received.valid_until);
                }

                // Both coordinates must be present. If either is missing, both come from the
                // manager's current position, so the center stays one consistent point.
                if (received.query_params.lat == null || received.query_params.lng == null) {
                    final Location location = geofenceManager.currentPosition();
                    geofenceMetadata.setCenterLatitude(location.getLatitude());
                    geofenceMetadata.setCenterLongitude(location.getLongitude());
                }
                else {
                    geofenceMetadata.setCenterLatitude(received.query_params.lat);
                    geofenceMetadata.setCenterLongitude(received.query_params.lng);
                }

                // The radius is stored scaled by 1000, so a query radius of 5 becomes 5000, and
                // 100000 is stored when none is given. adjustMonitoring later compares movement
                // against half of this value, in metres as Location.distanceTo measures.
                if (received.query_params.radius == null) {
                    geofenceMetadata.setRadius(100000);
                }
                else {
                    geofenceMetadata.setRadius(received.query_params.radius * 1000.0);
                }

                // A missing u_geofences list gives an empty list, so the save still runs, with no
                // geofences.
                geofences = new ArrayList<>(received.u_geofences != null ? received.u_geofences.size() : 0);
                if (received.u_geofences != null) {
                    for (com.elderex.sdk.dto.Geofence geofence : received.u_geofences) {
                        ElderexGeofence g = new ElderexGeofence(geofence);
                        geofences.add(g);
                    }
                }
            } catch (ParseException e) {
                AppLog.error("ElderexGeofenceManager", "Error when parsing geofences, we don't save any geofence (response %s) (exception %s)", received, e);
                throw e;
            }

            // A database that cannot be opened is rethrown; the helper is released only on the
            // path where it was acquired.
            DbHelper helper;
            try {
                helper = OpenHelperManager.getHelper(context, DbHelper.class);
            } catch (Exception e) {
                AppLog.error("ElderexGeofenceManager", "Error cannot get access to the database to save the received geofences. (exception %s)", e);
                throw e;
            }
            // Save errors are logged but not rethrown, and the database copy below runs whether or
            // not the save succeeded.
            try {
                helper.saveGeofences(geofences, geofenceMetadata);
            } catch (Exception e) {
                AppLog.error("ElderexGeofenceManager", "Got error while saving geofences (exception %s)", e);
            }
            finally {
                OpenHelperManager.releaseHelper();
            }
            DbHelper.copyDatabase(context, "geofence");
        }

        @Override
        public final void onError(Exception e, String url) {
            AppLog.error("ElderexGeofenceManager", "Got error while requesting geofences (url %s) (exception %s)", url, e);
        }
    }

    /**
     * Expiry that registerRegions loads from the stored metadata. Starting at the epoch, it makes
     * adjustMonitoring return true until the first registration.
     */
    private Date validUntil = new Date(0);

    /**
     * Radius loaded from the metadata; adjustMonitoring requires a move of at least half of it, so
     * 100000 gives 50000 metres.
     */
    private double thresholdDistance = 100000.0;

    /**
     * Center loaded from the metadata by registerRegions. Until then it holds the last known
     * location at construction, which may be null.
     */
    private Location lastRegisteredLocation;

    @Override
    public final boolean adjustMonitoring(boolean first) {
        return first || (new Date()).after(validUntil) || !(lastRegisteredLocation != null && lastRegisteredLocation.distanceTo(currentPosition()) < thresholdDistance / 2.0);
    }

    @Override
    protected final ServerSync fetchConfig() {
        // The sync object is built once and reused; its context pairs this manager with a
        // GeofenceResponseHandler.
        if (serverSync == null) {
            serverSync = new ServerSync(this, new SyncContext(context, this, new GeofenceResponseHandler(context)), "Geofence");
        }
        return serverSync;
    }

	private ServerSync serverSync;

    /**
     * Registers every stored geofence plus region "0" with the connected client. It needs Play
     * Services and a connected client, and it takes the request guard, returning early if another
     * request is pending. Region "0" is an exit-only circle of 100000 m around currentPosition(),
     * and leaving it makes processGeofenceTransition call refresh again. All regions share one
     * service PendingIntent (request code 0, FLAG_UPDATE_CURRENT), so repeated registrations reuse
     * it and transitions arrive with ACTION_GEOFENCE_TRANSITION.
     */
    private void registerRegions() {
        AppLog.verbose("ElderexGeofenceManager", "(receivedNewAreas)");

        AppLog.debug("ElderexGeofenceManager", "(registerRegions)");

        if (!checkPlayServices()) {
            AppLog.warn("ElderexGeofenceManager", "(registerRegions google service is not available)");
            return;
        }
        if (locationClient != null && locationClient.isConnected()) {
            /* Check request in progress */

            synchronized(this) {
                if (requestInProgress) {
                    AppLog.warn("ElderexGeofenceManager", "(registerRegions request in progress)");
                    return;
                }
                requestInProgress = true;
                AppLog.debug("ElderexGeofenceManager", "(registerRegions (mIsRequestInProgress %s))", requestInProgress);
            }

            List<ElderexGeofence> geofences = dbHelper.listGeofences();
            AppLog.debug("ElderexGeofenceManager", "(registerRegions (%d geofences))", geofences.size());

            // The previous "0" region is removed first, because each registration centers a new
            // one on the current position.
            List<String> zeroRegion = new ArrayList<>();
            zeroRegion.add("0");
            removeGeofences(zeroRegion);
            registeredIds.clear();

            // The capacity leaves room for the extra "0" region appended below.
            List<Geofence> nativeGeofences = new ArrayList<>(geofences.size() + 1);
            for (ElderexGeofence areaToMonitor : geofences) {
                // Every stored id is recorded, including geofences whose buildNativeGeofence() is null and
                // are not sent.
                this.registeredIds.add(areaToMonitor.id());
                final Geofence nativeGeofence = areaToMonitor.buildNativeGeofence();
                if (nativeGeofence != null) {
                    nativeGeofences.add(nativeGeofence);
                }
            }
            {
                final Location location = currentPosition();
                final Geofence.Builder geofence = new Geofence.Builder();
                geofence.setRequestId("0");
                geofence.setCircularRegion(location.getLatitude(), location.getLongitude(), 100000f);
                geofence.setExpirationDuration(location.getTime());
                geofence.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
                nativeGeofences.add(geofence.build());
            }

            if (!nativeGeofences.isEmpty()) {
                locationClient.addGeofences(nativeGeofences, PendingIntent
                        .getService(context, 0, new Intent(context,
                                ElderexService.class).setAction(ElderexService.ACTION_GEOFENCE_TRANSITION),
                                PendingIntent.FLAG_UPDATE_CURRENT),
                        new LocationClient.OnAddGeofencesResultListener() {
                            @Override
                            public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
                                onOperationCompleted("onAddGeofencesResult", "adding geofences", statusCode, geofenceRequestIds);
                            }
                        });
            }

            // The stored expiry, radius and center become the inputs of adjustMonitoring. An expiry
            // never stored (no fetch succeeded yet) counts as expired, as the epoch does.
            Metadata serviceMetaData = dbHelper.loadMetadata(settingsPrefix());
            validUntil = serviceMetaData.getValidUntilDatetime() != null ? serviceMetaData.getValidUntilDatetime() : new Date(0);
            thresholdDistance = serviceMetaData.getRadius();
            // The stored center becomes a Location so that adjustMonitoring can measure movement
            // from it with distanceTo.
            lastRegisteredLocation = new Location("fused");
            lastRegisteredLocation.setLatitude(serviceMetaData.getCenterLatitude());
            lastRegisteredLocation.setLongitude(serviceMetaData.getCenterLongitude());
        }
        else {
            AppLog.error("ElderexGeofenceManager", "(unregisterAllRegions location client is not connected.)");
        }
    }

    /**
     * Removes every stored geofence id plus "0", under the same guard and connection preconditions
     * as registerRegions. While a request is pending it removes nothing, which is why stopFetching
     * clears the guard before calling it.
     */
    private void unregisterAllRegions() {
        if (!checkPlayServices()) {
            AppLog.warn("ElderexGeofenceManager", "(unregisterAllRegions google service is not available)");
            return;
        }
        if (locationClient != null && locationClient.isConnected()) {
            synchronized(this) {
                if (requestInProgress) {
                    AppLog.warn("ElderexGeofenceManager", "(unregisterAllRegions request in progress)");
                    return;
                }
                requestInProgress = true;
                AppLog.debug("ElderexGeofenceManager", "(unregisterAllRegions (mIsRequestInProgress %s))", requestInProgress);
            }
            List<ElderexGeofence> geofences = dbHelper.listGeofences();
            List<String> geofencesIds = new ArrayList<>();
            for (ElderexGeofence geofence : geofences) {
                geofencesIds.add(geofence.id());
            }
            geofencesIds.add("0");
            removeGeofences(geofencesIds);
            registeredIds.clear();
        }
        else {
            AppLog.error("ElderexGeofenceManager", "(unregisterAllRegions location client is not connected.)");
        }
    }

    @Override
    public final void refresh() {
    	registerRegions();
    }
}
