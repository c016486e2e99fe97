/*
 * ORMLite maps each Metadata object to one row, keyed by a caller-supplied string id. The row
 * holds a validity datetime and a circle given by a center latitude, a center longitude and a
 * radius. All five columns are declared not-null. The getters and setters only read and write the
 * mapped fields; nothing here checks ranges or expiry.
 */
package com.elderex.sdk.area;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * ORM-mapped persistence class that stores 'Metadata' table data.
 */
@DatabaseTable(tableName = "Metadata")
public class Metadata {

    /**
     * Primary key chosen by the caller, not generated, so saving another object with the same id
     * targets the same row.
     */
    @DatabaseField(columnName = "id", canBeNull = false, id = true)
    protected String mId;
    
    /**
     * Stored with ORMLite's DATE type, so the column keeps the full java.util.Date value.
     */
    @DatabaseField(columnName = "validUntilDatetime", canBeNull = false, dataType = DataType.DATE)
    protected Date mValidUntilDatetime;
    
    @DatabaseField(columnName = "centerLatitude", canBeNull = false)
    protected double mCenterLatitude;
    
    @DatabaseField(columnName = "centerLongitude", canBeNull = false)
    protected double mCenterLongitude;
    
	@DatabaseField(columnName = "radius", canBeNull = false)
	protected double mRadius;

    /**
     * ORMLite builds objects from rows by reflection and needs a public no-argument constructor;
     * fields are then filled from the columns.
     */
    public Metadata() { // needed by ormlite to construct objects with by reflection
	}

    /**
     * Constructor
     * @param  newId ID of metadata
     */
	public Metadata(String newId) {
		// Only the id is set; the remaining fields keep their defaults (null date, zeros) until
		// the setters run.
		mId = newId;
	}
    
    public final Date getValidUntilDatetime() {
		return mValidUntilDatetime;
	}

	public final void setValidUntilDatetime(Date mValidUntilDatetime) {
		this.mValidUntilDatetime = mValidUntilDatetime;
	}

	public final double getCenterLatitude() {
		return mCenterLatitude;
	}

	public final void setCenterLatitude(double mCenterLatitude) {
		this.mCenterLatitude = mCenterLatitude;
	}

	public final double getCenterLongitude() {
		return mCenterLongitude;
	}

	public final void setCenterLongitude(double mCenterLongitude) {
		this.mCenterLongitude = mCenterLongitude;
	}

	public final double getRadius() {
		return mRadius;
	}

	public final void setRadius(double mRadius) {
		this.mRadius = mRadius;
	}

	@Override
    public String toString() {
        // Prints coordinates with nine decimals and the radius with three, e.g. a radius of 12.5
        // appears as "(radius 12.500)".
        return String.format("(%s (id \"%s\") (validUntilDatetime %s) (centerLatitude %.9f) (centerLongitude %.9f) (radius %.3f))", 
        		getClass().getName(), 
        		mId, 
        		mValidUntilDatetime, 
        		mCenterLatitude, 
        		mCenterLongitude, 
        		mRadius);
    }
}
