/*
 * Base class for area managers, where each subclass supplies its URL path, settings prefix, fetch
 * configuration and the service actions for start and stop. The constructor loads the prefixed
 * settings from the SDK and takes a reference on the shared database helper; setNamespace and the
 * flag setters write back through the same prefixed keys. start and stop send the subclass actions
 * to ElderexService and track the monitoring flag, while startFetching builds one FetchManager on
 * demand and runs a FetchLoop thread on it. Subclasses report positions, entries, exits and fired
 * rules through the notify methods, which forward to the optional delegate and log any exception
 * it throws instead of passing it on.
 */
package com.elderex.sdk;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.service.ElderexService;

import java.net.URL;
import java.util.HashSet;
import java.util.List;

import unnamed.AppLog;
import unnamed.FetchLoop;
import unnamed.NetworkMonitor;
import unnamed.ServerSync;

/**
 *
 * Base class for area managers
 *
 */
public abstract class ElderexAreaManager {
    /**
     * Used for every log line here; logTag() from the subclass appears only in the start and stop
     * info messages.
     */
    private static final String TAG = "ElderexAreaManager";

    // The SDK
    public ElderexSDK sdk;
    public Context context;

    /**
     * Kept as "" rather than null so the equals call in setNamespace never meets a null value.
     */
    private String namespace = "";
    /**
     * Copied from namespace by start and left as is by stop, so it still names the last started
     * namespace afterwards.
     */
    private String startedNamespace = "";
    private boolean sendUserNotifications = true;
    private boolean sendServerNotifications = true;
    private boolean traceMessageLogging = false;
    private ElderexAreaDelegate delegate;
    /**
     * Set by start and cleared by stop. It records what was asked of the service, not whether the
     * service is running.
     */
    protected boolean monitoring = false;
    /**
     * Replaced by setCurrentLocation, which also tells the delegate.
     */
    private Location currentLocation;

    /**
     * Created on demand by getFetcher, so code that must not create it, such as finalize, checks
     * for null first.
     */
    protected NetworkMonitor.FetchManager fetcher;
    protected DbHelper dbHelper;
    /**
     * Holds area ids, not area objects. Adding the same id twice and removing it once leaves the
     * area inactive.
     */
    private HashSet<String> activeAreaIds = new HashSet<String>();

    public abstract String urlPath();
    protected abstract String settingsPrefix();
    protected abstract String logTag();
    protected abstract ServerSync fetchConfig();
    protected abstract String startAction();
    protected abstract String stopAction();

    /** Load persistent settings. */
    public ElderexAreaManager(Context context, ElderexSDK sdk) {
        this.context = context;
        this.sdk = sdk;
        // settingsPrefix() is called while the base constructor runs, before subclass field
        // initialisers, so it must not depend on subclass fields. Each key is prefix plus name, so
        // managers with different prefixes keep separate settings.
        this.namespace = sdk.getString(settingsPrefix()+"namespace", "");
        // The current field value is the default, so a first run starts with user and server
        // notifications on and trace logging off.
        this.sendUserNotifications = loadBoolean("automaticUserNotificationSendingIsEnabled", sendUserNotifications);
        this.sendServerNotifications = loadBoolean("automaticServerNotificationSendingIsEnabled", sendServerNotifications);
        this.traceMessageLogging = loadBoolean("traceMessageLoggingIsEnabled", traceMessageLogging);

        // OrmLite counts helper references; this one is held for the object's lifetime and
        // released in finalize.
        dbHelper = OpenHelperManager.getHelper(this.context,DbHelper.class);

        // Gives currentPosition a non-null fix, with fixed coordinates, until setCurrentLocation
        // replaces it.
        currentLocation = new Location("fused");

        currentLocation.setLatitude(48.888117);
        currentLocation.setLongitude(2.341806);
    }

