package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Holds the device's id: a random UUID made on the first initialize and kept in the app's
 * preferences, so it stays the same across restarts.
 */
public final class SdkInitializer {
    private static String udid;

    public static synchronized boolean isInitialized() {
        return udid != null;
    }

    /**
     * Safe to call again: once initialized, later calls change nothing.
     */
    public static synchronized void initialize(Context context) {
        if (udid != null)
            return;
        final SharedPreferences preferences = context.getSharedPreferences("com.elderex.sdk.udid", Context.MODE_PRIVATE);
        udid = preferences.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString("udid", udid).commit();
        }
    }

    public static synchronized String getUdid() {
        return udid;
    }

    private SdkInitializer() {}
}
