/*
 * Every test runs against a StubServer loaded with the sample data and a freshly reset SDK. boot
 * plays a restart: it drains the started-service queue, sends the boot broadcast, expects the
 * after-boot intent, resets the SDK and hands that intent to a new service, with the stored last
 * scan type surviving the reset. The connectivity tests start both fetch loops through service
 * intents, wait until each reports waiting, then send connectivity broadcasts and count the GET
 * requests the server logged. The last test builds NetworkMonitor.FetchManager directly to pin
 * down shouldFetch.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elderex.sdk.service.ElderexService;
import com.elderex.stubserver.StubServer;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.NetworkMonitor;

/** Resuming after boot, connectivity waking the fetch loops, and the fetch decision they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BootAndConnectivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        // Port 0 leaves the port to the server; baseUrl carries the one it got.
        server = new StubServer(0, Paths.get("stubs/server/sample-data.json"));
        server.start();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopThreads();
        server.stop();
    }

    /** Boots the device: the boot broadcast, then the SDK's service created and given its start. */
    private void boot() {
        startedActions(); // what was started before the device went down
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receivers of the boot broadcast, which queue the after-boot start.
        SdkTestSupport.idle();
        final Intent afterBoot = shadowOf(app()).getNextStartedService();
        assertEquals(ElderexService.ACTION_AFTER_BOOT, afterBoot.getAction());
        // The SDK is reset before the new service starts, as after a reboot; the stored last scan
        // type is still read, as the next test shows.
        SdkTestSupport.resetSdk();
        final ElderexService service = SdkTestSupport.startSdk(server.baseUrl());
        service.onStartCommand(afterBoot, 0, 1);
        SdkTestSupport.idle();
    }

    @Test
    public void bootResumesTheLastScanTypeAndOnlyLogsWithoutOne() {
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        // With no last scan type stored, neither manager comes back monitoring.
        boot();
        assertFalse(ElderexSDK.getSharedInstance(app()).getBeaconManager().isMonitoring());
        assertFalse(ElderexSDK.getSharedInstance(app()).getGeofenceManager().isMonitoring());

        // beacon ranging ran before the device went down
        ElderexSDK.getSharedInstance(app()).putInt("com.elderex.sdk.PERFERENCE_LAST_SCAN_TYPE", 1);
        boot();
        assertTrue(ElderexSDK.getSharedInstance(app()).getBeaconManager().isMonitoring());
        // Resuming goes through the same start-monitoring-beacons service intent as a normal
        // start.
        assertTrue(startedActions().contains(ElderexService.ACTION_START_MONITORING_BEACONS));
    }

    /** The actions of the services started since last asked (the SDK's binding is listed too, without one). */
    private static List<String> startedActions() {
        final List<String> actions = new ArrayList<>();
        // Each call removes the intent it returns, so the loop empties the queue.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
            actions.add(intent.getAction());
        return actions;
    }

    private static Intent connectivityChange(boolean connected) {
        // A Wi-Fi NetworkInfo, marked available, whose state is connected or disconnected as
        // asked.
        final NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", info);
    }

    private long requestsFor(String path) {
        // A prefix match on the logged request line, so anything after the path still counts.
        return server.requests().stream().filter(r -> r.startsWith("GET " + path)).count();
    }

    @Test
    public void aConnectedNetworkWakesEveryStartedFetchLoop() throws Exception {
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        final ElderexService service = SdkTestSupport.startSdk(server.baseUrl());
        final ElderexSDK sdk = ElderexSDK.getSharedInstance(app());
        for (String action : new String[] { ElderexService.ACTION_START_MONITORING_GEOFENCES, ElderexService.ACTION_START_MONITORING_BEACONS })
            service.onStartCommand(new Intent(app(), ElderexService.class).setAction(action), 0, 1);
        // Both loops must be parked waiting before a broadcast can be said to wake them.
        SdkTestSupport.waitFor(() -> sdk.getGeofenceManager().fetcher.waiting && sdk.getBeaconManager().fetcher.waiting);
        // One connectivity receiver serves both loops.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(connectivityChange(true)).size());
        // what each loop does once woken: the geofence manager's adjustMonitoring asks for its
        // first fetch, and the beacon loop is given a pending fetch request
        sdk.getBeaconManager().fetcher.forceFetch = true;

        app().sendBroadcast(connectivityChange(false));
        SdkTestSupport.idle();
        Thread.sleep(300);
        // A disconnected broadcast wakes nothing: after 300 ms neither path has been asked for.
        assertEquals(0, requestsFor("/u_geofences.json") + requestsFor("/u_beacons.json"));

        app().sendBroadcast(connectivityChange(true));
        // A connected one wakes both loops, each fetching exactly once.
        SdkTestSupport.waitFor(() -> requestsFor("/u_geofences.json") == 1 && requestsFor("/u_beacons.json") == 1);

        SdkTestSupport.waitFor(() -> sdk.getGeofenceManager().fetcher.waiting && sdk.getBeaconManager().fetcher.waiting);
        sdk.getGeofenceManager().stopFetching();
        // The receiver stays while the beacon loop still fetches and goes once the last loop
        // stops.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(connectivityChange(true)).size());
        sdk.getBeaconManager().stopFetching();
        assertTrue(shadowOf(app()).getReceiversForIntent(connectivityChange(true)).isEmpty());
    }

    @Test
    public void geofencesStartedOfflineAreFetchedAndRegisteredOnceTheNetworkComesUp() throws Exception {
        // offline: no network, and the server can't be reached
        final int port = URI.create(server.baseUrl()).getPort();
        server.stop();
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        // Play services and a position are put in place before geofence monitoring starts.
        SdkTestSupport.installPackage("com.google.android.gms");
        SdkTestSupport.moveTo(48.8606, 2.3376);
        final ElderexService service = SdkTestSupport.startSdk(server.baseUrl());
        final ElderexGeofenceManager manager = ElderexSDK.getSharedInstance(app()).getGeofenceManager();
        ElderexSDK.getSharedInstance(app()).setNamespace("demo");
        service.onStartCommand(new Intent(app(), ElderexService.class).setAction(ElderexService.ACTION_START_MONITORING_GEOFENCES), 0, 1);
        // the fetch that the location client's connection wakes fails
        SdkTestSupport.waitFor(() -> manager.fetcher.waiting && ShadowLog.getLogsForTag("ElderexGeofenceManager").stream()
                .anyMatch(log -> log.msg.startsWith("Got error while requesting geofences")));

        server = new StubServer(port, Paths.get("stubs/server/sample-data.json"));
        server.start();
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        app().sendBroadcast(connectivityChange(true));
        // The registered geofence ids must equal exactly these three, coming from the sample data
        // once the fetch succeeds.
        SdkTestSupport.waitFor(() -> SdkTestSupport.registeredIds(manager).equals(new HashSet<>(Arrays.asList("g1", "g2", "0"))));
    }

    @Test
    public void fetchIsDecidedByForceNetworkPeriodAndTheManager() {
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        SdkTestSupport.startSdk(server.baseUrl());
        final ElderexSDK sdk = ElderexSDK.getSharedInstance(app());
        // No fetch config: only forceFetch, periodOver and the network decide.
        final NetworkMonitor.FetchManager plain = new NetworkMonitor.FetchManager(app(), sdk.getNetworkMonitor(), null);
        // Neither forced nor period over, so no fetch even on connected Wi-Fi.
        assertFalse(plain.shouldFetch());

        plain.forceFetch = true;
        assertTrue(plain.shouldFetch());
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        // Forcing still needs a connected network.
        assertFalse(plain.shouldFetch());

        plain.forceFetch = false;
        plain.periodOver = true;
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(plain.shouldFetch());
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // When the period is over, the assertions show a fetch on connected mobile but not on
        // connected Wi-Fi.
        assertFalse(plain.shouldFetch());

        // a manager's adjustMonitoring has the last word: the geofence manager fetches its first areas
        assertTrue(new NetworkMonitor.FetchManager(app(), sdk.getNetworkMonitor(), sdk.getGeofenceManager().fetchConfig()).shouldFetch());
        assertFalse(new NetworkMonitor.FetchManager(app(), sdk.getNetworkMonitor(), sdk.getBeaconManager().fetchConfig()).shouldFetch());
        // No beacon fetch loop was started in this test, so its fetcher is still null.
        assertNull(sdk.getBeaconManager().fetcher);
    }
}
