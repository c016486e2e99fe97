/*
 * The LE scan callback parses each advertisement, keeps only beacons lying inside some registered
 * region and buffers them; a daemon timer drains that buffer once a second and gives each
 * registered callback's manager its own copy. bind is the only way to build one, and it starts
 * both scan and timer when the adapter is on. The sightings buffer is shared by the scan and timer
 * threads under its own lock, while callbacks and regions are copy-on-write so registration can
 * happen during either loop. Unregistering the last callback stops the scan and the timer.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.RemoteException;

import com.elderex.sdk.ElderexBeaconManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ranges iBeacons over Bluetooth LE. Each advertisement of a beacon inside a registered region is
 * collected, and about once a second the collected beacons are handed, on a timer thread, to the
 * manager of every registered callback.
 */
public final class BeaconService {
    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Copy-on-write so deliverSightings can iterate on the timer thread while callbacks come and
     * go.
     */
    private final List<BeaconErrorReporter> callbacks = new CopyOnWriteArrayList<BeaconErrorReporter>();
    private final List<RegisteredRegion> regions = new CopyOnWriteArrayList<RegisteredRegion>();
    /**
     * Written by the scan callback and drained by the timer thread; touched only while holding its
     * own monitor.
     */
    private final ArrayList<IBeacon> sightings = new ArrayList<IBeacon>();
    /**
     * Set only when startLeScan succeeded, so it is non-null whenever scanning is true.
     */
    private Timer timer;
    private boolean scanning;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            final IBeacon beacon = IBeacon.parse(scanRecord, rssi);
            if (beacon == null)
                return;
            // The first matching region is enough: a beacon lying in several regions is buffered
            // once.
            for (RegisteredRegion region : regions) {
                if (region.contains(beacon)) {
                    synchronized (sightings) {
                        sightings.add(beacon);
                    }
                    return;
                }
            }
        }
    };

    private BeaconService(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * Starts scanning when the device has a Bluetooth adapter and it is on; otherwise the service
     * stays disconnected.
     */
    public static BeaconService bind(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BeaconService service = new BeaconService(context, bluetoothManager == null ? null : bluetoothManager.getAdapter());
        if (service.adapter != null && service.adapter.isEnabled()) {
            // If the adapter refuses the scan, scanning stays false and no timer is made.
            service.scanning = service.adapter.startLeScan(service.scanCallback);
            if (service.scanning) {
                service.timer = new Timer("Elderex Beacon Ranging", true);
                service.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        service.deliverSightings();
                    }
                }, 1000, 1000);
            }
        }
        return service;
    }

    public boolean isConnected() {
        return scanning;
    }

    public void registerCallback(BeaconErrorReporter callback) {
        callbacks.add(callback);
        // Connection is reported at once, whether or not scanning started.
        ElderexBeaconManager.getServiceListener(callback.manager).onServiceConnected();
    }

    public void unregisterCallback(BeaconErrorReporter callback) {
        callbacks.remove(callback);
        // Nothing restarts the scan afterwards; isConnected then reports false.
        if (callbacks.isEmpty() && scanning) {
            scanning = false;
            timer.cancel();
            adapter.stopLeScan(scanCallback);
        }
    }

    public void registerRegion(RegisteredRegion region) throws RemoteException {
        regions.add(region);
    }

    public void unregisterRegion(RegisteredRegion region) throws RemoteException {
        regions.remove(region);
    }

    private void deliverSightings() {
        final ArrayList<IBeacon> batch;
        synchronized (sightings) {
            if (sightings.isEmpty())
                return;
            // Copied and cleared under the lock, so beacons heard during delivery go to the next
            // batch.
            batch = new ArrayList<IBeacon>(sightings);
            sightings.clear();
        }
        for (BeaconErrorReporter callback : callbacks) {
            try {
                // Each manager gets its own list; a failure is broadcast and the loop goes on to
                // the next callback.
                callback.manager.processBeaconRanges(new ArrayList<IBeacon>(batch));
            } catch (Exception e) {
                BeaconErrorReporter.broadcastError(e, context);
            }
        }
    }
}
