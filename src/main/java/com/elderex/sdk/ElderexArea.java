/*
 * Models an area (beacon or geofence, as subclasses' getAreaType() decides) that turns area events
 * into user notifications, with fields filled either by ORMLite from the database or from an Area
 * DTO. fireRule runs a rule at once or after its latch delay, so that a newer call cancels a
 * pending latched rule, and then hands it to applyRule. applyRule first saves the event in the
 * area and group counters, then passes the rule through the global daily limit, the activation
 * window, opening hours, event-count bounds and the isEventAllowed hook. It may then ask a server
 * for the notification content, through ServerResponseHandler or the manager's notifyServer,
 * before filling the event's notification and passing it to the manager. The latch timer and task
 * are shared state guarded by the area's own monitor.
 */
package com.elderex.sdk;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventGroupCounterPersistor;
import com.elderex.sdk.dto.Area;
import com.elderex.sdk.dto.RuleAction;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.ApiClient;
import unnamed.AreaLogEvent;
import unnamed.FetchParams;
import unnamed.GeofenceEvent;
import unnamed.RegionType;
import unnamed.ReportMode;
import unnamed.ResponseCallback;
import unnamed.SdkInitializer;

/**
 * An ElderexArea represents an area of interest for triggering actions. The
 * {@link com.elderex.sdk.ElderexAreaManager} fires the area's {@link com.elderex.sdk.ElderexRule}s.
 */
public abstract class ElderexArea implements Serializable {

    /**
     * String representation of the ElderexArea's unique identifier.
     */
    @DatabaseField(columnName = "id", id=true, canBeNull=false)
    @SerializedName("id")
    protected String mId;

    /**
     *Group id is present if area belongs to any group
     */
    @DatabaseField(columnName = "groupId")
    @SerializedName("group_id")
    protected String mGroupId;

    /**
     * The ElderexArea's name.
     */
    @DatabaseField(columnName = "name", canBeNull=false)
    @SerializedName("name")
    protected String mName = "";

    /**
     * The Area's address.
     */
    @DatabaseField(columnName = "address")
    @SerializedName("address")
    protected String mAddress = "";

    /**
     * Foreign row loaded together with the area because of foreignAutoRefresh; timezone()
     * dereferences it, so an area without a timezone row fails there.
     */
    @DatabaseField(columnName = "timezone", foreign=true, foreignAutoRefresh=true)
    @SerializedName("timezone")
    protected ElderexTimezone mTimezone;

    /**
     * The Date and time at which the ElderexArea was made active.
     */
    @DatabaseField(columnName = "startDatetime", dataType = DataType.DATE)
    @SerializedName("start")
    protected Date mStartDatetime;

    /**
     * The Date and time after which the ElderexArea no longer fires rules.
     */
    @DatabaseField(columnName = "endDatetime", dataType = DataType.DATE)
    @SerializedName("end")
    protected Date mEndDatetime;

    /**
     * The Date and time at which the ElderexArea was last updated.
     */
    @DatabaseField(columnName = "lastUpdatedDatetime", dataType = DataType.DATE)
    @SerializedName("updated_at")
    protected Date mLastUpdatedDatetime = new Date();

    /**
     * Not a database column, so areas read from the database start with it null; getSchedule()
     * then builds it lazily.
     */
    @SerializedName("opening_hours")
    protected ElderexOpenInterval mSchedule;

    /**
     * Eager foreign collection, so the rules are read with the area row rather than on first
     * access.
     */
    @SerializedName("rules_actions")
    @ForeignCollectionField(eager=true)
    protected Collection<ElderexRule> mRules;
    
    /**
     * Both latch fields are read and written only while holding this area's monitor, in fireRule
     * and in the latch task itself.
     */
    private Timer latchTimer;
    private TimerTask latchTask;

    public String id() {
        return mId.toString();
    }
    public String name() {
        return mName;
    }
    public String address() {
        return mAddress;
    }
    public String groupId() { return mGroupId; }
    public TimeZone timezone() {
    	// The stored offset is scaled by 1000 into the milliseconds SimpleTimeZone expects, so an
    	// offset of 3600 becomes 3,600,000 ms, one hour ahead of UTC.
    	return new SimpleTimeZone(mTimezone.getOffset() * 1000, mTimezone.zoneId());
    }
    public java.util.Date startDatetime() {
        return mStartDatetime;
    }
    public java.util.Date endDatetime() {
        return mEndDatetime;
    }
    public java.util.Date lastUpdatedDatetime() {
        return mLastUpdatedDatetime;
    }
    public final ElderexOpenInterval getSchedule() {
        synchronized (this) {
            // Lazy creation under the lock makes concurrent callers share one instance; the key
            // joins type and id, so type "B" with id "42" gives "B42".
            if (mSchedule == null) {
                mSchedule = new ElderexOpenInterval(getAreaType() + id());
            }
        }
        return mSchedule;
    }
    
