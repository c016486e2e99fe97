/*
 * Tracks beacon regions and the beacons currently in range, and turns raw ranging results into
 * area entry and exit notifications and rule firings. startFetching binds the beacon service. If
 * the service is connected, it registers the ranging callback, starts a background thread that
 * runs wipeBeaconsOut and then sleeps 1157 ms, and calls refresh, which registers the stored
 * regions with the service or starts a thread that waits until it can. processBeaconRanges updates
 * the shared beacons map, activates matching regions and fires ENTERED rules once per beacon entry
 * and region. wipeBeaconsOut hands beacons unseen for over 4312 ms to processDeadBeacons, which
 * fires EXITED rules and deactivates regions left without beacons. BeaconResponseHandler saves
 * server responses as regions plus metadata in the database.
 */
package com.elderex.sdk;

import android.content.Context;
import android.location.Location;
import android.os.RemoteException;
import android.text.format.Time;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dto.BeaconRegion;
import com.elderex.sdk.dto.BeaconsResponse;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.service.ElderexService;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import unnamed.ActionType;
import unnamed.AppLog;
import unnamed.BeaconErrorReporter;
import unnamed.BeaconService;
import unnamed.BeaconsParser;
import unnamed.GeofenceEvent;
import unnamed.ParseException;
import unnamed.Parser;
import unnamed.IBeacon;
import unnamed.RegionType;
import unnamed.RegisteredRegion;
import unnamed.ResponseCallback;
import unnamed.RuleKind;
import unnamed.ServerSync;
import unnamed.ServiceListener;
import unnamed.SyncContext;
import unnamed.Uuid;

public class ElderexBeaconManager extends ElderexAreaManager {

    /**
     * Read and written under the manager's lock; stopFetching sets it to true so the wipe-out
     * thread leaves its loop after its current sleep.
     */
    public boolean wipeOutStopped = false;

    /**
     * Set by startFetching through BeaconService.bind; stopFetching does its teardown only when
     * this is non-null.
     */
    private BeaconService beaconService;
    /**
     * Created only while null; stopFetching joins it and resets it to null so a later
     * startFetching can create a new one.
     */
    private Thread wipeOutThread;
    private ServiceListener serviceListener = new ServiceListener(this);
    private BeaconErrorReporter rangingCallback =  new BeaconErrorReporter(this);
    /**
     * Beacons currently treated as in range, keyed by beaconKey; every access locks on the map
     * itself, and initBeaconMap replaces it with an empty map on construction, start and stop.
     */
    private Map<String, BeaconEntry> beacons;
    /**
     * When non-null, registerRegions registers only regions whose proximity UUID equals this
     * normalized string.
     */
    private String proximityUUIDFilter;




	/**
	 * Normalizes through Uuid so the value compares equal to ElderexBeaconRegion UUIDs, which are
	 * normalized the same way; null clears the filter, and the change applies at the next
	 * registration pass.
	 */
	public void setProximityUUID(String uuid) {
        if (uuid == null) {
            proximityUUIDFilter = null;
        } else {
            proximityUUIDFilter = new Uuid(uuid).toString();
        }
	}

    public String proximityUUID() {
        return proximityUUIDFilter;
    }

    /**
     * Reads from the database on every call, so the result reflects the last saved server
     * response.
     */
    public List<ElderexBeaconRegion> beaconRegions() {
        return dbHelper.listBeaconRegions();
    }

    @Override
    public List<ElderexArea> areas() {
        return new ArrayList<ElderexArea>(beaconRegions());
    }

