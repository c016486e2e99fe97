/*
 * Circular geographic area stored with ORMLite, adding a center and a radius in kilometres to the
 * common area fields. It is built from a server DTO, with defaults for missing values.
 * buildNativeGeofence turns it into a Play Services geofence whose transition types come from its
 * rules and whose expiry follows the area's end time.
 */
package com.elderex.sdk;

import com.google.android.gms.location.Geofence;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ElderexGeofence")
public class ElderexGeofence extends ElderexArea {

    public double centerLatitude() {
        return mCenterLatitude;
    }

    public double centerLongitude() {
        return mCenterLongitude;
    }

    public double radius() {
        return mRadius;
    }

    public Geofence nativeGeofence() {
        return null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public ElderexGeofence() {}

    public ElderexGeofence(com.elderex.sdk.dto.Geofence geofence) {
        super(geofence);

        // Missing DTO values default to 0 for the coordinates and 0.01 for the radius, which
        // becomes 10 metres once buildNativeGeofence multiplies it by 1000.
        mCenterLatitude = geofence.lat == null ? 0 : geofence.lat;
        mCenterLongitude = geofence.lng == null ? 0 : geofence.lng;
        mRadius   = geofence.radius == null ? 0.01 : geofence.radius;
    }

    /**
     * The three fields are persisted in the lat, lng and radius columns.
     */
    @SuppressWarnings("unused")
    @DatabaseField(columnName = "lat")
    protected double  mCenterLatitude;
    @SuppressWarnings("unused")
    @DatabaseField(columnName = "lng")
    protected double  mCenterLongitude;
    @SuppressWarnings("unused")
    @DatabaseField(columnName = "radius")
    protected double mRadius;

    @Override
    final public String getAreaType() {
        return "G";
    }

    /**
     * Prints the inherited area fields, then center and radius, as one parenthesised list.
     */
    public String toString() {
        return String
                .format("(%s (id \"%s\") (name \"%s\") (address \"%s\") (group-id \"%s\") (timezone %s) (start %s) (end %s) (updated-at %s) (schedule %s) (rules %s) (latitude %s) (longitude %s) (radius %s))",
                        this.getClass().getName(), this.id(), this.name(), this.address(),
                        this.groupId(), this.getTimezone(), this.startDatetime(),
                        this.endDatetime(), this.lastUpdatedDatetime(),
                        this.getSchedule(), this.rules().toString(),
                        this.centerLatitude(), this.centerLongitude(), this.radius());
    }

    /**
     * Builds a Play Services geofence from this area, or null when no rule needs a transition.
     */
    final public Geofence buildNativeGeofence() {

        // Union of every rule antecedant's trigger flags, passed unchanged to setTransitionTypes;
        // a rule with enter flags plus one with exit flags gives both.
        int transitionTypes = 0;
        for (ElderexRule rule: this.rules()) {
            transitionTypes |= rule.antecedant().triggerFlags();
        }

        // No rule needs a transition, so no geofence is built and callers get null.
        if (transitionTypes == 0)
            return null;

        final Geofence.Builder builder = new Geofence.Builder();
        // The area id becomes the request id, so a reported transition can be matched back to this
        // area.
        builder.setRequestId(this.id());
        // Radius is kilometres, and Play Services wants metres: 0.5 becomes 500 metres.
        builder.setCircularRegion(mCenterLatitude, mCenterLongitude, (float) (this.mRadius * 1000));
        // The geofence lasts from now until the area's end; an area without an end never expires.
        builder.setExpirationDuration(this.mEndDatetime == null ? Geofence.NEVER_EXPIRE : this.mEndDatetime.getTime() - System.currentTimeMillis());
        builder.setTransitionTypes(transitionTypes);

        return builder.build();
    }

    /**
     * Geofences are handled by the shared SDK instance's geofence manager; any exception from that
     * lookup propagates to the caller.
     */
    @Override
    final public ElderexAreaManager getAreaManager() throws Exception {

        return ElderexSDK.requireSharedInstance().getGeofenceManager();
    }
}
