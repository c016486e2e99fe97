/*
 * Stores a beacon region as a database row with a proximity UUID and an optional major and minor,
 * built from a server BeaconRegion record. matches decides whether a seen beacon belongs to the
 * region. isEventAllowed filters rule events by comparing the beacon's detected proximity with the
 * rule's maximum proximity.
 */
package com.elderex.sdk;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.BeaconRegion;

import unnamed.AppLog;
import unnamed.Uuid;

@DatabaseTable(tableName = "ElderexBeaconRegion")
public class ElderexBeaconRegion extends ElderexArea {
    
	@DatabaseField(columnName = "proximity_uid")
	protected String mProximityUUID;
	@DatabaseField(columnName = "major")
	protected Integer mMajor;
	@DatabaseField(columnName = "minor")
	protected Integer mMinor;
     
    public String proximityUUID() {
        return this.mProximityUUID;
    }

    public Integer major() {
        return this.mMajor;
    }

    public Integer minor() {
        return this.mMinor;
    }

    public ElderexBeaconRegion() {}
    
    public ElderexBeaconRegion(BeaconRegion beacon) {
        super(beacon);
        // A missing UUID is normalized from an empty string; a null or empty major or minor
        // becomes null, meaning any value, and non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        mProximityUUID = new Uuid(beacon.proximity_uid == null ? "" : beacon.proximity_uid).toString();
        mMajor = beacon.major == null || TextUtils.isEmpty(beacon.major) ? null : Integer.valueOf(beacon.major);
        mMinor = beacon.minor == null || TextUtils.isEmpty(beacon.minor) ? null : Integer.valueOf(beacon.minor);
    }
    
    /**
     * When the rule sets a real maximum, the event passes only if the beacon is known, has a known
     * proximity, and its proximity value is not above the maximum; with a maximum of 2, detected 2
     * passes and 3 fails.
     */
    @Override
    protected final boolean isEventAllowed(ElderexRule rule, ElderexEvent event) {
        if (rule.antecedant().hasNoMaximumProximity()) {
            // Always allow events when no maximum proximity is defined
            return true;
        }
        int maxProximity = rule.antecedant().maximumProximity();
        if (maxProximity == ElderexRule.Antecedant.PROXIMITY_ANY) {
            // Always allow events when max proximity is unknown (0)
            return true;
        }
        if (!(event instanceof ElderexBeaconRegionEvent)) {
            AppLog.error("ElderexBeaconRegion", String.format("internal error: ElderexBeaconRegion.areaSpecificRuleCondition got an event that is not a ElderexBeaconRegionEvent. (rule %s) (event %s)", rule, event));
            return false;
        }
        ElderexBeaconRegionEvent beaconEvent = (ElderexBeaconRegionEvent) event;
        ElderexBeacon beacon = beaconEvent.beacon();
        
        if (beacon == null) {
            AppLog.error("ElderexBeaconRegion", String.format("internal error: got a beacon event without a beacon! (rule %s) (event %s)", rule, event));
            return false;
        }
        int beaconProximity = beacon.detectedProximity();
        if (beaconProximity == ElderexBeacon.PROXIMITY_UNKNOWN) {
            return false;
        }
        if (beaconProximity <= maxProximity) {
            return true;
        }
        return false;
    }
    
    /**
     * The UUID must be equal; a null major accepts any beacon with that UUID, otherwise major must
     * match and then a null minor accepts any minor. A region U/5/null matches beacons U/5/1 and
     * U/5/9 but not U/6/1.
     */
    public final boolean matches(ElderexBeacon beacon) {
        return mProximityUUID.equals(beacon.proximityUUID())
            && (mMajor == null || (mMajor == beacon.major() && (mMinor == null || mMinor == beacon.minor())));
    }

	/**
	 * Same code as ElderexBeaconManager.settingsPrefix().
	 */
	@Override
	public final String getAreaType() {
		return "B";
	}

    @Override
    public String toString() {
        return String.format("(%s (id \"%s\") (name \"%s\") (address \"%s\") (group-id \"%s\") (timezone %s) (start %s) (end %s) (updated-at %s) (schedule %s) (rules %s) (proximity-uuid %s) (major %s) (minor %s))",
                getClass().getName(), id(), name(), address(), groupId(), getTimezone(), startDatetime(), endDatetime(), lastUpdatedDatetime(), getSchedule(), rules().toString(), proximityUUID(), major(), minor());
    }

    @Override
    public final ElderexAreaManager getAreaManager() throws Exception {
        return ElderexSDK.requireSharedInstance().getBeaconManager();
    }
}
