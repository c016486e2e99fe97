/*
 * Dispatches the intents this service receives, by action string, to the shared ElderexSDK and its
 * beacon, geofence and ultrasound managers. onCreate must run first because every handler reads
 * the sdk field it sets. After a boot, a handler polls every second until the SDK's service
 * connection is up, then resumes the stored scan type. Web page, wallet and geofence transition
 * actions go to the SDK. The other known actions start or stop a manager's fetching. onDestroy
 * stops all three managers, and bound components reach this instance through LocalBinder.
 */
package com.elderex.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.elderex.sdk.ElderexAreaManager;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.ElderexSDK;

import unnamed.AppLog;
import unnamed.SdkInitializer;

public class ElderexService extends Service {
    /**
     * Set once in onCreate to the process-wide SDK instance. onStartCommand, its posted runnable
     * and onDestroy all read it without a null check.
     */
    public ElderexSDK sdk;
    
    /**
     * Action strings are matched with equals in onStartCommand. A non-null action matching none of
     * them is logged as unknown and otherwise ignored.
     */
    public static final String ACTION_AFTER_BOOT = "com.elderex.sdk.service.ElderexService.action.AFTER_BOOT";
    public static final String ACTION_DISPLAY_WEB_PAGE = "com.elderex.sdk.service.ElderexService.action.DISPLAY_WEB_PAGE";
    public static final String ACTION_OPEN_SAMSUNG_WALLET = "com.elderex.sdk.service.ElderexService.action.OPEN_SAMSUNG_WALLET";
    /**
     * Read by getUrlExtra, and only for the display-web-page and wallet actions.
     */
    public static final String EXTRA_URL_KEY = "com.elderex.sdk.service.ElderexService.extra.URL";
    public static final String ACTION_START_MONITORING_BEACONS = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_BEACONS";
    public static final String ACTION_STOP_MONITORING_BEACONS = "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_BEACONS";
    public static final String ACTION_START_MONITORING_GEOFENCES = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_GEOFENCES";
    public static final String ACTION_STOP_MONITORING_GEOFENCES = "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_GEOFENCES";
    public static final String ACTION_GEOFENCE_TRANSITION = "com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION";
    public static final String ACTION_START_MONITORING_ULTRASOUND = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_ULTRASOUND";
    public static final String ACTION_STOP_MONITORING_ULTRASOUND = "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_ULTRASOUND";

    public void onCreate() {
        // The SDK is fetched before initialization runs, so sdk is non-null for every later
        // callback.
        this.sdk = ElderexSDK.getSharedInstance(this);
        SdkInitializer.initialize(this);
    }