    public List<ElderexRule> rules() {
    	// Returns a new list on each call, so callers can reorder or trim it without touching
    	// mRules; a null mRules makes the ArrayList constructor throw.
    	return new ArrayList<ElderexRule>(mRules);
    }

    public boolean hasGroupId() {
        // A null or empty group id both count as no group, which switches off all group counting
        // and group limits in applyRule.
        if (mGroupId == null || TextUtils.isEmpty(mGroupId)) {
            return false;
        }
        else {
            return true;
        }
    }

    public final ElderexTimezone getTimezone() {
        return mTimezone;
    }

    public abstract String getAreaType();

    protected ElderexArea() {
    }
    public ElderexArea(Area a) {
        mId = a.id;
        mGroupId =a.group_id;
        mName = a.name;
        mAddress = a.address;
        mStartDatetime = a.start;
        mEndDatetime = a.end;
        // The timezone and schedule are wrapped from the DTO here, while the rules are converted
        // one by one; a null rules_actions list throws at its size() call.
        mTimezone = new ElderexTimezone(a.timezone);
        mSchedule = new ElderexOpenInterval(a.schedule);
        mLastUpdatedDatetime = a.updated_at;
        mRules = new ArrayList<ElderexRule>(a.rules_actions.size());
        for (RuleAction ruleAction : a.rules_actions) {
        	mRules.add(new ElderexRule(ruleAction));
        }
    }

    /**
     * Applies the rule for the event, after the rule's latch time if it has one.
     * A pending latched rule is cancelled.
     */
    public final void fireRule(final ElderexRule rule, final ElderexEvent event) {
        boolean fire;
        synchronized (this) {
            // Any rule still waiting on its latch is dropped first, so if a rule latched for 60 s
            // is followed 20 s later by another event, only the later rule can fire.
            if (latchTask != null) {
                latchTask.cancel();
                latchTask = null;
                latchTimer.purge();
            }
            Integer latchTime = rule.antecedant().latchTime();
            // A missing or zero latch fires right away; only a positive value defers.
            if (null != latchTime && latchTime != 0) {
                fire = false;
                latchTask = new TimerTask() {
                    @Override
                    public final void run() {
                        // The latch that fired ends its timer thread; the next latched rule makes
                        // another.
                        synchronized (ElderexArea.this) {
                            // Only the task still recorded as current clears the fields, so a task
                            // that was replaced cannot tear down the timer a newer latched task is
                            // scheduled on.
                            if (latchTask == this) {
                                latchTask = null;
                                latchTimer.cancel();
                                latchTimer = null;
                            }
                        }
                        // Called outside the lock so that counter writes, server requests and
                        // notification delivery never block other fireRule callers.
                        applyRule(rule, event);
                    }
                };
                // One timer thread per area while a latched rule waits, created when needed.
                if (latchTimer == null) {
                    latchTimer = new Timer("ElderexArea Latch Timer");
                }
                // The latch is counted in seconds, so a latch of 30 schedules the task 30,000 ms
                // later.
                latchTimer.schedule(latchTask, 1000L * latchTime);
            } else {
                fire = true;
            }
        }
        if (fire) {
            applyRule(rule, event);
        }
    }

