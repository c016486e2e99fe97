package com.elderex.sdk;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.Rule;
import com.elderex.sdk.dto.RuleAction;

/**
 * Rule entity: an antecedant (trigger conditions) and an action, linked to
 * a ElderexGeofence or a ElderexBeaconRegion.
 */
@DatabaseTable(tableName = "Rule")
public class ElderexRule
{
	/**
	 * The server-supplied id is the primary key, so two rules with the same id map to one row.
	 */
	@DatabaseField(columnName = "id", id = true)
	protected String mId;

	/**
	 * Only the Antecedant's id is stored here, so the Antecedant must be saved before the rule.
	 * foreignAutoRefresh reloads it whenever the rule is read. The same applies to mAction.
	 */
	@DatabaseField(columnName = "rule", canBeNull = true, foreignAutoRefresh = true, foreign = true)
    protected Antecedant mAntecedant;

	@DatabaseField(columnName = "action", canBeNull = true, foreignAutoRefresh = true, foreign = true)
    protected Action mAction;

	// This field refer to the ElderexGeofence with which this rule is associated.
	@DatabaseField(columnName = "elderexGeofence", foreign = true, foreignAutoRefresh = true)
    protected ElderexGeofence mElderexGeofence;

	// This field refer to the ElderexBeaconRegion with which this rule is associated.
	@DatabaseField(columnName = "elderexBeacon", foreign = true, foreignAutoRefresh = true)
    protected ElderexBeaconRegion mBeacon;

	/**
	 * getter for rule id
	 * @return String id of rule
	 */
    public String id()
    {
        return mId;
    }

    /**
     * getter for antecedent
     * @return {@link Antecedant}
     */
    public Antecedant antecedant()
    {
        return mAntecedant;
    }

    /**
     * getter for action
     * @return {@link Action}
     */
    public Action action()
    {
        return mAction;
    }

    /**
     * setter for {@link ElderexGeofence}
     */
	public final void setGeofence(ElderexGeofence mElderexGeofence)
    {
        this.mElderexGeofence = mElderexGeofence;
    }

    /**
     * setter for {@link ElderexBeaconRegion}
     */
	public final void setBeacon(ElderexBeaconRegion mBeacon)
    {
        this.mBeacon = mBeacon;
    }

	/**
	 * Constructor
	 */
	public ElderexRule()
    {
    }

    /**
     * Constructor
     */
    public ElderexRule(RuleAction ruleAction)
    {
        // A null rule or action throws a NullPointerException inside the nested constructors.
        mId = ruleAction.id;
        mAntecedant = new Antecedant(ruleAction.rule);
        mAction = new Action(ruleAction.action);
    }

    /**
     * Debugging tool. Returns a string containing some of the objects members data.
     */
    @Override
    public String toString()
    {
        return String.format("(%s (id \"%s\") (antecedant %s) (action %s))", getClass().getName(),
                             id(), antecedant(), action());
    }

    /**
     * Inner entity class describing the action of a rule, stored in the database.
     */
	@DatabaseTable(tableName = "Action")
	public static class Action
	{
		@DatabaseField(generatedId = true)
		protected transient long id;

		@DatabaseField(columnName = "notifServerUrl")
        protected String mServerNotificationUrlTemplate;

		@DatabaseField(columnName = "message")
        protected String mMessage;

		@DatabaseField(columnName = "wwwUrl")
        protected String mWebPageUrlTemplate;

		@DatabaseField(columnName = "passbookUrl")
        protected String mPassbookUrlTemplate;

		/**
		 * Returns true if mServerNotificationUrlTemplate is not empty or null
		 * 
		 * @return boolean
		 */
		public boolean hasServerNotificationUrlTemplate()
        {
            // Both null and "" give false. TextUtils.isEmpty already treats null as empty.
            return !(mServerNotificationUrlTemplate == null || TextUtils.isEmpty(mServerNotificationUrlTemplate));
        }

		/**
		 * getter for mServerNotificationUrlTemplate
		 * @return String
		 */
		public String serverNotificationUrlTemplate()
        {
            return mServerNotificationUrlTemplate;
        }

        /**
         * getter for mMessage
         * @return String
         */
		public String message()
        {
            return mMessage;
        }

        /**
         * getter for mWebPageUrlTemplate
         * @return String
         */
		public String webPageUrlTemplate()
        {
            return mWebPageUrlTemplate;
        }

        /**
         * getter for mPassbookUrlTemplate
         * @return String
         */
		public String passbookUrlTemplate()
        {
            return mPassbookUrlTemplate;
        }

		/**
		 * Constructor
		 */
		public Action()
        {
        }

        /**
         * Constructor
         * @param action {@link com.elderex.sdk.dto.Action}
         */
		public Action(com.elderex.sdk.dto.Action action)
        {
            mMessage = action.notify_user;
            mWebPageUrlTemplate = action.open_url;
            mPassbookUrlTemplate = action.open_pbk;
            mServerNotificationUrlTemplate = action.notify_server;
        }

        /**
         * Debugging tool. Returns a string containing some of the objects members data.
         */
        @Override
        public String toString()
        {
            return String.format("(%s (generated-id \"%s\") (message \"%s\") (server-notification-url-template \"%s\") (web-page-url-template \"%s\") (passbook-url-template \"%s\"))",
                    getClass().getName(), id, message(), serverNotificationUrlTemplate(),
                    webPageUrlTemplate(), passbookUrlTemplate());
        }
	}

	/**
	 * Inner entity class describing the conditions of a rule, stored in
	 * the database. Aggregated to ElderexRule.
	 */
	@DatabaseTable(tableName = "Antecedant")
	public static class Antecedant
	{
        /**
         * maximumProximity compares the parsed proximity string against these values, and 0 means
         * no limit.
         */
        public static final int PROXIMITY_ANY = 0;

