/*
 * Regions are stored by handing a built u_beacons reply to the beacon manager's response handler,
 * ranging is started through the SDK's service intents, and the radio is played by calling every
 * LE scan callback registered on Robolectric's adapter with a built advertisement. Sightings
 * therefore pass through the SDK's scan buffer and ranging timer before reaching the manager,
 * which is why the tests wait instead of asserting at once. Results are read from the recording
 * delegate's transitions and fired events, the manager's private registered-region set, toasts and
 * the adapter's callback list.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkTestSupport.app;
import static com.elderex.sdk.SdkTestSupport.area;
import static com.elderex.sdk.SdkTestSupport.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.net.ConnectivityManager;

import com.elderex.sdk.service.ElderexService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.IBeacon;
import unnamed.RegisteredRegion;

/** Beacon monitoring, with Robolectric's Bluetooth adapter as the radio. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringTest {
    private static final String U = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * A second UUID that none of the regions built from U match.
     */
    private static final String OTHER = "74278bda-b644-4520-8f0c-720eaf059935";
    private static final String SAY = "\"notify_user\":\"hi\"";

    private ElderexService service;
    private ElderexBeaconManager manager;
    private BluetoothAdapter adapter;
    private final SdkTestSupport.RecordingDelegate delegate = new SdkTestSupport.RecordingDelegate();

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        service = SdkTestSupport.startSdk("http://127.0.0.1:9");
        manager = ElderexSDK.getSharedInstance(app()).getBeaconManager();
        manager.setAreaDelegate(delegate);
        manager.setEnableAutomaticUserNotificationSending(false);
        adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopThreads();
    }

    /**
     * An empty major or minor in the reply leaves that part open: the region any, built with both
     * empty, matches every major and minor tried below.
     */
    private static String region(String id, String uuid, String major, String minor, String... rules) {
        return area(id, "\"proximity_uid\":\"" + uuid + "\",\"major\":\"" + major + "\",\"minor\":\"" + minor + "\"", rules);
    }

    private void store(String... regions) throws Exception {
        // Regions are joined with commas into the u_beacons array and stored as if fetched.
        new ElderexBeaconManager.BeaconResponseHandler(app()).onResponse(new JSONObject("{\"query_params\":{},\"u_beacons\":[" + String.join(",", regions) + "]}"));
    }

    private void startRanging() {
        // Drains what was queued earlier, so the next started service is the one start queues.
        SdkTestSupport.deliverStartedIntents(service);
        manager.start(app());
        assertEquals(ElderexService.ACTION_START_MONITORING_BEACONS, shadowOf(app()).peekNextStartedService().getAction());
        // Delivering that intent is what gets the regions registered and the scan begun, as the
        // first test checks.
        SdkTestSupport.deliverStartedIntents(service);
    }

    /** The radio hears an advertisement (tx power -59: rssi -50 is immediate, -90 far). */
    private void sight(String uuid, int major, int minor, int rssi) {
        // A copy is iterated so that callbacks added or removed during a call do not disturb the
        // loop.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(null, rssi, SdkTestSupport.advertisement(uuid, major, minor, -59));
    }

    private Set<String> registeredRegionIds() {
        // mRegisteredRegions is private, so it is read by reflection and reduced to
        // RegisteredRegion ids.
        return ReflectionHelpers.<Set<RegisteredRegion>>getField(manager, "mRegisteredRegions").stream().map(r -> r.id).collect(Collectors.toSet());
    }

    private List<String> firedAreas(int kind) {
        // Area ids of the recorded events of one kind, in the order they fired.
        return delegate.fired.stream().filter(e -> e.eventKind() == kind).map(e -> e.area().id()).collect(Collectors.toList());
    }

    @Test
    public void startRegistersTheWantedRegionsWhenBluetoothIsOnAndStopUndoesIt() throws Exception {
        store(region("r1", U, "1", ""), region("r2", OTHER, "", ""));
        // Given uppercase and undashed, the UUID still selects r1 only; r2, built on OTHER, is
        // left unregistered.
        manager.setProximityUUID("E2C56DB5DFFB48D2B060D0F5A71096E0");
        startRanging();
        assertEquals("uBeacon service activated.", ShadowToast.getTextOfLatestToast());
        assertEquals(new HashSet<>(Arrays.asList("r1")), registeredRegionIds());
        assertNotNull(ReflectionHelpers.getField(manager, "wipeOutThread"));
        // One scan callback means one scan running; stop must remove it.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        manager.stop(app());
        SdkTestSupport.deliverStartedIntents(service);
        assertTrue(registeredRegionIds().isEmpty());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // With Bluetooth off the same start registers nothing and shows the not-available toast.
        shadowOf(adapter).setEnabled(false);
        startRanging();
        assertEquals("uBeacon service is not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(registeredRegionIds().isEmpty());
    }

    @Test
    public void aSightedBeaconActivatesItsRegionAndFiresItsRulesOnce() throws Exception {
        store(region("r1", U, "1", "", rule("e1", "on_entry", "\"proximity\":\"2\"", SAY)),
                region("r2", OTHER, "", "", rule("e2", "on_entry", "\"proximity\":\"1\"", SAY)));
        startRanging();
        sight(U, 1, 5, -50);
        // The same beacon twice still fires r1's rule only once.
        sight(U, 1, 5, -50);
        // OTHER at rssi -90 is far: r2 is entered, but its rule does not fire.
        sight(OTHER, 3, 3, -90);
        SdkTestSupport.waitFor(() -> delegate.transitions.contains("entered r2"));

        assertTrue(delegate.transitions.contains("entered r1"));
        assertTrue(manager.areaIsActive(manager.beaconRegions().get(0)));
        // r1's rule once for its one beacon; r2's wants an immediate beacon and this one is far
        assertEquals(Arrays.asList("r1"), firedAreas(ElderexEvent.ENTERED));
        assertTrue(SdkTestSupport.queuedLogItems().contains("\"event\":\"on_entry\",\"regionType\":\"beacon\",\"areaId\":\"r1\""));
    }

    @Test
    public void beaconsNotSeenForAWhileExpireAndTheirRegionIsExitedWhenEmpty() throws Exception {
        // r1 has only an exit rule, yet each of its two beacons gives one entered event, as the
        // wait below counts.
        store(region("r1", U, "1", "", rule("x1", "on_exit", "", SAY)));
        startRanging();
        sight(U, 1, 5, -50);
        sight(U, 1, 6, -50);
        SdkTestSupport.waitFor(() -> delegate.transitions.contains("entered r1") && firedAreas(ElderexEvent.ENTERED).size() == 2);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Feeding the manager directly, past radio and timer, refreshes beacon 6 only: 3 seconds
        // later beacon 5 has been unseen for 6 seconds and beacon 6 for 3.
        manager.processBeaconRanges(new ArrayList<>(Arrays.asList(IBeacon.parse(SdkTestSupport.advertisement(U, 1, 6, -59), -50))));
        // (the SDK keeps sighting times to the second)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // beacon 5 is gone: r1's exit rule fires, but beacon 6 keeps the region
        SdkTestSupport.waitFor(() -> firedAreas(ElderexEvent.EXITED).size() == 1);
        assertFalse(delegate.transitions.contains("exited r1"));

        // Another 5 seconds leaves beacon 6 unseen for 8, so the now-empty region is exited and
        // its exit rule fires a second time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        SdkTestSupport.waitFor(() -> delegate.transitions.contains("exited r1"));
        assertEquals(2, firedAreas(ElderexEvent.EXITED).size());
    }

    @Test
    public void beaconsMatchRegionsByUuidMajorAndMinor() throws Exception {
        // The any region is written uppercase without dashes and with open major and minor, so it
        // matches every sighting of U.
        store(region("any", U.toUpperCase().replace("-", ""), "", "", rule("a", "on_entry", "", SAY)),
                region("major2", U, "2", "", rule("b", "on_entry", "", SAY)),
                region("exact", U, "2", "7", rule("c", "on_entry", "", SAY)));
        startRanging();
        assertEquals(set("any"), sightAndCollectFirings(U, 3, 1));
        // Major 2 with minor 8 adds major2 but misses exact, which also needs minor 7.
        assertEquals(set("any", "major2"), sightAndCollectFirings(U, 2, 8));
        assertEquals(set("any", "major2", "exact"), sightAndCollectFirings(U, 2, 7));

        // a beacon outside every region is ignored: the next sighting's firings are its own
        sight(OTHER, 2, 7, -50);
        // Major 9, minor 9 falls outside both major-2 regions.
        assertEquals(set("any"), sightAndCollectFirings(U, 9, 9));
    }

    /** Sights a new beacon and gives the regions whose entry rule fired for it. */
    private Set<String> sightAndCollectFirings(String uuid, int major, int minor) {
        final int before = firedAreas(ElderexEvent.ENTERED).size();
        sight(uuid, major, minor, -50);
        SdkTestSupport.waitFor(() -> firedAreas(ElderexEvent.ENTERED).size() > before);
        // the firings of one sighting come together: give the last of them time to land
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        final List<String> fired = firedAreas(ElderexEvent.ENTERED);
        // A set, because the firings of one sighting may land in any order.
        return new HashSet<>(fired.subList(before, fired.size()));
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
