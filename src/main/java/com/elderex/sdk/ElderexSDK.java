/*
 * Singleton entry point that keeps the SDK settings in private shared preferences and owns the
 * geofence and beacon managers, the network monitor and a binding to ElderexService.
 * getSharedInstance builds the instance from the application context. The constructor loads the
 * stored settings, points the log uploader at a URL built from the namespace, and tries to
 * register the device user; the bind is requested only afterwards. The service instance arrives
 * later through the connection callback. setNamespace stores the new namespace and passes it to
 * the managers and the log uploader, then tries registration again. Every put helper commits
 * immediately, and the constructor reads the same keys back on the next start.
 */
package com.elderex.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.format.Time;

import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.service.ElderexService;

import unnamed.AppLog;
import unnamed.NetworkMonitor;
import unnamed.SdkInitializer;
import unnamed.UserRegistrar;
import unnamed.WalletTicketChecker;

public class ElderexSDK {

    /**
     * Both managers are created in the constructor and handed this instance, so the getters return
     * them from the first call onward.
     */
    private ElderexGeofenceManager geofenceManager;
    private ElderexBeaconManager beaconManager;
    private SharedPreferences preferences;
    private final static String PREFERENCE_KEY = "com.elderex.sdk.PREFERENCE_ELDEREX";
    /**
     * This default is replaced by the "elderexApiAuthority" preference when one is stored. It may
     * be a bare host, because getBaseUrl adds the scheme.
     */
    private String apiAuthority = "manager.vendor.example";
    /**
     * Loaded from preferences and raised only through incrementGlobalDailyNotifications. No code
     * shown here ever resets it.
     */
    private int globalDailyNotifications = 0;
    private int maximumDailyNotifications = 10;
    /**
     * Stored as an RFC 3339 string under "nextFetchTime". It is restored in the constructor and
     * written in setNextFetchTime.
     */
    private Time nextFetchTime;
    private int fetchPeriodSeconds = 3600;
    private Context context;
    private static final String VERSION = "1.0.0";
    private NetworkMonitor networkMonitor;
    /**
     * elderexService stays null until onServiceConnected runs, and a disconnect does not clear it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.info("TAG", "service connected");
            elderexService = ((ElderexService.LocalBinder) service).getService();
        }
    };

    public static String getVersion() {
        return VERSION;
    }

    public ElderexService elderexService;
    private boolean bound = false;

    /**
     * Also assigned inside the constructor, so it is non-null before the bind below is requested.
     */
    private static ElderexSDK sInstance;


    /**
     * The singleton keeps the application context, so it does not hold an Activity. The bind uses
     * that context too, and release unbinds through it, whatever context it is given.
     */
    public static ElderexSDK getSharedInstance(Context context) {
        // Only the first call creates and binds. Later calls return the existing instance and
        // ignore their context.
        if (sInstance == null) {
            sInstance = new ElderexSDK(context.getApplicationContext());
            Intent intent = new Intent(context, ElderexService.class);
            sInstance.context.bindService(intent, sInstance.serviceConnection, Context.BIND_AUTO_CREATE);
            // Set as soon as the bind is requested, before any connection callback, so release
            // unbinds even if the service never connected.
            sInstance.bound = true;
        }
        return sInstance;
    }

    /**
     * Starts the service directly with the after-boot action. It neither creates nor binds the
     * singleton.
     */
    public static void startFromBoot(Context context) {
        Intent intent = new Intent(context, ElderexService.class);
        intent.setAction(ElderexService.ACTION_AFTER_BOOT);
        context.startService(intent);
        AppLog.info("elderex.ElderexSDK", "ElderexService start action");
    }

    public void release(Context context) {
        // The flag makes a second release a no-op. sInstance stays set, so a later
        // getSharedInstance does not bind again.
        if (bound) {
            this.context.unbindService(serviceConnection);
            bound = false;
        }
    }

    public String namespace() {
        return getString("namespace", "");
    }