    /**
     * Matches by id against a fresh database listing, so a separately loaded region with the same
     * id still counts as monitored; area.id() must be non-null.
     */
    @Override
    public boolean areaIsMonitored(ElderexArea area) {
        String id = area.id();
        List<ElderexBeaconRegion> regions = beaconRegions();
        for (ElderexBeaconRegion region: regions) {
            if (id.equals(region.id())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Areas that are not beacon regions are never reported active by this manager, whatever the
     * superclass tracks.
     */
    @Override
    public boolean areaIsActive(ElderexArea area) {
        if (!(area instanceof ElderexBeaconRegion)) {
            return false;
        }
        return super.areaIsActive(area);
    }

    /**
     * Also used as the Metadata prefix in BeaconResponseHandler, and equal to
     * ElderexBeaconRegion.getAreaType.
     */
    @Override
    public final String settingsPrefix() {
        return "B";
    }

    @Override
    protected final String logTag() {
        return "uBeacon";
    }

    /**
     * The region is marked active in the superclass before listeners are notified and an entry log
     * item is queued; exceptions from these steps are logged and swallowed, so the region stays
     * active.
     */
    @Override
    protected final void addActiveArea(ElderexArea area) {
        if (!(area instanceof ElderexBeaconRegion)) {
            return;
        }
        super.addActiveArea(area);
        ElderexBeaconRegion region = (ElderexBeaconRegion) area;
        try {
            notifyAreaEntered(region);
            CollectLogData.enqueue(new LogItem(GeofenceEvent.on_entry, RegionType.beacon, region.id(), ElderexSDK.getUdid(context)));
        } catch (Exception ex) {
            AppLog.error("ElderexBeaconManager", String.format("Caught exception %s in %s.areaEntered(%s)", ex, null, region));
            AppLog.error("ElderexBeaconManager", AppLog.getStackTrace(ex));
        }
    }

    /**
     * Mirror of addActiveArea: the region is deactivated first, then listeners are notified and an
     * exit log item is queued, with any exception logged and swallowed.
     */
    @Override
    protected final void removeActiveArea(ElderexArea area) {
        if (!(area instanceof ElderexBeaconRegion)) {
            return;
        }
        super.removeActiveArea(area);
        ElderexBeaconRegion region = (ElderexBeaconRegion) area;
        try {
            super.notifyAreaExited(region);
            CollectLogData.enqueue(new LogItem(GeofenceEvent.on_exit, RegionType.beacon, region.id(), ElderexSDK.getUdid(context)));
        } catch (Exception ex) {
            AppLog.error("ElderexBeaconManager", String.format("Caught exception %s in %s.areaExited(%s)", ex, null, region));
            AppLog.error("ElderexBeaconManager", AppLog.getStackTrace(ex));
        }
    }

	/**
	 * The beacon map exists from construction, so updateBeacon and wipeBeaconsOut never find it
	 * null.
	 */
	public ElderexBeaconManager(Context context, ElderexSDK sdk) {
        super(context, sdk);
        initBeaconMap();
	}

    @Override
    public final String urlPath() {
        return "/u_beacons.json?";
    }

    /**
     * A failure in position handling is logged instead of reaching the caller.
     */
    @Override
    public final void notifyPositionChanged(Location location) {
        try {
            super.notifyPositionChanged(location);
        } catch (Exception ex) {
            AppLog.error("ElderexBeaconManager", String.format("Caught exception %s in %s.positionChanged(%s)", ex, null, location));
            AppLog.error("ElderexBeaconManager", AppLog.getStackTrace(ex));
        }
    }

    /**
     * Queues a notify_server action log item before delegating; any exception, whether from
     * logging or from the request, is logged and reported as false.
     */
    @Override
    public final boolean notifyServer(URL url) {
        try {
            CollectLogData.enqueue(new LogItem(RuleKind.action, ActionType.notify_server, ElderexSDK.getUdid(context)));
            return super.notifyServer(url);
        } catch (Exception ex) {
            AppLog.error("ElderexBeaconManager", String.format("Caught exception %s in %s.notifyServer(%s)", ex, null, url));
            AppLog.error("ElderexBeaconManager", AppLog.getStackTrace(ex));
            return false;
        }
    }

    @Override
    protected final String startAction() {
        return ElderexService.ACTION_START_MONITORING_BEACONS;
    }

    @Override
    protected final String stopAction() {
        return ElderexService.ACTION_STOP_MONITORING_BEACONS;
    }

    /**
     * Registered regions and the beacon map are reset before the superclass starts and the service
     * is bound; everything that follows depends on the bind returning an already connected
     * service.
     */
    @Override
    public final void startFetching() {
        AppLog.verbose("ElderexBeaconManager", "(startMonitoring)");
        mRegisteredRegions.clear();
        initBeaconMap();
        super.startFetching();
        beaconService = BeaconService.bind(context);

        // The callback, the wipe-out thread and the initial registration happen only if the
        // service is connected at bind time; otherwise only a toast and a warning are produced.
        if (beaconService.isConnected()) {
            beaconService.registerCallback(rangingCallback);
            // The null check under the lock keeps repeated startFetching calls from starting a
            // second wipe-out thread.
            synchronized (this) {
                if (wipeOutThread == null) {
                    wipeOutStopped = false;
                    wipeOutThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A pass that throws is logged and the loop goes on; interrupts during
                            // the sleep are ignored, so only wipeOutStopped ends the loop, up to
                            // one sleep plus one pass after it is set.
                            do {
                                AppLog.verbose("ElderexBeaconManager", "(wipeOutThread)");
                                try {
                                    wipeBeaconsOut();
                                } catch (Exception ex) {
                                    AppLog.error("ElderexBeaconManager", String.format("(wipeOutThread: caught exception %s in wipeBeaconsOut())", ex));
                                    AppLog.error("ElderexBeaconManager", AppLog.getStackTrace(ex));
                                }
                                try {
                                    Thread.sleep(1157);
                                } catch (InterruptedException ex) {
                                }
                                final boolean shouldStop;
                                synchronized (ElderexBeaconManager.this) {
                                    shouldStop = wipeOutStopped;
                                }
                                if (shouldStop)
                                    break;
                            } while (true);
                            AppLog.verbose("ElderexBeaconManager", "(wipeOutThread stopped)");
                        }
                    }, "Elderex Wipe Out Thread");
                    wipeOutThread.start();
                }
            }
            // refresh sets mNewAreasInDB and calls registerRegions, so regions register at once if
            // the service is already marked connected, or a waiting thread is started.
            refresh();
            sdk.putInt("com.elderex.sdk.PERFERENCE_LAST_SCAN_TYPE", 1);
        	Toast.makeText(context,"uBeacon service activated.", Toast.LENGTH_SHORT).show();
            AppLog.info("ElderexBeaconManager", "uBeacon service activated.");
        } else {
            Toast.makeText(context,"uBeacon service is not available.", Toast.LENGTH_SHORT).show();
            AppLog.warn("ElderexBeaconManager", "uBeacon service is not available.");
        }
    }