    /** The client-specified namespace, kept in persistent storage.
     *  Changing namespaces deletes all stored rows and fetches again.
     */
    public final void setNamespace(String namespace) {
        AppLog.debug(TAG, String.format("(setNamespace \"%s\")", namespace));
        // A null namespace is stored as "", so the comparison and the saved setting never hold
        // null.
        if (namespace == null) {
            namespace = "";
        }
        boolean changed = !this.namespace.equals(namespace);
        this.namespace = namespace;

        // Saved before the early return, so it is written even when the value did not change.
        sdk.putString(settingsPrefix() + "namespace", this.namespace);
        if (!changed) {
            return;
        }

        // This local shadows the field and takes a second counted reference. The finally block
        // releases it, so the count is balanced even if deleting, saving or fetching throws.
        DbHelper dbHelper = OpenHelperManager.getHelper(context, DbHelper.class);
        try {
            // Old rows are deleted, then the new namespace is recorded, then a fetch is forced, so
            // the refetched data is stored under the new namespace.
            dbHelper.deleteAllRows();
            dbHelper.saveNamespace(settingsPrefix() , this.namespace);

            getFetcher().forceFetchNow();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Flag indicating whether the SDK should automatically send notifications to the user when a geofence trigger
     * stipulates that the user needs to receive a notification. */
    public void setEnableAutomaticUserNotificationSending(boolean sendUserNotifications) {
        this.sendUserNotifications = sendUserNotifications;
        storeBoolean("automaticUserNotificationSendingIsEnabled", sendUserNotifications);
    }

    public boolean automaticUserNotificationSendingIsEnabled() {
        return sendUserNotifications;
    }

    /** Flag indicating whether the SDK should automatically send HTTP query to the server when a trigger
     * stipulates that a notification needs to be sent to the server */
    public void setEnableAutomaticServerNotificationSending(boolean sendServerNotifications) {
        this.sendServerNotifications = sendServerNotifications;
        storeBoolean("automaticServerNotificationSendingIsEnabled", sendServerNotifications);
    }

    public boolean automaticServerNotificationSendingIsEnabled() {
        return sendServerNotifications;
    }

    /** Flag indicating whether trace messages should be logged
     * ("trace" is a log level below "debug" intended for fine-grained information about the program state that can be unfit for the log size) */
    public void setEnableTraceMessageLogging(boolean traceMessageLogging) {
        this.traceMessageLogging = traceMessageLogging;
        storeBoolean("traceMessageLoggingIsEnabled", traceMessageLogging);
    }

    public boolean traceMessageLoggingIsEnabled() {
        return traceMessageLogging;
    }

    /** The delegate handling area or event callbacks */
    public void setAreaDelegate(ElderexAreaDelegate delegate) {
        this.delegate = delegate;
    }

    public ElderexAreaDelegate areaDelegate() {
        return this.delegate;
    }

    /**
     * Does nothing if monitoring is already set, and returns null in every case.
     */
    public Error start(Context context) {
        AppLog.debug(TAG, "(start (context %s))", context);
        if (!isMonitoring()) {
            // Captured here, so later setNamespace calls leave getStartedNamespace unchanged until
            // the next start that follows a stop.
            startedNamespace = namespace;
            Intent intent = new Intent(context, ElderexService.class);
            intent.setAction(startAction());
            intent.putExtra("namespace", startedNamespace);
            context.startService(intent);
            AppLog.info(TAG, String.format("%s monitoring started", logTag()));
            // Set only after startService returns, so if startService throws the flag stays false
            // and a later start tries again.
            monitoring = true;
        }
        return null;
    }

    public void stop(Context context)  {
        AppLog.debug(TAG, "(stop (context %s))", context);
        // The stop intent is sent only when the flag is set; the flag is cleared in every case.
        // It is started, not stopped: the SDK stays bound to the service, so only onStartCommand
        // sees the stop action.
        if (isMonitoring()) {
            Intent intent = new Intent(context, ElderexService.class);
            intent.setAction(stopAction());
            context.startService(intent);
            AppLog.info(TAG, String.format("%s monitoring stopped", logTag()));
        }
        monitoring = false;
    }

    /** Whether this SDK is currently monitoring areas.
     * May be NO because the caller has not yet invoked
     * {@link #start}, or because the caller has invoked {@link #stop}. */
    public boolean isMonitoring() {
        return monitoring;
    }

    /** Last position fix sent by the platform */
    public Location currentPosition() {
        return currentLocation;
    }

    /** Method getting the area list */
    public abstract List<ElderexArea> areas();

    /** Is area being monitored? */
    public abstract boolean areaIsMonitored(ElderexArea area);

    /** Is area currently active? */
    public boolean areaIsActive(ElderexArea area) {
        // The lookup is by id, so a different ElderexArea instance with the same id also counts as
        // active.
        return activeAreaIds.contains(area.id());
    }

    /** Shows the event's notification: opens its page directly when the app
     * is in the foreground, otherwise posts a system notification. */
    public void notifyUserForEvent(ElderexEvent event){
        AppLog.verbose(TAG, String.format("(notifyUserForEvent (event %s))", event));
        // The app counts as foreground only when a running process named after the package has
        // IMPORTANCE_FOREGROUND. A null process list is treated as background.
        boolean appInForeground = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningAppProcessInfo > services = activityManager.getRunningAppProcesses();
        if ( services != null ) {
            String packageName = context.getPackageName();
            for ( ActivityManager.RunningAppProcessInfo info : services ) {
                if ( info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        info.processName.equals(packageName)){
                    appInForeground = true;
                    break;
                }
            }
        }
        // In the foreground, no system notification is posted. A web page URL takes priority over
        // the wallet URL, and when both are empty nothing happens.
        if ( appInForeground ) {
            ElderexNotification notification = event.notification();
            AppLog.verbose(TAG, String.format("(displayNotification (notification %s))", notification));
            if (notification == null) {
                return;
            }
            if (!TextUtils.isEmpty(notification.getWebPageUrl())) {
                ElderexSDK.getSharedInstance(context).displayWebPage(notification.getWebPageUrl());
            } else if (!TextUtils.isEmpty(notification.getPassbookUrl())) {
                ElderexSDK.getSharedInstance(context).openSamsungWallet(notification.getPassbookUrl());
            }
        } else {
            ElderexNotification notification = event.notification();
            AppLog.verbose(TAG, String.format("(sendNotification (notification %s))", notification));
            if(notification != null) {
                // The notification plays the default sound, is removed when tapped, and takes its
                // icon, title and short text from the event's notification.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentText(notification
                        .shortText()).setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true)
                        .setSmallIcon(notification.getIconResId()).setContentTitle(notification.title());

                if (!TextUtils.isEmpty(notification.getWebPageUrl())) {
                    Intent intent = new Intent(context, ElderexService.class);
                    intent.setAction(ElderexService.ACTION_DISPLAY_WEB_PAGE);
                    intent.putExtra(ElderexService.EXTRA_URL_KEY, notification.getWebPageUrl());
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing pending intent
                    // that has the same action and replaces its URL extra with this one.
                    PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pIntent);
                } else if (!TextUtils.isEmpty(notification.getPassbookUrl())) {
                    // Samsung Wallet
                    Intent intent = new Intent(context, ElderexService.class);
                    intent.setAction(ElderexService.ACTION_OPEN_SAMSUNG_WALLET);
                    intent.putExtra(ElderexService.EXTRA_URL_KEY, notification.getPassbookUrl());
                    PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pIntent);
                }

                // Because the id below is fixed, a notification that is still shown is replaced
                // quietly and does not play the sound again.
                builder.setOnlyAlertOnce(true);

                Notification notif = builder.build();
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed id of 0 means each new notification replaces the one before instead of
                // adding another.
                notificationManager.notify(/*id*/ 0, notif);
            }
        }
    }

    /** Hook deciding whether to monitor; by default returns its argument. */
    public boolean adjustMonitoring(boolean eventIsTrigger) {
        // Subclasses may override this to change the decision. The base version passes its
        // argument through unchanged.
        return eventIsTrigger;
    }

    private boolean loadBoolean(String key, boolean defVal) {
        return sdk.getBoolean(settingsPrefix() + key, defVal);
    }

    private void storeBoolean(String key, boolean value) {
        sdk.putBoolean(settingsPrefix() + key, value);
    }

    /**
     * The null check is not synchronized; fetchConfig() is called only when the manager is first
     * built.
     */
    private NetworkMonitor.FetchManager getFetcher() {
        if (fetcher == null) {
            fetcher = new NetworkMonitor.FetchManager(context, sdk.getNetworkMonitor(), fetchConfig());
        }
        return fetcher;
    }

    /** Starts the fetcher thread unless it is already running. */
    public void startFetching() {
        NetworkMonitor.FetchManager manager = getFetcher();
        // The check and the start happen under the manager's lock, so two concurrent calls start
        // one thread. The stop and force flags are reset so an earlier stop request does not end
        // the new loop at once.
        synchronized (manager) {
            if (manager.thread != null) {
                return;
            }
            manager.stopRequested = false;
            manager.forceFetch = false;
            manager.thread = new Thread(new FetchLoop(manager), "Fetcher Thread");
            manager.thread.start();
        }
        // This is reached only when a new thread was started, so this path does not register the
        // listener twice for a running fetcher.
        manager.monitor.addListener(manager);
    }

    public void stopFetching() {
        getFetcher().stop();
    }

    /**
     * Refreshes the areas.
     */
    public abstract void refresh();

    public final String serverUrl() {
        String url = sdk.getApiAuthority();
        if (!url.regionMatches(/*toffset*/ 0, "http://", /*ooffset*/ 0, /*len*/ 7)
                && !url.regionMatches(/*toffset*/ 0, "https://", /*ooffset*/ 0, /*len*/ 8)) {
            url = "https://" + url;
        }
        // urlPath is appended as is, so any separator between authority and path must come from
        // urlPath or the authority.
        url += urlPath();
        return url;
    }

    public final String getNamespace() {
        return namespace;
    }

    /** Namespace used when monitoring was last started. */
    public final String getStartedNamespace() {
        return startedNamespace;
    }

    protected void addActiveArea(ElderexArea area) {
        activeAreaIds.add(area.id());
    }

    protected void removeActiveArea(ElderexArea area) {
        activeAreaIds.remove(area.id());
    }

    public Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        // Only enabled providers are considered, and altitude and bearing are not required. A null
        // result falls back to GPS, and getLastKnownLocation can still return null when that
        // provider has no cached fix.
        String providerName = locationManager.getBestProvider(criteria, /*enabledOnly*/ true);
        AppLog.verbose(TAG, "(getLastKnownLocation (best-provider %s))", providerName);
        if (providerName == null) {
            providerName = LocationManager.GPS_PROVIDER;
        }
        return locationManager.getLastKnownLocation(providerName);
    }

    protected void setCurrentLocation(Location location) {
        AppLog.verbose(TAG, "(setCurrentPosition (location %s))", location);
        currentLocation = location;
        // The field is updated before the delegate is called, so currentPosition already returns
        // the new fix inside positionChanged.
        notifyPositionChanged(location);
    }


    public final Context getContext() {
        return context;
    }

    public void notifyPositionChanged(Location location) {
        ElderexAreaDelegate delegate = areaDelegate();
        if(delegate == null){
            return;
        }
        try {
            delegate.positionChanged(location);
        }
        catch(Exception e){
            AppLog.error(TAG, String.format("Caught exception %s in %s.positionChanged(%s)", e, delegate, location));
            AppLog.error(TAG, AppLog.getStackTrace(e));
        }
    }

    /** Asks the delegate to notify the server; true when there is no delegate, false when it throws. */
    public boolean notifyServer(URL url) {
        ElderexAreaDelegate delegate = areaDelegate();
        // Defaults to true, so with no delegate the caller treats the server notification as done.
        boolean result = true;
        if(delegate == null){
            return result;
        }
        try {
            result = delegate.notifyServer(url);
        }
        catch(Exception e){
            AppLog.error(TAG, String.format("Caught exception %s in %s.notifyServer(%s)", e, delegate, url));
            AppLog.error(TAG, AppLog.getStackTrace(e));
            // Any exception from the delegate counts as a failed notification.
            result = false;
        }
        return result;
    }

    /**
     * The same pattern is used for exits, fired rules and user notifications: no delegate means no
     * action, and any exception is logged with its stack trace and not rethrown.
     */
    public final void notifyAreaEntered(ElderexArea area) {
        ElderexAreaDelegate delegate = areaDelegate();
        if(delegate == null){
            return;
        }
        try {
            delegate.areaEntered(area);
        }
        catch(Exception e){
            AppLog.error(TAG, String.format("Caught exception %s in %s.areaEntered(%s)", e, delegate, area));
            AppLog.error(TAG, AppLog.getStackTrace(e));
        }
    }

    public final void notifyAreaExited(ElderexArea area) {
        ElderexAreaDelegate delegate = areaDelegate();
        if(delegate == null){
            return;
        }
        try {
            delegate.areaExited(area);
        }
        catch(Exception e){
            AppLog.error(TAG, String.format("Caught exception %s in %s.areaExited(%s)", e, delegate, area));
            AppLog.error(TAG, AppLog.getStackTrace(e));
        }
    }

    public final void notifyRuleFired(ElderexEvent event) {
        ElderexAreaDelegate delegate = areaDelegate();
        if(delegate == null){
            return;
        }
        try {
            delegate.ruleFiredForEvent(event);
        }
        catch(Exception e){
            AppLog.error(TAG, String.format("Caught exception %s in %s.ruleFiredForEvent(%s)", e, delegate, event));
            AppLog.error(TAG, AppLog.getStackTrace(e));
        }
    }

    public final void deliverUserNotification(ElderexEvent event) {
        ElderexAreaDelegate delegate = areaDelegate();
        if(delegate == null){
            return;
        }
        try {
            delegate.notifyUserForEvent(event);
        }
        catch(Exception e){
            AppLog.error(TAG, String.format("Caught exception %s in %s.notifyUserForEvent(%s)", e, delegate, event));
            AppLog.error(TAG, AppLog.getStackTrace(e));
        }
    }

    @Override
    public void finalize() {
        // Runs only when the garbage collector finalizes the object, so the fetcher is stopped, if
        // one was created, and the constructor's helper reference is released at an unpredictable
        // time.
        if (fetcher != null) {
            fetcher.stop();
        }
        OpenHelperManager.releaseHelper();
    }

}