    /**
     * The value is persisted first, then pushed to each manager and to the log uploader, and
     * registration is attempted last.
     */
    public void setNamespace(String namespace) {
        putString("namespace", namespace);
        ElderexAreaManager beaconManager = getBeaconManager();
        if (beaconManager != null) {
            beaconManager.setNamespace(namespace);
        }
        ElderexAreaManager geofenceManager = getGeofenceManager();
        if (geofenceManager != null) {
            geofenceManager.setNamespace(namespace);
        }
        ElderexAreaManager ultrasoundManager = getUltrasoundManager();
        if (ultrasoundManager != null) {
            ultrasoundManager.setNamespace(namespace);
        }
        LogPostRequest.getInstance().setNamespace(namespace);
        // The log URL holds the namespace, so it follows it.
        LogPostRequest.getInstance().setLogUrl(getBaseUrl() + "/u_applications/" + namespace + "/log");
        // A registration failure is only logged. The new namespace is already stored and applied
        // by this point.
        try {
            String udid = ElderexSDK.getUdid(context);
            this.registerUser(namespace, udid);
        }
        catch (Exception e) {
            AppLog.error("elderex.ElderexSDK", "While registering the user, Caught the exception %s", e);
            e.printStackTrace();
        }
    }

    public ElderexGeofenceManager getGeofenceManager() {
        return geofenceManager;
    }

    public ElderexBeaconManager getBeaconManager() {
        return beaconManager;
    }

    public ElderexUltrasoundManager getUltrasoundManager() {
        return null;
    }

    /**
     * Kept both in memory and in preferences, because the constructor reads this same key back on
     * the next start.
     */
    public void setMaximumDailyNumberOfNotificationsAllowed(int maximumDailyNumberOfNotificationsAllowed) {
        maximumDailyNotifications = maximumDailyNumberOfNotificationsAllowed;
        putInt("maximumDailyNumberOfNotificationsAllowed", maximumDailyNumberOfNotificationsAllowed);
    }

    public int maximumDailyNumberOfNotificationsAllowed() {
        return maximumDailyNotifications;
    }

    public int globalDailyNumberOfNotifications() {
        return globalDailyNotifications;
    }

    public final String getApiAuthority() {
        return apiAuthority;
    }