    /**
     * Yields null both when the intent has no extras bundle and when the bundle lacks the key.
     * Callers treat either case as a missing URL.
     */
    private static String getUrlExtra(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras == null)
            return null;
        return extras.getString(EXTRA_URL_KEY);
    }

    /**
     * A null intent, which the system may pass when it recreates a sticky service, skips all
     * dispatch but still returns START_STICKY.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.verbose("ElderexService", String.format("(onStartCommand (intent %s) (flags %d) (startId %d))", intent, flags, startId));
        if (null != intent) {
            final String action = intent.getAction();
            AppLog.debug("ElderexService", String.format("(onStartCommand (action %s))", action));
            if (null != action) {
                AppLog.info("ElderexService", "received intent with action %s", action);

                // The SDK's connection to this service may not exist yet right after boot. The
                // runnable therefore starts at delay 0 and re-posts itself every 1000 ms until
                // sdk.getService() is non-null.
                if (action.equals(ACTION_AFTER_BOOT)) {
                    // A no-argument Handler uses the calling thread's looper, so the polling
                    // runnable runs on the same thread as onStartCommand.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public final void run() {
                            if (null == sdk.getService()) {
                                AppLog.info("ElderexService", "Waiting for establish connection with ElderexSDK");
                                handler.postDelayed(this, 1000);
                            } else {
                                // last scan type: 1 beacons, 2 geofences, 3 ultrasound
                                final int areaType = sdk.getIntOrZero("com.elderex.sdk.PERFERENCE_LAST_SCAN_TYPE");
                                // A stored value of 1, 2 or 3 starts the matching manager. Any
                                // other value, including an unset preference, only logs.
                                if (areaType == 1) sdk.getBeaconManager().start(getApplicationContext());
                                else if (areaType == 2) sdk.getGeofenceManager().start(getApplicationContext());
                                else if (areaType == 3) sdk.getUltrasoundManager().start(getApplicationContext());
                                else AppLog.info("ElderexService", "No default action after boot");
                                // In this branch the runnable does not re-post itself, so polling
                                // ends after the first successful check.
                                handler.removeCallbacks(this);
                            }
                        }
                    }, 0);
                } else if (action.equals(ACTION_DISPLAY_WEB_PAGE)) {
                    // Without a URL extra the action is logged as an error and nothing is
                    // displayed.
                    final String url = getUrlExtra(intent);
                    if (null == url) AppLog.error("ElderexService", "No url extra for action %s", action);
                    else sdk.displayWebPage(url);
                } else if (action.equals(ACTION_OPEN_SAMSUNG_WALLET)) {
                    // A missing URL is logged and no thread is started. Otherwise the wallet
                    // request gets its own thread per intent.
                    final String url = getUrlExtra(intent);
                    if (null == url) AppLog.error("ElderexService", "No url extra for action %s", action);
                    // The ticket request blocks until its reply, so it runs off the main thread.
                    else new Thread(() -> sdk.openSamsungWallet(url)).start();
                } else if (action.equals(ACTION_GEOFENCE_TRANSITION)) {
                    // The manager is read once into a local variable so the new thread uses the
                    // same instance that passed the null check. The thread receives the original
                    // intent.
                    ElderexGeofenceManager geofenceManager = sdk.getGeofenceManager();
                    if (null == geofenceManager) AppLog.error("ElderexService", "Geofence manager not available for action %s; who sent us this action?", action);
                    // Rules may block on a server request, so the transition runs off the main thread.
                    else new Thread(() -> geofenceManager.processGeofenceTransition(intent)).start();
                } else {
                    // The remaining actions map to a manager plus a start/stop flag. An
                    // unrecognised action logs and returns before the manager check.
                    ElderexAreaManager areaManager = null;
                    Boolean shouldStart = null;
                    if (action.equals(ACTION_START_MONITORING_GEOFENCES)) { areaManager = sdk.getGeofenceManager(); shouldStart = true; }
                    else if (action.equals(ACTION_STOP_MONITORING_GEOFENCES)) { areaManager = sdk.getGeofenceManager(); shouldStart = false; }
                    else if (action.equals(ACTION_START_MONITORING_BEACONS)) { areaManager = sdk.getBeaconManager(); shouldStart = true; }
                    else if (action.equals(ACTION_STOP_MONITORING_BEACONS)) { areaManager = sdk.getBeaconManager(); shouldStart = false; }
                    else if (action.equals(ACTION_START_MONITORING_ULTRASOUND)) { areaManager = sdk.getUltrasoundManager(); shouldStart = true; }
                    else if (action.equals(ACTION_STOP_MONITORING_ULTRASOUND)) { areaManager = sdk.getUltrasoundManager(); shouldStart = false; }
                    else { AppLog.error("ElderexService", "Unknown action %s; who sent us this action?", action); return START_STICKY; }
                    // The manager getter can return null, for example when that area type was
                    // never set up; the action is then only logged.
                    if (null == areaManager) AppLog.error("ElderexService", "No manager for action %s; who sent us this action?", action);
                    else if (shouldStart) areaManager.startFetching();
                    else areaManager.stopFetching();
                }
            }
        }
        // START_STICKY is returned on every path, asking the system to recreate the service after
        // it is killed.
        return START_STICKY;
    }

    /** Called by the system to notify this service that it is no longer used and is being removed.
     */
    public void onDestroy() {
        // Fetching is stopped for each manager that exists; a null manager is skipped.
        AppLog.verbose("ElderexService", "(onDestroy)");

        final ElderexAreaManager beaconMan = this.sdk.getBeaconManager();
        if (null != beaconMan) beaconMan.stopFetching();

        final ElderexAreaManager geofenceMan = this.sdk.getGeofenceManager();
        if (null != geofenceMan) geofenceMan.stopFetching();

        final ElderexAreaManager ultrasoundMan = this.sdk.getUltrasoundManager();
        if (null != ultrasoundMan) ultrasoundMan.stopFetching();
    }

    /**
     * One binder per service instance, so every binding component receives the same object.
     */
    private final IBinder binder = new LocalBinder();

    /** Called by the system when a component binds to this service; returns the local binder.
     */
    public IBinder onBind(Intent intent) {
        // The intent is not inspected; any bind receives the local binder.
        return this.binder;
    }

    /**
     * The local Binder implementation, giving bound components access to this service.
     */
    public final class LocalBinder extends Binder {
        private ElderexService service;

        public LocalBinder() {
            // Captures the enclosing service, so getService returns this exact instance to
            // in-process clients.
            this.service = ElderexService.this;
        }

        public final ElderexService getService() {
            return this.service;
        }
    }
}