    /**
     * The teardown runs only after startFetching has bound a service; the superclass stop runs in
     * every case.
     */
    @Override
    public final void stopFetching() {
        AppLog.verbose("ElderexBeaconManager", "(stopMonitoring (ibeaconManager %s))", beaconService);
        
        if (beaconService != null) {
            synchronized (this) {
                wipeOutStopped = true;
            }
            {
                // The join is retried after each interrupt, so the caller blocks until the
                // wipe-out thread has ended before regions are unregistered and the map is
                // replaced.
                boolean retry;
                do {
                    retry = false;
                    try {
                        if (wipeOutThread != null) {
                            wipeOutThread.join();
                        }
                    } catch (InterruptedException ex) {
                        retry = true;
                    }
                } while (retry);
                wipeOutThread = null;
            }
            unregisterRegions();
            beaconService.unregisterCallback(rangingCallback);
            // With the flag cleared, a later registerRegions call waits in a background thread
            // instead of registering at once.
            beaconServiceConnected = false;
            mRegisteredRegions.clear();
            initBeaconMap();
            Toast.makeText(context,"uBeacon service shut down.", Toast.LENGTH_SHORT).show();
            AppLog.info("ElderexBeaconManager", "uBeacon service shut down.");
        }
        super.stopFetching();
    }
    