    public final void displayWebPage(String url) {
        AppLog.info("elderex.ElderexSDK", "(displayWebPage (url %s))", url);
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("webpage",url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public final void openSamsungWallet(String url) {
        AppLog.info("elderex.ElderexSDK", "(openSamsungWallet (url %s))", url);
        WalletTicketChecker walletChecker = WalletTicketChecker.getInstance(context);
        if (WalletTicketChecker.isWalletInstalled(context)) {
            walletChecker.requestTicket(context, url);
        }
        else {
            AppLog.warn("elderex.ElderexSDK", "openSamsungWallet is not available.");
        }
    }

    private ElderexSDK(Context context) {
        AppLog.enableVerboseLogging();
        this.context = context;
        // Preferences must be opened before any getString or getInt call below, since each of
        // those reads from this field.
        preferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        geofenceManager = new ElderexGeofenceManager(context, this);
        beaconManager = new ElderexBeaconManager(context, this);
        apiAuthority = getString("elderexApiAuthority", apiAuthority);
        globalDailyNotifications = getInt("globalDailyNumberOfNotifications", globalDailyNotifications);
        maximumDailyNotifications = getInt("maximumDailyNumberOfNotificationsAllowed", maximumDailyNotifications);
        nextFetchTime = new Time();
        nextFetchTime.setToNow();
        // The fallback is the current time formatted as RFC 3339, so on a first run nextFetchTime
        // equals now.
        nextFetchTime.parse3339(getString("nextFetchTime", nextFetchTime.format3339(false)));
        fetchPeriodSeconds = getInt("fetchPeriodSeconds", fetchPeriodSeconds);
        // From here on requireSharedInstance succeeds, even while the log setup and the user
        // registration below are still running.
        sInstance = this;

        final String namespace = namespace();
        final String baseUrl = getBaseUrl();
        final String logUrlPath = "/u_applications/" + namespace + "/log";
        final String logUrl = baseUrl + logUrlPath;
        LogPostRequest.getInstance().setNamespace(namespace);
        LogPostRequest.getInstance().setLogUrl(logUrl);
        LogPostRequest.getInstance().setConnectivity(getNetworkMonitor());
        LogPostRequest.getInstance().schedulePeriodicUpload(context);

        // Failures here, including a failed UDID lookup, print a stack trace and do not stop
        // construction.
        try {
            String udid = ElderexSDK.getUdid(context);
            this.registerUser(namespace, udid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getFindOrCreateUserUrl() {
        return getBaseUrl() + "/u_app_users/find_or_create_by_udid";
    }

    // Prefixes the API authority with https:// unless it already has a scheme.
    private String getBaseUrl() {
        final String prefix = "http://";
        final String secPrefix = "https://";

        return (!apiAuthority.regionMatches(0, prefix, 0, prefix.length()) &&
                !apiAuthority.regionMatches(0, secPrefix, 0, secPrefix.length()))
                ? (secPrefix + apiAuthority)
                    : apiAuthority;
    }

    /**
     * Fails with a plain checked Exception if no instance has been built yet through
     * getSharedInstance.
     */
    public static ElderexSDK requireSharedInstance() throws Exception {
        ElderexSDK elderexSDK = sInstance;
        if (elderexSDK == null) {
            throw new Exception("ElderexSDK should be initialized with a context first.");
        }
        else {
            return elderexSDK;
        }
    }

    public final void incrementGlobalDailyNotifications() {
        // The lock keeps the increment and the persisted value in step when several threads notify
        // at once.
        synchronized (this) {
            ++globalDailyNotifications;
            putInt("globalDailyNumberOfNotifications", globalDailyNotifications);
        }
    }

    public final String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public final boolean getBoolean(String key, boolean defaultValue ) {
        return preferences.getBoolean(key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public final int getIntOrZero(String key) {
        return getInt(key, 0);
    }

    /**
     * commit writes synchronously on the calling thread. Each put helper opens and commits its own
     * editor.
     */
    public final void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    public final void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public final void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public final Time getNextFetchTime() {
        return nextFetchTime;
    }

    public final void setNextFetchTime(Time nextFetchTime) {
        // The caller's Time object is kept by reference, so later changes to it alter the
        // in-memory value but not the stored string.
        this.nextFetchTime = nextFetchTime;
        putString("nextFetchTime", nextFetchTime.format3339(false));
    }

    public final int getFetchPeriodSeconds() {
        return fetchPeriodSeconds;
    }

    public final NetworkMonitor getNetworkMonitor() {
        // Created lazily and then reused. The constructor's call at setConnectivity is normally
        // the first one.
        if (networkMonitor == null) {
            networkMonitor = new NetworkMonitor(context);
        }
        return networkMonitor;
    }

    public static String getUdid(Context context) throws Exception {
        // The initializer is set up on first use. Its exceptions reach the caller, and both
        // callers in this class catch them.
        if (!SdkInitializer.isInitialized()) {
            SdkInitializer.initialize(context);
        }
        return SdkInitializer.getUdid();
    }

    public final ElderexService getService() {
        return elderexService;
    }

    private void registerUser(String namespace, String udid) {
        AppLog.info("elderex.ElderexSDK", "(registerUser (namespace %s) (UDID %s))", namespace, udid);
        UserRegistrar registrar = UserRegistrar.getInstance();
        String url = getFindOrCreateUserUrl();

        // Registration is skipped when already registered or when the network is down. Nothing
        // here retries it; it is tried again only on setNamespace or on a new instance.
        if (!registrar.isRegistered(context)) {
            if (getNetworkMonitor().isNetworkAvailable()) {
                registrar.register(context, url, udid, namespace);
            }
        }
    }
}
