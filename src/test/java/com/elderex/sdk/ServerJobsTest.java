/*
 * Runs the SDK's server-facing jobs under Robolectric against a local StubServer loaded from
 * stubs/server/sample-data.json. The jobs checked are user registration, namespace handling,
 * fetching beacon areas, surviving bad replies, and posting log items. Each test gets a reset SDK
 * and a freshly started server in setUp, and tearDown stops the SDK's threads and then the server,
 * so no test sees another test's requests, users or logs. A test sets the network state with
 * SdkTestSupport.setNetwork before the work it affects. It then waits on a condition with
 * SdkTestSupport.waitFor and checks what the server recorded.
 */
package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.android.volley.NetworkDispatcher;
import com.elderex.sdk.dao.DbHelper;

import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogBackupPersistor;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.service.ElderexService;
import com.elderex.stubserver.StubServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ActionType;
import unnamed.RuleKind;
import unnamed.UserRegistrar;

/** The jobs that talk to the server, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * A beacon reply with empty query_params and one area holding one on_entry rule. One test
     * hands it straight to BeaconResponseHandler. Another serves it from a raw HttpServer, and
     * there it must give exactly one region.
     */
    private static final String BEACON_REPLY = "{\"query_params\":{},\"u_beacons\":[" + SdkTestSupport.area("b",
            "\"proximity_uid\":\"e2c56db5dffb48d2b060d0f5a71096e0\"", SdkTestSupport.rule("r", "on_entry", "", "\"notify_user\":\"hi\"")) + "]}";

    /**
     * Built anew in each setUp, so its recorded requests, users and logs start empty for every
     * test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        // Port 0 binds any free port, which is why tests pass server.baseUrl(), read after
        // binding, to the SDK rather than a fixed address.
        server = new StubServer(0, Paths.get("stubs/server/sample-data.json"));
        server.start();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopThreads();
        server.stop();
    }

    /**
     * Counts only exact matches of the recorded "METHOD path?query" string, so the register POST
     * must carry no query string to be counted.
     */
    private long registrations() {
        return server.requests().stream().filter(r -> r.equals("POST /u_app_users/find_or_create_by_udid")).count();
    }

    @Test
    public void startUpBindsTheServiceAndRegistersTheUserOnce() throws Exception {
        // The network is up before start-up so that registration can reach the server without
        // waiting for a connectivity change.
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        final ElderexService service = SdkTestSupport.startSdk(server.baseUrl());
        final ElderexSDK sdk = ElderexSDK.getSharedInstance(SdkTestSupport.app());
        assertNotNull(sdk.getGeofenceManager());
        assertNotNull(sdk.getBeaconManager());
        assertEquals(service, sdk.getService());
        // Registration finishes in the background, so the test waits for it before checking that
        // the device's udid became a key of the server's users.
        SdkTestSupport.waitFor(() -> UserRegistrar.getInstance().isRegistered(SdkTestSupport.app()));
        final String udid = ElderexSDK.getUdid(SdkTestSupport.app());
        assertTrue(server.users().containsKey(udid));

        // a later start of the app: the registration is remembered, the udid kept
        final long before = registrations();
        // The second start reuses the same server, so its request log still holds the first
        // registration. The count taken just before is the baseline.
        SdkTestSupport.stopThreads();
        SdkTestSupport.resetSdk();
        SdkTestSupport.startSdk(server.baseUrl());
        // Nothing is expected to happen here, so no condition can be waited on. A fixed 300 ms
        // sleep plus idle() gives a second registration time to appear before the count is
        // compared.
        Thread.sleep(300);
        SdkTestSupport.idle();
        assertEquals(before, registrations());
        assertEquals(udid, ElderexSDK.getUdid(SdkTestSupport.app()));
    }

    @Test
    public void namespaceIsStoredHandedToTheManagersAndRegistered() throws Exception {
        // The network is down while the beacon reply is applied, so the manager holds one region
        // before the namespace changes.
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        SdkTestSupport.startSdk(server.baseUrl());
        final ElderexSDK sdk = ElderexSDK.getSharedInstance(SdkTestSupport.app());
        new ElderexBeaconManager.BeaconResponseHandler(SdkTestSupport.app()).onResponse(new org.json.JSONObject(BEACON_REPLY));

        // The network comes up before setNamespace, so that the registration the namespace change
        // triggers can reach the server.
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        sdk.setNamespace("demo");

        assertEquals("demo", sdk.namespace());
        assertEquals("demo", sdk.getGeofenceManager().getNamespace());
        assertEquals("demo", sdk.getBeaconManager().getNamespace());
        // After the namespace change the region from BEACON_REPLY is gone and a forced fetch is
        // pending.
        assertTrue(sdk.getBeaconManager().beaconRegions().isEmpty());
        assertTrue(sdk.getBeaconManager().fetcher.forceFetch);
        SdkTestSupport.waitFor(() -> !server.users().isEmpty());
        // The server stores the form field u_app_user[u_application_uid], so this shows the
        // namespace is sent under that name when registering.
        assertEquals("demo", server.users().values().iterator().next().get("u_application_uid"));
    }

    @Test
    public void startedManagerFetchesItsAreasAndStoresThem() {
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        final ElderexService service = SdkTestSupport.startSdk(server.baseUrl());
        final ElderexSDK sdk = ElderexSDK.getSharedInstance(SdkTestSupport.app());
        sdk.getBeaconManager().start(SdkTestSupport.app());
        // The manager only fetches once its started intents have been delivered to the service.
        // Setting the namespace afterwards triggers the fetch being checked.
        SdkTestSupport.deliverStartedIntents(service);
        sdk.setNamespace("demo");

        SdkTestSupport.waitFor(() -> sdk.getBeaconManager().beaconRegions().size() == 1);
        // The exact query the fetcher must send. The server serves an area that has a position
        // only if it lies within the radius, in km, of lat/lgn, so b1 must lie within 10 km of
        // this point.
        assertTrue(server.requests().contains(
                "GET /u_beacons.json?&api_version=2&namespace=demo&lat=48.888117&lgn=2.341806&radius=10.0"));
        assertEquals("b1", sdk.getBeaconManager().beaconRegions().get(0).id());
        assertTrue(ElderexBeaconManager.hasNewAreasInDB(sdk.getBeaconManager()));
    }

    @Test
    public void serverErrorsAndMalformedRepliesStoreNothingAndTheLoopGoesOn() throws Exception {
        // A mutable holder of status code and body: the handler lambda can only capture an
        // effectively final variable, and the loop below swaps the reply between fetches through
        // it.
        final String[] reply = { "500", "" };
        final HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            final byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            // With HttpExchange, a length of -1 means no body, while 0 would mean a chunked body
            // of unknown length. The empty 500 reply is therefore sent without a body.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
            final ElderexService service = SdkTestSupport.startSdk("http://127.0.0.1:" + broken.getAddress().getPort());
            final ElderexBeaconManager manager = ElderexSDK.getSharedInstance(SdkTestSupport.app()).getBeaconManager();
            manager.start(SdkTestSupport.app());
            SdkTestSupport.deliverStartedIntents(service);

            // Two bad replies in turn: a 500 with no body, then a 200 whose u_beacons is the
            // number 5 instead of an array. After each forced fetch the test waits until
            // forceFetch is cleared and the fetcher is waiting again, which shows the loop went
            // on. The regions must still be empty.
            for (String[] next : new String[][] { { "500", "" }, { "200", "{\"query_params\":{},\"u_beacons\":5}" } }) {
                reply[0] = next[0];
                reply[1] = next[1];
                manager.fetcher.forceFetchNow();
                SdkTestSupport.waitFor(() -> !manager.fetcher.forceFetch && manager.fetcher.waiting);
                assertTrue(manager.beaconRegions().isEmpty());
            }
            // A valid reply after the failures must still yield one region, proving the fetch loop
            // survived both errors.
            reply[1] = BEACON_REPLY;
            manager.fetcher.forceFetchNow();
            SdkTestSupport.waitFor(() -> manager.beaconRegions().size() == 1);
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound for later
            // tests.
            broken.stop(0);
        }
    }

    @Test
    public void logItemsArePostedOnlineAndKeptWhileOffline() throws Exception {
        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        SdkTestSupport.startSdk(server.baseUrl());
        ElderexSDK.getSharedInstance(SdkTestSupport.app()).setNamespace("demo");
        // The server path for namespace demo. Backed-up log items are looked up by this URL.
        final String logUrl = server.baseUrl() + "/u_applications/demo/log";

        CollectLogData.enqueue(new LogItem(RuleKind.action, ActionType.notify_server, "udid-1"));
        LogPostRequest.getInstance().upload(SdkTestSupport.app());
        // Offline, the queued item is not posted: it lands as one backup row for logUrl, and the
        // server has no logs.
        SdkTestSupport.waitFor(() -> new LogBackupPersistor(SdkTestSupport.app()).getItems(logUrl).size() == 1);
        assertTrue(server.logs("demo").isEmpty());
        // with nothing queued, an offline upload stores no row
        LogPostRequest.getInstance().upload(SdkTestSupport.app());
        // Waits until every task submitted to AsyncTask's pool has completed, so the empty upload
        // has surely run before the rows are counted. The count must still be the one row from
        // before.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        SdkTestSupport.waitFor(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
        assertEquals(1, OpenHelperManager.getHelper(SdkTestSupport.app(), DbHelper.class).getLogBackupDao().countOf());

        SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        CollectLogData.enqueue(new LogItem(RuleKind.action, ActionType.open_url, "udid-1"));
        LogPostRequest.getInstance().upload(SdkTestSupport.app());
        // Two posts are expected: the new open_url item and the notify_server item backed up while
        // offline.
        SdkTestSupport.waitFor(() -> server.logs("demo").size() == 2);
        for (Map<String, Object> item : server.logs("demo"))
            assertEquals("udid-1", item.get("udid"));
        // A successful post removes the backup rows for that URL.
        assertTrue(new LogBackupPersistor(SdkTestSupport.app()).getItems(logUrl).isEmpty());

        // a later upload reuses the request queue: it starts no more of Volley's threads
        SdkTestSupport.waitFor(() -> UserRegistrar.getInstance().isRegistered(SdkTestSupport.app()));
        final long dispatchers = volleyDispatchers();
        CollectLogData.enqueue(new LogItem(RuleKind.action, ActionType.open_url, "udid-1"));
        LogPostRequest.getInstance().upload(SdkTestSupport.app());
        SdkTestSupport.waitFor(() -> server.logs("demo").size() == 3);
        assertEquals(dispatchers, volleyDispatchers());
    }

    private static long volleyDispatchers() {
        // Counts live NetworkDispatcher threads across the whole JVM. Volley's dispatcher is a
        // Thread subclass, so a second request queue would raise the count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