    /**
     * Counts stored events with the same area id, area type and event kind; any database or other
     * failure is printed and yields 0.
     */
    private int countEvents(int eventType) {
        int count = 0;
        EventCounter eventCounter = new EventCounter();
        eventCounter.setAreaId(this.id());
        eventCounter.setAreaKey(getAreaType());
        eventCounter.setEvent(eventType);
        try {
            count = EventCounterPersistor.getInstance(getAreaManager().getContext()).count(eventCounter);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Same as countEvents but also keyed by the group id, so it counts the group's events for this
     * area.
     */
    private int countGroupEvents(int eventType) {
        int count = 0;
        EventGroupCounter eventCounter = new EventGroupCounter();
        eventCounter.setAreaId(this.id());
        eventCounter.setAreaKey(getAreaType());
        eventCounter.setEvent(eventType);
        eventCounter.setGroupId(this.groupId());
        try {
            count = EventGroupCounterPersistor.getInstance(getAreaManager().getContext()).count(eventCounter);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    protected final String getUdid() throws Exception {
        // Initialises the SDK on demand with the manager's context, so the udid placeholder can be
        // filled even before the SDK has started elsewhere.
        if (! SdkInitializer.isInitialized()) {
            SdkInitializer.initialize(getAreaManager().getContext());
        }
        return SdkInitializer.getUdid();
    }

    private String replacePlaceholders(String template, ElderexEvent event) throws Exception {
        if (template == null) {
            return null;
        }

        // Placeholders are matched as regular expressions, so the braces are escaped; with
        // namespace "ns" and area id "7", the template "{namespace}/{id}" becomes "ns/7".
        String result = template
                .replaceAll("\\{namespace\\}", getAreaManager().getStartedNamespace())
                .replaceAll("\\{udid\\}", getUdid())
                .replaceAll("\\{id\\}", event.area().id());

        Location location = getAreaManager().currentPosition();

        // Without a known position, {lat} and {lng} are left in the text unchanged.
        if (location != null) {
            result = result
                    .replaceAll("\\{lat\\}", String.valueOf(location.getLatitude()))
                    .replaceAll("\\{lng\\}", String.valueOf(location.getLongitude()))
            ;
        }

        return result;
    }

    protected static NotificationContent buildNotificationContent(ElderexRule rule) {
        ElderexRule.Action ruleAction = rule.action();
        // The rule's message decides shouldNotify through the NotificationContent constructor; the
        // URLs are kept as templates and filled later in applyRule.
        NotificationContent notificationContent = new NotificationContent(ruleAction.message());
        notificationContent.webPageUrl = ruleAction.webPageUrlTemplate();
        notificationContent.passbookUrl = ruleAction.passbookUrlTemplate();
        return notificationContent;
    }

    public final void applyRule(final ElderexRule rule, final ElderexEvent event) {
        try {
            int eventType = event.eventKind();
            EventCounter eventCounter = new EventCounter();
            eventCounter.setAreaId(this.id());
            eventCounter.setAreaKey(getAreaType());
            eventCounter.setEvent(eventType);
            try {
                // The event is saved before any check runs, so every event counts toward the
                // limits below even when no notification results.
                EventCounterPersistor.getInstance(getAreaManager().getContext()).save(eventCounter);

                // Log the area event
                LogItem logItem = new LogItem('\0');
                new AreaLogEvent();
                RegionType regionType;
                // An area type of "B", in either case, is logged as a beacon; every other type as
                // a geofence.
                if (getAreaType().equalsIgnoreCase("B")) {
                    regionType = RegionType.beacon;
                } else {
                    regionType = RegionType.geofence;
                }
                GeofenceEvent geofenceEvent = GeofenceEvent.on_entry;
                // Event kind 2 maps to an exit; any other kind maps to an entry.
                if (eventType == 2) {
                    geofenceEvent = GeofenceEvent.on_exit;
                }
                this.mId.toString();
                if (regionType != RegionType.beacon) {
                    regionType = RegionType.geofence;
                }
                LogItem.warmUp();
                ReportMode reportMode = ReportMode.log;
                LogItem.shutDown();
                // Failures while saving or logging are printed and do not stop the rule from being
                // checked.
                CollectLogData.getInstance().add(logItem);
            } catch (SQLException sqlE) {
                sqlE.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Record the event for the area's group
            if (hasGroupId()) {
                // Group counts are kept only for areas with a group id, matching the group-limit
                // checks further on.
                EventGroupCounter groupCounter = new EventGroupCounter();
                groupCounter.setAreaId(this.id());
                groupCounter.setAreaKey(getAreaType());
                groupCounter.setEvent(eventType);
                groupCounter.setGroupId(this.groupId());
                try {
                    EventGroupCounterPersistor.getInstance(getAreaManager().getContext()).save(groupCounter);
                } catch (SQLException sqlE) {
                    sqlE.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Date currentDate = new Date();

            ElderexSDK elderex = ElderexSDK.requireSharedInstance();

			ElderexAreaManager manager = getAreaManager();

            // Checked before the window and schedule, so once the daily total reaches the maximum,
            // no rule in any area produces a notification.
            if (elderex.globalDailyNumberOfNotifications() >= elderex.maximumDailyNumberOfNotificationsAllowed()) {
                // Reached global daily max allowed limit of notifications
                return;
            }
            // Both bounds are strict: the rule only proceeds when start is before now and now is
            // before end.
            if (!startDatetime().before(currentDate) || !currentDate.before(endDatetime())) {
                // Area is outside its activation window
                return;
            }
            if (!getSchedule().isWithinOpenHours(currentDate)) {
                // Area is outside its opening hours
                return;
            }
            //If rule has minimum event desired count then check it
            if (!rule.antecedant().hasNoMinimumEventCount()) {
                // Because the current event was already saved, a minimum of 3 passes on the third
                // matching event, when the count first reaches 3.
                if (rule.antecedant().minimumEventCount() > countEvents(eventType)) {
                    return;
                }
            }
            //if rule has maximum event desired count then check it
            if (!rule.antecedant().hasNoMaximumEventCount()) {
                // With a maximum of 5, the sixth matching event makes the count 6 and stops the
                // rule.
                if (countEvents(eventType) > rule.antecedant().maximumEventCount()) {
                    return;
                }
            }
            if (hasGroupId()) {
                //If rule has minimum event desired count then check it
                if (!rule.antecedant().hasNoMinimumGroupEventCount()) {
                    if (rule.antecedant().minimumGroupEventCount() > countGroupEvents(eventType)) {
                        return;
                    }
                }
                //if rule has maximum event desired count then check it
                if (!rule.antecedant().hasNoMaximumGroupEventCount()) {
                    if (countGroupEvents(eventType) > rule.antecedant().maximumGroupEventCount()) {
                        return;
                    }
                }
            }
            
            // Last veto before any server contact; the base class allows every event and
            // subclasses may override it.
            if (! isEventAllowed(rule, event)) {
            	return;
            }

            NotificationContent notificationContent;

            if (rule.action().hasServerNotificationUrlTemplate()) {
                // Ask the server for notification details
                if (manager.automaticServerNotificationSendingIsEnabled()) {
                    // The server is queried with the handler, and the content it left behind
                    // decides the outcome; with no decision set, it would be null and the outer
                    // catch would log the failure.
                    String notifyServerUrl = replacePlaceholders(rule.action().serverNotificationUrlTemplate(), event);

                    AppLog.verbose("ElderexArea", "(queryServerForNotification (notifyServerUrl \"%s\"))", notifyServerUrl);
                    new ApiClient(getAreaManager().getContext());
                    ServerResponseHandler responseCallback = new ServerResponseHandler(this, rule);

                    ApiClient.send(new FetchParams(notifyServerUrl, responseCallback));
                    notificationContent = responseCallback.notificationContent;
                } else {
                    // The URL is only built here, and a malformed template throws and is caught by
                    // the outer handler.
                    URL notifyServerUrl = new URL(replacePlaceholders(rule.action().serverNotificationUrlTemplate(), event));

                    // Ask the manager to notify the server now, and let it tell us how to handle the notification
                    boolean readyToNotify = getAreaManager().notifyServer(notifyServerUrl);

                    // A false answer yields empty content, which passes the shouldNotify check but
                    // has no message, so the check at 430 drops it.
                    notificationContent = ! readyToNotify ? new NotificationContent() : buildNotificationContent(rule);
                }

                // Reached with content from either the server or the manager path; a rule with an
                // empty message also stops here.
                if (! notificationContent.shouldNotify) {
                    // Ignore notification
                    return;
                }
            } else {
                // Server shouldn't be notified. Let's just notify the user immediately
                notificationContent = buildNotificationContent(rule);
            }

            // Covers server-supplied content, whose message may be empty even when the decision
            // was to notify.
            boolean readyToNotify = notificationContent.message != null && ! TextUtils.isEmpty(notificationContent.message);

            if (! readyToNotify) {
                // Ignore notification
                return;
            }

            ElderexNotification notification = event.notification();
            notification.setShortText(notificationContent.message);
            // Null URLs pass through as null, because replacePlaceholders returns null for a null
            // template.
            notification.setWebPageUrl(replacePlaceholders(notificationContent.webPageUrl, event));
            notification.setPassbookUrl(replacePlaceholders(notificationContent.passbookUrl, event));

            // Report that the rule was fired.
            manager.notifyRuleFired(event);

            elderex.incrementGlobalDailyNotifications();

            // Compared after the increment, so delivery is skipped only when this notification
            // pushed the total past the maximum.
            if (elderex.globalDailyNumberOfNotifications() > elderex.maximumDailyNumberOfNotificationsAllowed()) {
                // Reached global daily max allowed limit of notifications
                return;
            }
            // When automatic sending is off, the manager is handed the event through
            // deliverUserNotification instead.
            if (manager.automaticUserNotificationSendingIsEnabled()) {
                manager.notifyUserForEvent(event);
            } else {
                manager.deliverUserNotification(event);
            }
        } catch (Exception ex) {
            // Any uncaught failure, including one from getAreaManager(), ends the rule silently
            // for the user and is only logged.
            AppLog.error("ElderexArea", "Caught exception %s while applying rule %s for area %s", ex, rule, this);
            AppLog.error("ElderexArea", AppLog.getStackTrace(ex));
        }
    }

    /**
     * Supplies the context, namespace, position and delivery paths that every step of applyRule
     * depends on.
     */
    public abstract ElderexAreaManager getAreaManager() throws Exception;

    /**
     * Default hook that lets every event through; applyRule consults it after all count limits.
     */
    protected boolean isEventAllowed(ElderexRule rule, ElderexEvent event) {
        return true;
    }

    /**
     * shouldNotify gates delivery, while a null or empty message stops it separately in applyRule.
     */
    public static final class NotificationContent {
        boolean shouldNotify;
        String message;
        String webPageUrl;
        String passbookUrl;

        /**
         * Starts with shouldNotify true but no message, so applyRule still drops it at its message
         * check.
         */
        public NotificationContent() {
            this.shouldNotify = true;
        }
        public NotificationContent(String message) {
            // Only a non-empty message turns notification on; an empty string leaves shouldNotify
            // false.
            this.shouldNotify = (message != null && ! TextUtils.isEmpty(message));
            this.message = message;
        }
    }

    /**
     * Stores the server's answer in notificationContent, which applyRule reads right after
     * ApiClient.send returns.
     */
    public static final class ServerResponseHandler implements ResponseCallback {
        NotificationContent notificationContent;
        private ElderexArea area;
        private ElderexRule rule;

        public ServerResponseHandler(ElderexArea area, ElderexRule rule) {
            this.area = area;
            this.rule = rule;
        }
        @Override
        public final void onResponse(JSONObject result) throws Exception {
            AppLog.info("ElderexArea", "notify server response: %s", result);

            // "enable" reuses the rule's own content, "notify" takes message and URLs from the
            // response, and any other value gives empty content that applyRule discards.
            String decision = result.optString("decision");

            if (decision == null) {
                // Ignore the notification
                this.notificationContent = new NotificationContent();
            } else if (decision.equalsIgnoreCase("enable")) {
                // Use our rule's notification values
                this.notificationContent = ElderexArea.buildNotificationContent(this.rule);
            } else if (decision.equalsIgnoreCase("notify")) {
                // A missing notify_user field gives an empty message, so the notification is
                // dropped even though the decision was to notify.
                NotificationContent content = new NotificationContent(result.optString("notify_user"));
                content.webPageUrl = result.optString("open_url");
                content.passbookUrl = result.optString("open_pbk");
                this.notificationContent = content;
            } else {
                // Ignore the notification
                this.notificationContent = new NotificationContent();
            }
        }

        @Override
        public final void onError(Exception e, String eventNotifyUrl) {
            // Set before logging so that applyRule sees empty content and drops the notification
            // even if the logging below fails.
            this.notificationContent = new NotificationContent();
            e.printStackTrace();
            AppLog.error("ElderexArea", String.format("Caught exception %s while notifying server for area %s at url %s", e, this.area, eventNotifyUrl));
            AppLog.error("ElderexArea", AppLog.getStackTrace(e));
            // The error is also broadcast with action "com.elderex.sdk.error" and extra "errorMsg".
            // Failures while broadcasting are ignored.
            try {
                // The broadcast text joins the tag and the exception, for example "ElderexArea: "
                // followed by the exception's toString().
                String errorMsg = String.format("%s: %s", "ElderexArea", e);
                Context context = this.area.getAreaManager().getContext();
                Intent intent = new Intent();
                intent.setAction("com.elderex.sdk.error");
                intent.putExtra("errorMsg", errorMsg);
                context.sendBroadcast(intent);
            } catch (Exception ex) {}
        }
    }
}
