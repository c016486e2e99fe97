/*
 * Sends an exception to broadcast receivers under a fixed action, as a serializable extra named
 * error. An instance only holds its manager reference.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.elderex.sdk.ElderexBeaconManager;

public final class BeaconErrorReporter {
	public final ElderexBeaconManager manager;

	public BeaconErrorReporter(ElderexBeaconManager manager) {
		this.manager = manager;
	}

	public static void broadcastError(Exception exception, Context context) {
		Intent intent = new Intent();
		intent.setAction("com.elderex.sdk.error");
		intent.putExtra("error", exception);
		context.sendBroadcast(intent);
	}
}