    /**
     * Returns without touching mRegisteredRegions when the service is missing or disconnected;
     * otherwise each region is unregistered on its own, a RemoteException only prints its trace,
     * and the set is cleared afterwards either way.
     */
    private void unregisterRegions() {
        if (beaconService == null || !beaconService.isConnected() || mRegisteredRegions == null) {
            return;
        }
        for (RegisteredRegion region: mRegisteredRegions) {
            try {
                beaconService.unregisterRegion(region);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        mRegisteredRegions.clear();
    }  
    
    /**
     * Registers only when the service is marked connected and new areas are pending, replacing all
     * earlier registrations with the current database list filtered by proximityUUID. Otherwise,
     * if no waiting thread exists, it starts one that polls every 1091 ms until both conditions
     * hold or monitoring stops, and then calls this method again.
     */
    public final void registerRegions() {
        AppLog.debug("ElderexBeaconManager", "(registerRegions  (and (mBeaconServiceConnected %5s) (mNewAreasInDB %5s)))", beaconServiceConnected, mNewAreasInDB);
        
        if (beaconServiceConnected && mNewAreasInDB) {
            List<ElderexBeaconRegion> regions = dbHelper.listBeaconRegions();
            AppLog.debug("ElderexBeaconManager", String.format("(registerRegions (%d regions))", regions.size()));
            unregisterRegions();
            String wantedUUID = proximityUUID();
            for (ElderexBeaconRegion br: regions) {
                // With the filter null every region is registered; with it set, regions carrying a
                // different UUID are skipped and logged.
                if (wantedUUID != null && !wantedUUID.equals(br.proximityUUID())) {
                    AppLog.verbose("ElderexBeaconManager", String.format("(registerRegions filtered out region (%s) by proximityUUID (wanted %s))", br.proximityUUID(), wantedUUID));
                    continue;
                }
                // A region joins mRegisteredRegions only after registerRegion succeeds, so
                // unregisterRegions later touches only regions the service accepted; a failure for
                // one region is logged and the loop continues.
                try {
                    AppLog.debug("ElderexBeaconManager", "registry ID" + br.id() + " " + br.proximityUUID() + " major="+br.major()+" minor=" +br.minor());
                    RegisteredRegion rr = new RegisteredRegion(br.id(), br.proximityUUID(), br.major(), br.minor());
                    beaconService.registerRegion(rr);
                    mRegisteredRegions.add(rr);
                } catch (RemoteException ex) {
                    AppLog.debug("ElderexBeaconManager", "error %s when onIBeaconServiceConnect", ex);
                } catch (RuntimeException ex) {
                    AppLog.debug("ElderexBeaconManager", "error "+ex.getMessage() +" "+br.proximityUUID());
                }

            }
            // The pending flag is cleared even when some regions failed, so those are retried only
            // after the next refresh.
            mNewAreasInDB = false;
            AppLog.debug("ElderexBeaconManager", "(registerRegions) --> (exit normal)");
        } else if (mRegisterThread == null) {
            // wait in the background until the service is connected and new areas are stored
            mRegisterThread = new Thread(new Runnable() {
                public void run() {
                    // The loop also ends when monitoring stops, and then nothing is registered;
                    // resetting mRegisterThread at the end lets a later call start a new waiting
                    // thread.
                    while (isMonitoring() && !(beaconServiceConnected && mNewAreasInDB)) {
                        AppLog.debug("ElderexBeaconManager", String.format("(registerRegions  wait for (and (mBeaconServiceConnected %5s) (mNewAreasInDB %5s)))", beaconServiceConnected, mNewAreasInDB));
                        try {
                            Thread.sleep(1091);
                        } catch (InterruptedException ex) {
                        }
                    }
                    if (isMonitoring()) {
                        registerRegions();
                    }
                    mRegisterThread = null;
                }
            }, "Elderex Beacon Region Register Thread");
            mRegisterThread.start();
            AppLog.debug("ElderexBeaconManager", String.format("(registerRegions) --> (exit early) (created thread %s)", mRegisterThread));
        } else {
            AppLog.debug("ElderexBeaconManager", "(registerRegions) --> (exit early)");
        }
    } 

    @Override
    protected final ServerSync fetchConfig() {
        // Created once and reused, so every fetch shares the same ServerSync and its
        // BeaconResponseHandler.
        if (mServerSync == null) {
            mServerSync = new ServerSync(this, new SyncContext(context, this, new BeaconResponseHandler(context)), "BeaconRegion");

        }
        return mServerSync;
    }

    @Override
    public final void refresh() {
        AppLog.verbose("ElderexBeaconManager", "(receivedNewAreas)");
        // The pending flag is set before registerRegions so the pass, immediate or deferred, picks
        // up the newly stored regions.
        mNewAreasInDB = true;
        registerRegions();
    }

    /**
     * These static helpers read and set private state of a given manager for code outside this
     * class.
     */
    public static void markServiceConnected(ElderexBeaconManager manager) {
        manager.beaconServiceConnected = true;
    }

    public static BeaconService getBeaconService(ElderexBeaconManager manager) {
        return manager.beaconService;
    }

    public static ServiceListener getServiceListener(ElderexBeaconManager manager) {
        return manager.serviceListener;
    }

    public static boolean isBeaconServiceConnected(ElderexBeaconManager manager) {
        return manager.beaconServiceConnected;
    }

    public static boolean hasNewAreasInDB(ElderexBeaconManager manager) {
        return manager.mNewAreasInDB;
    }

    private ServerSync mServerSync;
    /**
     * Regions accepted by the service's registerRegion; cleared on start, stop and by
     * unregisterRegions.
     */
    private HashSet<RegisteredRegion> mRegisteredRegions = new HashSet<RegisteredRegion>();
    /**
     * Set by refresh and cleared by a completed registration pass; both it and
     * beaconServiceConnected must be true for registration to proceed.
     */
    private boolean mNewAreasInDB;
    /**
     * Non-null while a waiting registration thread runs; that thread resets it when it finishes.
     */
    public Thread mRegisterThread = null;
    /**
     * Set through markServiceConnected and cleared in stopFetching.
     */
    private boolean beaconServiceConnected;
    
    /**
     * Turns a server JSON response into ElderexBeaconRegion objects plus Metadata and saves them
     * through DbHelper. It reaches the beacon manager through the shared SDK instance, for the
     * metadata prefix and, when the response lacks coordinates, for the current position.
     */
    static final class BeaconResponseHandler implements ResponseCallback {
        public BeaconResponseHandler(Context ctx) {
            context = ctx;
        }
        
        @Override
        public final void onResponse(JSONObject json) throws Exception {
            AppLog.info("ElderexBeaconManager", "Elderex beacon response received");
            AppLog.verbose("ElderexBeaconManager", "(handleJSONResponse (response %s))", json.toString());
            BeaconsResponse response = null;
            ElderexBeaconManager bm = null;
            Metadata md = null;
            ArrayList<ElderexBeaconRegion> regions;
            try {
                // A ParseException is logged and rethrown, so nothing is saved; other exceptions
                // in this block propagate without that log line.
                response = parser.parse(json.toString());
                AppLog.verbose("ElderexBeaconManager", "(handleJSONResponse (beacons %s) (parsed-response %s))", response.u_beacons, response);

                ElderexSDK sdk = ElderexSDK.requireSharedInstance();
                bm = sdk.getBeaconManager();

                md = new Metadata(bm.settingsPrefix());
                // Missing fields get defaults: no validity end gives a fixed distant date, a
                // missing lat or lng takes the manager's current position, and a missing radius
                // gives 100000.0.
                if (response.valid_until == null) {
                    md.setValidUntilDatetime(new java.util.Date(3000, 1, 1, 12, 0, 0));
                } else {
                    md.setValidUntilDatetime(response.valid_until);
                }
                if (response.query_params.lat == null || response.query_params.lng == null) {
                    Location pos = bm.currentPosition();
                    md.setCenterLatitude(pos.getLatitude());
                    md.setCenterLongitude(pos.getLongitude());
                } else {
                    md.setCenterLatitude(response.query_params.lat);
                    md.setCenterLongitude(response.query_params.lng);
                }
                if (response.query_params.radius == null) {
                    md.setRadius(100000.0);
                } else {
                    // The response radius is multiplied by 1000, so 5 becomes 5000.0; the default
                    // 100000.0 is already in the scaled unit.
                    md.setRadius(response.query_params.radius * 1000.0);
                }
                // A null beacon list yields an empty region list, which is still saved together
                // with the metadata.
                regions = new ArrayList<ElderexBeaconRegion>(response.u_beacons == null ? 0 : response.u_beacons.size());
                if (response.u_beacons != null) {
                    for (BeaconRegion br: response.u_beacons) {
                        regions.add(new ElderexBeaconRegion(br));
                    }
                }
            } catch(ParseException ex) {
                AppLog.error("ElderexBeaconManager", "Error when parsing beacons, we don't save any beacon (response %s) (exception %s)", response, ex);
                throw ex;
            }

            final DbHelper dbhelper;
            // If the helper cannot be obtained, the error is logged and rethrown, and nothing is
            // saved.
            try {
                dbhelper = OpenHelperManager.getHelper(context, DbHelper.class);
            } catch (Exception ex) {
                AppLog.error("ElderexBeaconManager", "Error cannot get access to the database to save the received beacon regions. (exception %s)", ex);
                throw ex;
            }
            // Save errors are logged but not rethrown; the acquired helper is always released, and
            // the database copy runs afterwards in either case.
            try {
                dbhelper.saveBeaconRegions(regions, md);
            } catch (Exception ex) {
                AppLog.error("ElderexBeaconManager", "Got error while saving becon regions (exception %s)", ex);
            } finally {
                OpenHelperManager.releaseHelper();
            }
            DbHelper.copyDatabase(context, "beacon");
        }
    
        @Override
        public final void onError(Exception ex, String url) {
            // Request failures are only logged; regions already stored stay as they were.
            AppLog.error("ElderexBeaconManager", "Got error while requesting becon regions (url %s) (exception %s)", url, ex);
        }
    
        private Parser<BeaconsResponse> parser = new BeaconsParser();
        private Context context;
    }

    /**
     * One tracked beacon: its latest ElderexBeacon, when it was last ranged, and the ids of
     * regions that already got an ENTERED event for this entry. Because processDeadBeacons drops
     * the whole entry, a later sighting starts with empty regionIds and fires ENTERED again.
     */
    public final class BeaconEntry {
        public BeaconEntry(ElderexBeacon b, Time lastSeen) {
            beacon = b;
            this.lastSeen = lastSeen;
            regionIds = new HashSet<String>();
        }

        public ElderexBeacon beacon;
        public Set<String> regionIds;
        public Time lastSeen;
    }

    private void initBeaconMap() {
        beacons = new HashMap<String, BeaconEntry>();
    }

    private static String beaconKey(String proximityUUID, Integer major, Integer minor) {
        // Null major or minor becomes empty text; for example UUID "U", major 3 and minor null
        // give "U/3/".
        return String.format("%s/%s/%s", proximityUUID, (major == null ? "" : major), (minor == null ? "" : minor));
    }

    /**
     * Under the map lock, a new key gets a fresh entry with a normalized proximity, while a known
     * key keeps its entry and regionIds and only has rssi, proximity and lastSeen updated in
     * place.
     */
    private BeaconEntry updateBeacon(IBeacon br, Time now) {
        String key = beaconKey(br.getUuid(), br.getMajor(), br.getMinor());
        ElderexBeacon beacon;
        BeaconEntry be;
        synchronized (beacons) {
            be = beacons.get(key);
            if (be == null) {
                // proximity values other than 1..3 are treated as unknown (0)
                int proximity;
                switch (br.getProximity()) {
                    case ElderexBeacon.PROXIMITY_IMMEDIATE:
                        proximity = ElderexBeacon.PROXIMITY_IMMEDIATE;
                        break;
                    case ElderexBeacon.PROXIMITY_NEAR:
                        proximity = ElderexBeacon.PROXIMITY_NEAR;
                        break;
                    case ElderexBeacon.PROXIMITY_FAR:
                        proximity = ElderexBeacon.PROXIMITY_FAR;
                        break;
                    default:
                        proximity = ElderexBeacon.PROXIMITY_UNKNOWN;
                        break;
                }
                beacon = new ElderexBeacon(br.getUuid(), br.getMajor(), br.getMinor(), br.getRssi(), proximity);
                be = new BeaconEntry(beacon, now);
                beacons.put(key, be);
            } else {
                beacon = be.beacon;
                beacon.setRssi(br.getRssi());
                beacon.updateProximity(br.getProximity());
                be.lastSeen = now;
            }
        }
        return be;
    }

    /**
     * True if any beacon still in the map matches the region; processDeadBeacons uses it to keep a
     * region active while another matching beacon remains.
     */
    private boolean hasBeaconInRegion(ElderexBeaconRegion region) {
        synchronized (beacons) {
            for (BeaconEntry entry: beacons.values()) {
                if (region.matches(entry.beacon)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<ElderexBeaconRegion> findRegionsForBeacon(ElderexBeacon beacon) {
        // Queries the database on each call, using the beacon's UUID, major and minor.
        return dbHelper.findBeaconRegionsMatchingBeacon(beacon.proximityUUID(), beacon.major(), beacon.minor());
    }

    /**
     * Builds one event per rule of the region, each carrying a notification made from that rule's
     * action message and URL templates, and passes it to region.fireRule.
     */
    private static void notifyRules(int eventType, ElderexBeaconRegion region, ElderexBeacon beacon) {
        for (ElderexRule rule: region.rules()) {
            ElderexRule.Action action = rule.action();
            String message = action.message();
            String webPageUrl = action.webPageUrlTemplate();
            String passbookUrl = action.passbookUrlTemplate();
            ElderexNotification notification = new ElderexNotification(message, webPageUrl, passbookUrl);
            ElderexBeaconRegionEvent event = new ElderexBeaconRegionEvent(eventType, region, beacon, notification);
            region.fireRule(rule, event);
        }
    }
    
    /**
     * For each ranged beacon, updates or creates its entry, looks up its regions, activates
     * inactive ones (which notifies listeners and logs the entry) and fires ENTERED rules only the
     * first time this entry meets the region. For example, a beacon in regions A and B ranged
     * twice activates both and fires their rules on the first call; the second call only refreshes
     * rssi and lastSeen.
     */
    public final void processBeaconRanges(ArrayList<IBeacon> beaconRanges) {
        AppLog.verbose("ElderexBeaconManager", "(processBeaconRanges (beaconRanges %s))", beaconRanges);
        setCurrentLocation(lastKnownLocation());
        // One timestamp is shared by every beacon in this batch, so they all get the same
        // lastSeen.
        Time now = new Time();
        now.setToNow();
        for (IBeacon br: beaconRanges) {
            BeaconEntry be = updateBeacon(br, now);
            ElderexBeacon beacon = be.beacon;
            AppLog.verbose("ElderexBeaconManager", "(processBeaconRanges (beacon (proximity-uuid %s) (major %s) (minor %s) (rssi %.2f) (proximity %d)))", beacon.proximityUUID(), beacon.major(), beacon.minor(), beacon.rssi(), beacon.detectedProximity());
            List<ElderexBeaconRegion> matchingRegions = findRegionsForBeacon(beacon);
            for (ElderexBeaconRegion r: matchingRegions) {
                if (!areaIsActive(r)) {
                    addActiveArea(r);
                } else {
                    AppLog.verbose("ElderexBeaconManager", "(processBeaconRanges area already active  %s", r);
                }
                if (!be.regionIds.contains(r.id())) {
                    be.regionIds.add(r.id());
                    notifyRules(ElderexEvent.ENTERED, r, beacon);
                }
            }
        }
    }

    /**
     * Each dead beacon leaves the map before regions are checked, and EXITED rules fire for every
     * region matching it. A region is deactivated only if it is active and no remaining beacon
     * matches it: with beacons 1 and 2 in region A and only 1 dead, A's EXITED rules fire but A
     * stays active.
     */
    private void processDeadBeacons(ArrayList<ElderexBeacon> deadBeacons) {
        setCurrentLocation(lastKnownLocation());
        // A set, so each region gets one deactivation check even when several dead beacons match
        // it.
        Set<ElderexBeaconRegion> affectedRegions = new HashSet<ElderexBeaconRegion>();

        for (ElderexBeacon beacon: deadBeacons) {
            AppLog.verbose("ElderexBeaconManager", "(processDeadBeacons (beacon %s/%s/%s %.1f %d))", beacon.proximityUUID(), beacon.major(), beacon.minor(), beacon.rssi(), beacon.detectedProximity());
            synchronized (beacons) {
                beacons.remove(beaconKey(beacon.proximityUUID(), beacon.major(), beacon.minor()));
            }
            List<ElderexBeaconRegion> regions = findRegionsForBeacon(beacon);
            for (ElderexBeaconRegion r: regions) {
                notifyRules(ElderexEvent.EXITED, r, beacon);
                affectedRegions.add(r);
            }
        }

        for (ElderexBeaconRegion region: affectedRegions) {
            if (!areaIsActive(region) || hasBeaconInRegion(region)) {
                AppLog.verbose("ElderexBeaconManager", "(processDeadBeacons area already inactive %s", region);
            } else {
                removeActiveArea(region);
            }
        }
    }

    /**
     * A beacon is dead when its lastSeen is strictly before now minus 4312 ms; with now at 10000
     * ms the cutoff is 5688, so lastSeen 5000 is dead and 6000 is kept. Dead beacons are only
     * collected under the lock, so the database lookups and notifications in processDeadBeacons
     * run after it is released.
     */
    public final void wipeBeaconsOut() {
        Time old = new Time();
        old.setToNow();
        old.set(old.toMillis(false) - 4312);
        // Stays null when nothing expired, so no list is allocated and processDeadBeacons is not
        // called.
        ArrayList<ElderexBeacon> deadBeacons = null;

        synchronized (beacons) {
            for (BeaconEntry be: beacons.values()) {
                AppLog.verbose("ElderexBeaconManager", String.format("(wipeBeaconsOut (old %d) (beacon %d))", old.toMillis(false), be.lastSeen.toMillis(false)));
                if (be.lastSeen.before(old)) {
                    if (deadBeacons == null) {
                        deadBeacons = new ArrayList<ElderexBeacon>();
                    }
                    deadBeacons.add(be.beacon);
                }
            }
        }
        if (deadBeacons != null) {
            processDeadBeacons(deadBeacons);
        }
    }
}
