/*
 * Exercises the SDK's geofence monitoring end to end under Robolectric. setUp seeds a local
 * StubServer with five areas of namespace "t", starts the SDK against it with Wi-Fi and Play
 * services present and the app in the foreground, and installs a RecordingDelegate. Tests drive
 * the SDK as the platform would: they hand ElderexService the intents the SDK started, send Play
 * services transition intents, and simulate GPS fixes. They then check the delegate, the server's
 * request log, the location client's registered geofences, and the shadow notification and
 * activity state. Rule firing is also tested directly on geofences parsed from JSON, run off the
 * main thread.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkTestSupport.app;
import static com.elderex.sdk.SdkTestSupport.area;
import static com.elderex.sdk.SdkTestSupport.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.geofence.GsonGeofencesResponseParser;
import com.elderex.sdk.service.ElderexService;
import com.elderex.stubserver.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Geofence monitoring driven as Android and Play services drive it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceMonitoringTest {
    /**
     * Action JSON whose %s takes the server base; with "" the URL is relative and still reaches
     * the StubServer. The braced slots are filled by the SDK: for g2 they become t, g2, the device
     * udid, 48.8606 and 2.3376, with api_version=2 appended.
     */
    private static final String NOTIFY = "\"notify_server\":\"%s/notify?namespace={namespace}&id={id}&udid={udid}&lat={lat}&lng={lng}\"";

    private StubServer server;
    private ElderexService service;
    private ElderexSDK sdk;
    private ElderexGeofenceManager manager;
    /**
     * JUnit makes a new test instance per test, so each test starts with empty recording lists.
     */
    private final SdkTestSupport.RecordingDelegate delegate = new SdkTestSupport.RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        // Must run first: singletons from an earlier test would otherwise hand back that test's
        // SDK and counters.
        SdkTestSupport.resetSdk();
        // g1 and g3 share the starting point; g3's only rule is on_dwell; en and ig carry only a
        // server decision. Of these five, the tests expect only g1 and g2 to be registered, next
        // to region "0".
        server = new StubServer(0, SdkTestSupport.dataFile(String.join(",",
                area("g1", "\"lat\":48.8606,\"lng\":2.3376,\"radius\":0.2",
                        rule("g1r", "on_entry", "", "\"notify_user\":\"Welcome g1\",\"open_url\":\"/pages/g1\"")),
                area("g2", "\"lat\":48.8719,\"lng\":2.3316,\"radius\":0.15,\"server_decision\":{\"decision\":\"notify\",\"notify_user\":\"Server says hi\",\"open_pbk\":\"/pass?area=g2\"}",
                        rule("g2r", "on_exit", "", String.format(NOTIFY, ""))),
                area("g3", "\"lat\":48.8606,\"lng\":2.3376,\"radius\":0.1", rule("g3r", "on_dwell", "", "\"notify_user\":\"never\"")),
                area("en", "\"server_decision\":{\"decision\":\"enable\"}"),
                area("ig", "\"server_decision\":{\"decision\":\"ignore\"}")), ""));
        server.start();
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        SdkTestSupport.installPackage("com.google.android.gms");
        // The first fix sits on g1's centre, which the fetch request and region "0" are expected
        // to carry.
        SdkTestSupport.moveTo(48.8606, 2.3376);
        service = SdkTestSupport.startSdk(server.baseUrl());
        sdk = ElderexSDK.getSharedInstance(app());
        manager = sdk.getGeofenceManager();
        manager.setAreaDelegate(delegate);
        // In the foreground a user notification opens WebActivity directly instead of posting a
        // system notification.
        setForeground(true);
    }

    @After
    public void tearDown() {
        // Threads are only asked to end, not joined, and this happens before the server goes away.
        SdkTestSupport.stopThreads();
        server.stop();
    }

    /**
     * Replaces the whole process list: true gives one entry for this pid at foreground importance,
     * false an empty list, which the SDK treats as background.
     */
    private void setForeground(boolean foreground) {
        final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        if (foreground) {
            final ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
            app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            processes.add(app);
        }
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    /** Namespace "t", monitoring started, and the fetch that the location client's connection wakes done. */
    private void startMonitoring() {
        // The namespace must be set before start, since the fetch request carries namespace=t.
        sdk.setNamespace("t");
        // start returns null on success and an error otherwise, for example SERVICE_MISSING.
        assertNull(manager.start(app()));
        // start only sends intents; nothing happens until ElderexService receives them.
        SdkTestSupport.deliverStartedIntents(service);
        // Returns once the first fetch has registered g1 and the fetch loop is parked waiting, so
        // later assertions see a settled state.
        SdkTestSupport.waitFor(() -> SdkTestSupport.registeredIds(manager).contains("g1") && manager.fetcher.waiting);
    }

    private static ElderexGeofence geofence(String id, String extra, String... rules) throws Exception {
        // Wraps the area in a u_geofences response so it goes through the same Gson parser as
        // server data.
        final GeofencesResponse response = (GeofencesResponse) new GsonGeofencesResponseParser().parse("{\"u_geofences\":[" + area(id, extra, rules) + "]}");
        return new ElderexGeofence(response.u_geofences.get(0));
    }

    /** Fires the geofence's first rule for an entry, on another thread as ElderexService does. */
    private static void fire(ElderexGeofence geofence) {
        // offMainThread returns only after the rule's thread ends, idling the main looper
        // meanwhile, so the delegate lists are final when fire returns.
        SdkTestSupport.offMainThread(() -> geofence.fireRule(geofence.rules().get(0), new ElderexGeofenceEvent(1, geofence, new ElderexNotification())));
    }

    /** Fires the geofence's first rule once per entry of the result: whether that firing reached the app. */
    private List<Boolean> firings(ElderexGeofence geofence, int times) {
        final List<Boolean> result = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            // A firing counts as delivered when delegate.fired grew; for min_events 2, two firings
            // give [false, true].
            final int before = delegate.fired.size();
            fire(geofence);
            result.add(delegate.fired.size() > before);
        }
        return result;
    }

    @Test
    public void startNeedsPlayServicesAndTheServiceRoutesStartAndStop() {
        // Without Play services, start fails and delivering intents creates no fetcher.
        shadowOf(app().getPackageManager()).removePackage("com.google.android.gms");
        assertEquals("SERVICE_MISSING", manager.start(app()).getMessage());
        assertFalse(manager.isMonitoring());
        SdkTestSupport.deliverStartedIntents(service);
        assertNull(manager.fetcher);

        SdkTestSupport.installPackage("com.google.android.gms");
        startMonitoring();
        assertTrue(manager.isMonitoring());
        assertNotNull(manager.fetcher.thread);

        manager.stop(app());
        // peekNextStartedService leaves the intent queued, so the next deliverStartedIntents still
        // hands it over.
        assertEquals(ElderexService.ACTION_STOP_MONITORING_GEOFENCES, shadowOf(app()).peekNextStartedService().getAction());
        SdkTestSupport.deliverStartedIntents(service);
        assertFalse(manager.isMonitoring());
        assertNull(manager.fetcher.thread);

        // a new start registers the stored geofences again once the location client connects
        assertNull(manager.start(app()));
        SdkTestSupport.deliverStartedIntents(service);
        // Idling lets the location client's connection complete; the stored geofences are then
        // registered again without a new fetch wait.
        SdkTestSupport.idle();
        assertEquals(new HashSet<>(Arrays.asList("g1", "g2", "0")), SdkTestSupport.registeredIds(manager));

        // a stop while the location client still connects: nothing is registered or watched after it
        manager.stop(app());
        SdkTestSupport.deliverStartedIntents(service);
        // start and stop are queued back to back and delivered together, in that order.
        assertNull(manager.start(app()));
        manager.stop(app());
        SdkTestSupport.deliverStartedIntents(service);
        SdkTestSupport.idle();
        assertTrue(SdkTestSupport.registeredIds(manager).isEmpty());
        assertTrue(shadowOf(app().getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationReachesTheDelegateAndWakesTheFetch() {
        startMonitoring();
        assertEquals(48.8606, delegate.positions.get(0).getLatitude(), 1e-9);
        // The request spells the longitude parameter lgn and asks for a radius of 10.0.
        assertTrue(server.requests().contains("GET /u_geofences.json?&api_version=2&namespace=t&lat=48.8606&lgn=2.3376&radius=10.0"));

        // Lyon: far beyond half the radius fetched around Paris, so adjustMonitoring asks again
        SdkTestSupport.moveTo(45.7578, 4.8320);
        // Double printing drops the trailing zero, so 4.8320 appears as 4.832.
        SdkTestSupport.waitFor(() -> server.requests().contains("GET /u_geofences.json?&api_version=2&namespace=t&lat=45.7578&lgn=4.832&radius=10.0"));
        assertEquals(45.7578, delegate.positions.get(delegate.positions.size() - 1).getLatitude(), 1e-9);
    }

    @Test
    public void leavingTheZeroRegionRegistersItAroundTheNewPosition() {
        startMonitoring();
        // Region "0" is centred on the position at start.
        assertEquals(48.8606, SdkTestSupport.<Double>registered(manager, "0", "latitude"), 1e-9);
        // 2 km north, within half the fetched radius: no fetch re-registers the regions
        SdkTestSupport.moveTo(48.8786, 2.3376);
        // Transition 2 is an exit, here from region "0" itself.
        service.onStartCommand(SdkTestSupport.transition(2, "0"), 0, 1);
        // 48.8786 is about 2 km north, as 0.018 degrees of latitude is roughly 2 km.
        SdkTestSupport.waitFor(() -> Double.valueOf(48.8786).equals(SdkTestSupport.registered(manager, "0", "latitude")));
        assertEquals(new HashSet<>(Arrays.asList("g1", "g2", "0")), SdkTestSupport.registeredIds(manager));
    }

    @Test
    public void triggeredGeofencesAndTheZeroRegionAreRegisteredAndStopRemovesThem() {
        startMonitoring();
        // The manager stores all five server areas, though only three ids are registered.
        assertEquals(5, manager.geofences().size());
        assertEquals(new HashSet<>(Arrays.asList("g1", "g2", "0")), SdkTestSupport.registeredIds(manager));
        // g1 lasts from now until its end, 2099-01-01
        final long end = new GregorianCalendar(2099, Calendar.JANUARY, 1).getTimeInMillis();
        // The delta of 2 × 86,400,000 ms is two days, so this only checks that the expiration runs
        // to g1's end, not to the hour.
        assertEquals(end - System.currentTimeMillis(), SdkTestSupport.<Long>registered(manager, "g1", "expirationDuration"), 2 * 86400000.0);

        // The client is read before stop so its geofence map can be checked afterwards, whatever
        // stop does to the manager's field.
        final Object client = ReflectionHelpers.getField(manager, "locationClient");
        manager.stop(app());
        SdkTestSupport.deliverStartedIntents(service);
        assertTrue(ReflectionHelpers.<Map<String, Object>>getField(client, "geofences").isEmpty());
    }

    @Test
    public void enteringAGeofenceFiresItsRuleAndTellsTheDelegate() {
        startMonitoring();
        // With automatic sending off, the event goes to delegate.toNotify instead of being shown.
        manager.setEnableAutomaticUserNotificationSending(false);
        // Transition 1 is an entry into g1.
        service.onStartCommand(SdkTestSupport.transition(1, "g1"), 0, 1);
        SdkTestSupport.waitFor(() -> delegate.toNotify.size() == 1);

        assertTrue(delegate.transitions.contains("entered g1"));
        final ElderexEvent event = delegate.fired.get(0);
        assertEquals(ElderexEvent.ENTERED, event.eventKind());
        assertEquals("Welcome g1", event.notification().shortText());
        // The relative open_url is resolved against the server base URL.
        assertEquals(server.baseUrl() + "/pages/g1", event.notification().getWebPageUrl());
        // queuedLogItems drains the upload queue, so this consumes the logged entry.
        assertTrue(SdkTestSupport.queuedLogItems().contains("\"event\":\"on_entry\",\"regionType\":\"geofence\",\"areaId\":\"g1\""));
    }

    @Test
    public void serverNotificationFollowsTheServersDecision() throws Exception {
        startMonitoring();
        manager.setEnableAutomaticUserNotificationSending(false);
        // g2's rule is on_exit; its notify_server request gets the "notify" decision, whose text
        // and open_pbk replace the rule's action.
        service.onStartCommand(SdkTestSupport.transition(2, "g2"), 0, 1);
        SdkTestSupport.waitFor(() -> delegate.fired.size() == 1);
        assertTrue(server.requests().contains("GET /notify?namespace=t&id=g2&udid=" + ElderexSDK.getUdid(app()) + "&lat=48.8606&lng=2.3376&api_version=2"));
        assertEquals("Server says hi", delegate.fired.get(0).notification().shortText());
        assertEquals(server.baseUrl() + "/pass?area=g2", delegate.fired.get(0).notification().getPassbookUrl());

        final String notify = String.format(NOTIFY, server.baseUrl()) + ",\"notify_user\":\"Rule text\"";
        // The server's decision for en is "enable", so the rule's own text is shown.
        fire(geofence("en", "", rule("enr", "on_entry", "", notify)));
        assertEquals("Rule text", delegate.fired.get(1).notification().shortText());
        // The decision for ig is "ignore": nothing fires and the count stays 2.
        fire(geofence("ig", "", rule("igr", "on_entry", "", notify)));
        assertEquals(2, delegate.fired.size());

        // a failed request shows nothing and is broadcast
        fire(geofence("unknown", "", rule("ur", "on_entry", "", notify)));
        assertEquals(2, delegate.fired.size());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.elderex.sdk.error".equals(i.getAction())));

        // automatic server notification off: the delegate decides
        manager.setEnableAutomaticServerNotificationSending(false);
        // With automatic server notification off, the URL goes to delegate.notifyServer; its false
        // answer suppresses the firing.
        delegate.serverAnswer = false;
        fire(geofence("d1", "", rule("d1r", "on_entry", "", notify)));
        assertEquals(2, delegate.fired.size());
        assertTrue(delegate.serverUrls.get(0).toString().startsWith(server.baseUrl() + "/notify?namespace=t&id=d1&udid="));
        delegate.serverAnswer = true;
        fire(geofence("d2", "", rule("d2r", "on_entry", "", notify)));
        assertEquals("Rule text", delegate.fired.get(2).notification().shortText());
    }

    @Test
    public void userIsNotifiedInTheForegroundTheBackgroundOrThroughTheDelegate() throws Exception {
        final ElderexGeofence page = geofence("p", "", rule("pr", "on_entry", "", "\"notify_user\":\"Look\",\"open_url\":\"http://127.0.0.1/page\""));
        // setUp left the app in the foreground, so WebActivity starts with the page as its
        // "webpage" extra.
        fire(page);
        final Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", shown.getStringExtra("webpage"));

        setForeground(false);
        fire(page);
        final NotificationManager notifications = app().getSystemService(NotificationManager.class);
        final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // In the background the notification's tap intent targets ElderexService with
        // ACTION_DISPLAY_WEB_PAGE, which then opens WebActivity.
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ElderexService.ACTION_DISPLAY_WEB_PAGE, tap.getAction());
        service.onStartCommand(tap, 0, 1);
        assertEquals("http://127.0.0.1/page", shadowOf(app()).getNextStartedActivity().getStringExtra("webpage"));

        manager.setEnableAutomaticUserNotificationSending(false);
        fire(page);
        assertEquals("Look", delegate.toNotify.get(0).notification().shortText());
        // Still one notification: the third firing went to the delegate only.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void webActivityShowsThePageOfItsExtra() {
        final Intent intent = new Intent(app(), WebActivity.class).putExtra("webpage", "http://127.0.0.1/page");
        final WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity's WebView is expected as the first child of the content view.
        final WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/page", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void walletPassGetsATicketOnlyWhenTheWalletIsInstalled() throws Exception {
        final Intent open = new Intent(app(), ElderexService.class).setAction(ElderexService.ACTION_OPEN_SAMSUNG_WALLET)
                .putExtra(ElderexService.EXTRA_URL_KEY, server.baseUrl() + "/pass?area=g2");
        service.onStartCommand(open, 0, 1);
        // Gives a wallet request time to happen before checking that none did.
        Thread.sleep(300);
        SdkTestSupport.idle();
        // Without the wallet package no pass is requested.
        assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("GET /pass")));

        SdkTestSupport.installPackage("com.sec.android.wallet");
        service.onStartCommand(open, 0, 1);
        // With the wallet installed, the pass fetch ends in a CHECK_TICKET broadcast carrying the
        // ticket id.
        SdkTestSupport.waitFor(() -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.sec.android.wallet.action.CHECK_TICKET".equals(i.getAction())));
        final Intent check = shadowOf(app()).getBroadcastIntents().stream().filter(i -> "com.sec.android.wallet.action.CHECK_TICKET".equals(i.getAction())).findFirst().get();
        assertEquals("ticket-1", check.getStringExtra("TICKET_ID"));
    }

    @Test
    public void rulesHonourTheirWindowCountsLatchAndTheDailyCap() throws Exception {
        manager.setEnableAutomaticUserNotificationSending(false);
        final String say = "\"notify_user\":\"hi\"";
        assertEquals(Arrays.asList(false), firings(geofence("future", "\"start\":\"2098-01-01T00:00:00.000\"", rule("a", "on_entry", "", say)), 1));
        assertEquals(Arrays.asList(false), firings(geofence("past", "\"end\":\"2021-01-01T00:00:00.000\"", rule("b", "on_entry", "", say)), 1));
        // min_events 2: the first entry only counts, the second fires.
        assertEquals(Arrays.asList(false, true), firings(geofence("min", "", rule("c", "on_entry", "\"min_events\":\"2\"", say)), 2));
        assertEquals(Arrays.asList(true, false), firings(geofence("max", "", rule("d", "on_entry", "\"max_events\":\"1\"", say)), 2));
        // max_group_events caps only areas with a group_id; nogrp fires twice.
        assertEquals(Arrays.asList(true, false), firings(geofence("grp", "\"group_id\":\"g\"", rule("e", "on_entry", "\"max_group_events\":\"1\"", say)), 2));
        assertEquals(Arrays.asList(true, true), firings(geofence("nogrp", "", rule("f", "on_entry", "\"max_group_events\":\"1\"", say)), 2));

        // a latched rule waits its latch time, and a new firing replaces the one waiting
        final ElderexGeofence latched = geofence("latch", "", rule("g", "on_entry", "\"latch_time\":\"1\"", say));
        final int before = delegate.fired.size();
        fire(latched);
        fire(latched);
        // Neither firing has reached the delegate yet.
        assertEquals(before, delegate.fired.size());
        SdkTestSupport.waitFor(() -> delegate.fired.size() > before);
        Thread.sleep(200);
        // The 200 ms pause shows that no second delivery follows.
        assertEquals(before + 1, delegate.fired.size());

        // The cap is set to today's count plus one, so one more notification fits: [true, false].
        sdk.setMaximumDailyNumberOfNotificationsAllowed(sdk.globalDailyNumberOfNotifications() + 1);
        assertEquals(Arrays.asList(true, false), firings(geofence("cap", "", rule("h", "on_entry", "", say)), 2));
    }
}