        public static final int PROXIMITY_IMMEDIATE = 1;

        public static final int PROXIMITY_NEAR = 2;

        public static final int PROXIMITY_FAR = 3;

        @DatabaseField(generatedId = true)
		protected transient long id;

		@DatabaseField(columnName = "trigger")
        protected String mTrigger;

		/**
		 * Counts stay as received strings. These defaults apply only to the no-arg constructor;
		 * the Rule constructor overwrites them, possibly with null. The getters parse the strings
		 * and fall back to the same defaults.
		 */
		@DatabaseField(columnName = "minEvents")
        protected String mMinimumEventCount = "0";

		@DatabaseField(columnName = "maxEvents")
        protected String mMaximumEventCount = "-1";

		@DatabaseField(columnName = "minGroupEvents")
        protected String mMinimumGroupEventCount = "0";

		@DatabaseField(columnName = "maxGroupEvents")
        protected String mMaximumGroupEventCount = "-1";

		@DatabaseField(columnName = "latchTime")
        protected String mLatchTime = "0";

		@DatabaseField(columnName = "maximumProximity")
        protected String mMaximumProximity = "";

        /**
         * Returns antecedant trigger
         * @return String
         */
		public String trigger()
        {
            return mTrigger;
        }

        /**
         * Returns minimum event count
         * @return int
         */
		public int minimumEventCount()
        {
            try {
                // Integer.valueOf throws NumberFormatException for null, "", or text such as " 3"
                // with a space. Any exception yields 0.
                return Integer.valueOf(mMinimumEventCount);
            }
            catch (Exception e) {
                return 0;
            }
        }

        /**
         * Returns maximum event count
         * @return int
         */
		public int maximumEventCount()
        {
            try {
                return Integer.valueOf(mMaximumEventCount);
            }
            catch (Exception e) {
                // -1 means there is no maximum; see hasNoMaximumEventCount.
                return -1;
            }
        }

        /**
         * Returns minimum group event count
         * @return int
         */
		public int minimumGroupEventCount()
        {
            try {
                return Integer.valueOf(mMinimumGroupEventCount);
            }
            catch (Exception e) {
                return 0;
            }
        }

        /**
         * Returns maximum group event count
         * @return int
         */
		public int maximumGroupEventCount()
        {
            try {
                return Integer.valueOf(mMaximumGroupEventCount);
            }
            catch (Exception e) {
                return -1;
            }
        }

        /**
         * Return latch time
         * @return int
         */
		public int latchTime()
        {
            try {
                return Integer.valueOf(mLatchTime);
            }
            catch (Exception e) {
                return 0;
            }
        }

		public int maximumProximity()
        {
            try {
                return Integer.valueOf(mMaximumProximity);
            }
            catch (Exception e) {
                // An unparseable value is treated as no proximity limit.
                return PROXIMITY_ANY;
            }
        }

        public boolean hasNoMaximumProximity()
        {
            // Null, "", unparseable, and "0" all mean no limit. Other numbers are not checked
            // against the 1 to 3 range.
            if (mMaximumProximity == null || TextUtils.isEmpty(mMaximumProximity) || maximumProximity() == PROXIMITY_ANY) {
                return true;
            }
            return false;
        }

        public boolean hasNoMaximumEventCount()
        {
            if (maximumEventCount() < 0) {
                return true;
            }
            else {
                return false;
            }
        }

        public boolean hasNoMaximumGroupEventCount()
        {
            if (maximumGroupEventCount() < 0) {
                return true;
            }
            else {
                return false;
            }
        }

        public boolean hasNoMinimumEventCount()
        {
            // Only a negative value means there is no minimum. The default "0" counts as a real
            // minimum, so this returns false.
            if (minimumEventCount() < 0) {
                return true;
            }
            else {
                return false;
            }
        }

        public boolean hasNoMinimumGroupEventCount()
        {
            if (minimumGroupEventCount() < 0) {
                return true;
            }
            else {
                return false;
            }
        }

		public Antecedant()
        {
        }

        /**
         * Antecedant Constructor
         * @param rule {@link com.elderex.sdk.dto.Rule}
         */
		public Antecedant(Rule rule)
        {
            mTrigger = rule.trigger;
            mMinimumEventCount = rule.min_events;
            mMaximumEventCount = rule.max_events;
            mMinimumGroupEventCount = rule.min_group_events;
            mMaximumGroupEventCount = rule.max_group_events;
            mLatchTime = rule.latch_time;
            mMaximumProximity = rule.proximity;
        }

        /**
         * Will return 1 if the trigger is on entry, 2 if it is on exit, 0 otherwise.
         */
        public final int triggerFlags()
        {
            int flags = 0;
            // These are exact, case-sensitive matches. One string can set only one flag, and any
            // other trigger gives 0. A null mTrigger throws a NullPointerException.
            if (mTrigger.equals("on_entry")) {
                flags |= 0x1;
            }
            if (mTrigger.equals("on_exit")) {
                flags |= 0x2;
            }
            return flags;
        }

        /**
         * Debugging tool. Returns a string containing some of the objects members data.
         */
        @Override
        public String toString()
        {
            return String.format("(%s (generated-id \"%s\") (trigger %s) (min-events %s) (max-events %s) (min-group-events %s) (max-group-events %s) (latch-time %s) (maximum-proximity %s))",
                    getClass().getName(), id, trigger(), minimumEventCount(), maximumEventCount(),
                    minimumGroupEventCount(), maximumGroupEventCount(), latchTime(),
                    maximumProximity()
            );
        }
	}
}
