package unnamed;

import com.elderex.sdk.ElderexBeaconManager;

/**
 * Told by BeaconService when it connects to a manager's callback.
 */
public final class ServiceListener {
    private final ElderexBeaconManager manager;

    public ServiceListener(ElderexBeaconManager manager) {
        this.manager = manager;
    }

    public void onServiceConnected() {
        ElderexBeaconManager.markServiceConnected(manager);
    }
}
