package com.elderex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.EventGroupCounterPersistor;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.service.ElderexService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ApiClient;
import unnamed.SdkInitializer;
import unnamed.UserRegistrar;
import unnamed.WalletTicketChecker;

/** Starts the SDK as a host app does, with Robolectric as Android. */
public final class SdkTestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the process-wide singletons, which outlive a test in Robolectric's sandbox. */
    public static void resetSdk() {
        for (Class<?> type : new Class<?>[] { LogPostRequest.class, CollectLogData.class, UserRegistrar.class,
                EventCounterPersistor.class, EventGroupCounterPersistor.class, WalletTicketChecker.class })
            ReflectionHelpers.setStaticField(type, "instance", null);
        ReflectionHelpers.setStaticField(ElderexSDK.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SdkInitializer.class, "udid", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "queue", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Asks the fetch loops and the wipe-out thread of the current SDK to end, without waiting. */
    public static void stopThreads() {
        final ElderexSDK sdk = ReflectionHelpers.getStaticField(ElderexSDK.class, "sInstance");
        if (sdk == null) return;
        for (ElderexAreaManager manager : new ElderexAreaManager[] { sdk.getGeofenceManager(), sdk.getBeaconManager() }) {
            if (manager.fetcher != null) {
                manager.fetcher.stopRequested = true;
                manager.fetcher.signal();
            }
        }
        sdk.getBeaconManager().wipeOutStopped = true;
    }

    /**
     * The device's network: Wi-Fi or mobile (metered), connected or not. The shadow's NetworkInfo
     * objects need a type name, which NetworkMonitor reads.
     */
    public static void setNetwork(int type, boolean connected) {
        final ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        for (int each : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            final boolean up = connected && each == type;
            final NetworkInfo info = ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, each, 0, true,
                    up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", each == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(connectivity).setNetworkInfo(each, info);
            if (each == type)
                shadowOf(connectivity).setActiveNetworkInfo(info);
        }
    }

    /**
     * Points the SDK at apiAuthority, then starts it: getSharedInstance binds ElderexService, whose
     * binder Robolectric hands over, and the service is created.
     */
    public static ElderexService startSdk(String apiAuthority) {
        final Application app = app();
        app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE).edit()
                .putString("elderexApiAuthority", apiAuthority).commit();
        final ServiceController<ElderexService> controller = Robolectric.buildService(ElderexService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ElderexService.class), controller.get().onBind(null));
        ElderexSDK.getSharedInstance(app);
        controller.create();
        idle();
        // Robolectric's clock stands still; a fetch loop that finds its next time equal to now
        // would not wait, so the clock moves past the time the SDK stored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return controller.get();
    }

    /** Hands ElderexService the intents that the SDK started it with, as Android does. */
    public static void deliverStartedIntents(ElderexService service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
            service.onStartCommand(intent, 0, 1);
    }

    /** Puts a package on the device, such as Play services or the wallet. */
    public static void installPackage(String packageName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where Volley delivers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An iBeacon advertisement: flags, then Apple's 4c000215 prefix, UUID, major, minor, tx power. */
    public static byte[] advertisement(String uuid, int major, int minor, int txPower) {
        final byte[] record = new byte[30];
        final byte[] head = { 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 };
        System.arraycopy(head, 0, record, 0, head.length);
        final String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++)
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) txPower;
        return record;
    }

    /** A host app's delegate that keeps what the SDK tells it. */
    public static final class RecordingDelegate implements ElderexAreaDelegate {
        public final List<String> transitions = new CopyOnWriteArrayList<String>();
        public final List<ElderexEvent> fired = new CopyOnWriteArrayList<ElderexEvent>();
        public final List<ElderexEvent> toNotify = new CopyOnWriteArrayList<ElderexEvent>();
        public final List<URL> serverUrls = new CopyOnWriteArrayList<URL>();
        public final List<Location> positions = new CopyOnWriteArrayList<Location>();
        public volatile boolean serverAnswer = true;

        public void areaEntered(ElderexArea area) { transitions.add("entered " + area.id()); }
        public void areaExited(ElderexArea area) { transitions.add("exited " + area.id()); }
        public void ruleFiredForEvent(ElderexEvent event) { fired.add(event); }
        public void notifyUserForEvent(ElderexEvent event) { toNotify.add(event); }
        public boolean notifyServer(URL url) { serverUrls.add(url); return serverAnswer; }
        public void positionChanged(Location position) { positions.add(position); }
    }

    /** Runs work on another thread, as Android's callers of rules do, idling the main looper meanwhile. */
    public static void offMainThread(Runnable work) {
        final Thread thread = new Thread(work);
        thread.start();
        waitFor(() -> !thread.isAlive());
    }

    /** A server data file made by a test: the areas of namespace "t", as the server stand-in reads them. */
    public static Path dataFile(String geofences, String beacons) throws IOException {
        final Path file = Files.createTempFile("elderex-data", ".json");
        Files.write(file, ("{\"namespaces\":{\"t\":{\"geofences\":[" + geofences + "],\"beacons\":[" + beacons + "]}}}").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** An area's JSON: active from 2020 to 2099 unless extra says otherwise, with the given rules. */
    public static String area(String id, String extra, String... rules) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"start\":\"2020-01-01T00:00:00.000\",\"end\":\"2099-01-01T00:00:00.000\","
                + "\"timezone\":{\"zone\":\"Europe/Paris\",\"title\":\"Paris\",\"offset\":3600,\"utc_offset\":3600,\"dst\":false},"
                + extra + (extra.isEmpty() ? "" : ",") + "\"rules_actions\":[" + String.join(",", rules) + "]}";
    }

    /** A rule's JSON: its id, trigger, other conditions (JSON members) and action (JSON members). */
    public static String rule(String id, String trigger, String conditions, String action) {
        return "{\"id\":\"" + id + "\",\"rule\":{\"trigger\":\"" + trigger + "\"" + (conditions.isEmpty() ? "" : "," + conditions)
                + "},\"action\":{" + action + "}}";
    }

    /** The intent Play services sends ElderexService for a geofence transition (1 enter, 2 exit). */
    public static Intent transition(int transition, String... geofenceIds) {
        return new Intent(app(), ElderexService.class)
                .setAction(ElderexService.ACTION_GEOFENCE_TRANSITION)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putStringArrayListExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<String>(Arrays.asList(geofenceIds)));
    }

    /** The geofence ids that the manager's location client holds. */
    public static Set<String> registeredIds(ElderexGeofenceManager manager) {
        final Object client = ReflectionHelpers.getField(manager, "locationClient");
        return client == null ? Collections.emptySet() : new HashSet<>(ReflectionHelpers.<Map<String, Object>>getField(client, "geofences").keySet());
    }

    /** A value (such as latitude or expirationDuration) of a geofence that the manager's location client holds. */
    public static <T> T registered(ElderexGeofenceManager manager, String id, String value) {
        final Object client = ReflectionHelpers.getField(manager, "locationClient");
        final Object geofence = ReflectionHelpers.<Map<String, Object>>getField(client, "geofences").get(id);
        return geofence == null ? null : ReflectionHelpers.getField(geofence, value);
    }

    /** Takes the log items queued for upload, as their JSON, one a line. */
    public static String queuedLogItems() {
        final StringBuilder items = new StringBuilder();
        for (LogItem item; (item = CollectLogData.getInstance().next()) != null; )
            items.append(item.toJson()).append('\n');
        return items.toString();
    }

    /** A new position fix from the GPS provider, as Android reports it. */
    public static void moveTo(double latitude, double longitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
    }
}
