package com.elderex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.location.Location;
import android.net.ConnectivityManager;

import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexEvent;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.SdkTestSupport;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.service.ElderexService;
import com.elderex.stubserver.StubServer;

import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A short host app under Robolectric: it does what an app embedding the SDK does, and hands the
 * SDK what Android and Play services would. It is run by JUnit only because Robolectric is hosted
 * there; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's delegate: prints what the SDK tells it. */
    static final class PrintingDelegate implements ElderexAreaDelegate {
        final ArrayList<String> told = new ArrayList<String>();

        private void print(String line) {
            told.add(line);
            System.out.println("[delegate] " + line);
        }

        public void areaEntered(ElderexArea area) { print("entered " + area.id()); }
        public void areaExited(ElderexArea area) { print("exited " + area.id()); }
        public void ruleFiredForEvent(ElderexEvent event) { print("rule fired in " + event.area().id() + ": " + event.notification().shortText()); }
        public void notifyUserForEvent(ElderexEvent event) { print("notify user: " + event.notification().shortText()); }
        public boolean notifyServer(URL url) { print("notify server " + url); return true; }
        public void positionChanged(Location position) { print("position " + position.getLatitude() + ", " + position.getLongitude()); }
    }

    @Test
    public void run() throws Exception {
        final StubServer server = new StubServer(0, Paths.get("stubs/server/sample-data.json"));
        server.start();
        try {
            final Application app = SdkTestSupport.app();
            SdkTestSupport.resetSdk();

            // Android's part: a Wi-Fi network, Play services, Bluetooth on, a position by the Louvre.
            SdkTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
            SdkTestSupport.installPackage("com.google.android.gms");
            shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
            SdkTestSupport.moveTo(48.8606, 2.3376);

            // The app's part: the SDK pointed at the server, a delegate, a namespace, monitoring.
            final ElderexService service = SdkTestSupport.startSdk(server.baseUrl());
            final ElderexSDK sdk = ElderexSDK.getSharedInstance(app);
            final PrintingDelegate delegate = new PrintingDelegate();
            sdk.getGeofenceManager().setAreaDelegate(delegate);
            sdk.getBeaconManager().setAreaDelegate(delegate);
            sdk.getBeaconManager().start(app);
            SdkTestSupport.deliverStartedIntents(service);
            sdk.setNamespace("demo");
            sdk.getGeofenceManager().start(app);
            SdkTestSupport.deliverStartedIntents(service);

            SdkTestSupport.waitFor(() -> sdk.getGeofenceManager().geofences().size() == 2 && sdk.getBeaconManager().beaconRegions().size() == 1);
            for (ElderexArea area : sdk.getGeofenceManager().areas()) System.out.println("[app] stored geofence " + area.id() + " " + area.name());
            for (ElderexArea area : sdk.getBeaconManager().areas()) System.out.println("[app] stored beacon region " + area.id() + " " + area.name());

            // Play services reports entering the Louvre and leaving the Opera.
            service.onStartCommand(SdkTestSupport.transition(1, "g1"), 0, 1);
            service.onStartCommand(SdkTestSupport.transition(2, "g2"), 0, 1);
            SdkTestSupport.waitFor(() -> delegate.told.stream().filter(line -> line.startsWith("rule fired")).count() == 2);

            // The radio sees a beacon of the entrance region.
            final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                callback.onLeScan(null, -60, SdkTestSupport.advertisement("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 5, -59));
            SdkTestSupport.waitFor(() -> delegate.told.contains("entered b1"));

            // The SDK's periodic log upload.
            LogPostRequest.getInstance().upload(app);
            SdkTestSupport.waitFor(() -> server.logs("demo").size() >= 5);

            sdk.getGeofenceManager().stop(app);
            sdk.getBeaconManager().stop(app);
            SdkTestSupport.deliverStartedIntents(service);

            System.out.println("[app] the server received:");
            for (String request : server.requests()) System.out.println("  " + request);
            System.out.println("[app] users: " + server.users().values());
            System.out.println("[app] log items of namespace demo: " + server.logs("demo"));
        } finally {
            SdkTestSupport.stopThreads();
            server.stop();
        }
    }
}
