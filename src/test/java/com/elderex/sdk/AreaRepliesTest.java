/*
 * Each test builds a reply with SdkTestSupport's area and rule helpers, hands it straight to a
 * manager's response handler or to the geofence parser, and reads the stored result back through
 * the shared SDK instance. No fetch is involved: setUp resets the SDK, reports a Wi-Fi network
 * that is not connected and points the SDK at a local address with no stub server behind it.
 * tearDown stops the SDK's threads so they do not run into the next test.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkTestSupport.area;
import static com.elderex.sdk.SdkTestSupport.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.geofence.GsonGeofencesResponseParser;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server replies handed to the managers' response handlers are stored and read back. */
@RunWith(RobolectricTestRunner.class)
public class AreaRepliesTest {
    private ElderexSDK sdk;

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        SdkTestSupport.startSdk("http://127.0.0.1:9");
        sdk = ElderexSDK.getSharedInstance(SdkTestSupport.app());
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopThreads();
    }

    @Test
    public void geofenceReplyIsStored() throws Exception {
        final String reply = "{\"query_params\":{\"lat\":48.86,\"lng\":2.33,\"radius\":10},\"u_geofences\":["
                + area("g1", "\"lat\":48.8606,\"lng\":2.3376,\"radius\":0.2", rule("r1", "on_entry", "", "\"notify_user\":\"hi\"")) + "]}";
        // The handler stores into the shared SDK, which is why the manager fetched afterwards sees
        // the geofence.
        new ElderexGeofenceManager.GeofenceResponseHandler(SdkTestSupport.app()).onResponse(new JSONObject(reply));

        final ElderexGeofenceManager manager = sdk.getGeofenceManager();
        assertEquals(1, manager.geofences().size());
        final ElderexGeofence geofence = manager.geofences().get(0);
        assertEquals("g1", geofence.name());
        assertEquals(0.2, geofence.radius(), 1e-9);
        assertEquals("hi", geofence.rules().get(0).action().message());
        assertEquals("g1", manager.areas().get(0).id());
        assertTrue(manager.areaIsMonitored(geofence));
        // A geofence counts as monitored by the geofence manager only, not by the beacon manager.
        assertFalse(sdk.getBeaconManager().areaIsMonitored(geofence));
    }

    @Test
    public void beaconReplyIsStored() throws Exception {
        final String reply = "{\"query_params\":{},\"u_beacons\":["
                + area("b1", "\"proximity_uid\":\"E2C56DB5DFFB48D2B060D0F5A71096E0\",\"major\":\"1\"", rule("r2", "on_entry", "", "\"notify_user\":\"hi\"")) + "]}";
        new ElderexBeaconManager.BeaconResponseHandler(SdkTestSupport.app()).onResponse(new JSONObject(reply));

        final ElderexBeaconManager manager = sdk.getBeaconManager();
        assertEquals(1, manager.beaconRegions().size());
        final ElderexBeaconRegion region = manager.beaconRegions().get(0);
        // The uppercase, undashed UUID from the reply is stored lowercase in the 8-4-4-4-12 dashed
        // form.
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", region.proximityUUID());
        assertEquals(Integer.valueOf(1), region.major());
        // The reply names no minor, so none is stored.
        assertEquals(null, region.minor());
        assertTrue(manager.areaIsMonitored(region));
    }

    @Test
    public void weeklyOpeningHoursKeepEveryDayThursdayIncluded() throws Exception {
        // Times are seconds from midnight: 28800 is 8:00, 32400 is 9:00, 61200 is 17:00;
        // Thursday's key is thi.
        final String schedule = "\"schedule\":{\"week\":{\"mon\":{\"open\":28800,\"close\":64800},\"thi\":{\"open\":32400,\"close\":61200}},\"breaks\":{},\"specific_days\":{}}";
        final GeofencesResponse response = (GeofencesResponse) new GsonGeofencesResponseParser().parse(
                "{\"u_geofences\":[" + area("g", schedule, rule("r", "on_entry", "", "")) + "]}");
        final List<ElderexOpenInterval.ElderexTimeInWeek> days = new ElderexGeofence(response.u_geofences.get(0)).getSchedule().openingDays();
        assertEquals(2, days.size());
        // Monday comes first and Thursday second, opening at hour 9 from 32400 / 3600.
        assertEquals(Calendar.THURSDAY, days.get(1).day());
        assertEquals(9, days.get(1).openHour());
    }
}
