package com.elderex.sdk;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.Timezone;

/**
 * ElderexTimezone entity class, stored in the database.
 */
@DatabaseTable(tableName = "Timezone")
public class ElderexTimezone
{
	/**
	 * Generated key, so several rows may share the same zone.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	protected transient long id;

	@DatabaseField(columnName = "zone")
	private String zone;

	@DatabaseField(columnName = "title")
	private String title;

	@DatabaseField(columnName = "offset")
	private int offset;

	@DatabaseField(columnName = "utc_offset")
	private int utcOffset;

	@DatabaseField(columnName = "dst")
	private boolean dst;

	/**
	 *  Default constructor
	 */
	public ElderexTimezone()
    {
    }

	/**
	 * getter for the offset of the timezone.
	 * @return int
	 */
	public final int getOffset()
    {
        return offset;
    }

	public final String zoneId()
    {
        return zone;
    }

	/**
	 * getter for human readable desciption of timezone.
	 * @return String
	 */
	public final String getTitle()
    {
        return title;
    }

	/**
	 * Constructor from the transfer object
	 * @param timezone {@link com.elderex.sdk.dto.Timezone}
	 */
	public ElderexTimezone(Timezone timezone)
    {
        // Copies every DTO field. A null timezone throws a NullPointerException.
        zone = timezone.zone;
        title = timezone.title;
        offset = timezone.offset;
        utcOffset = timezone.utc_offset;
        dst = timezone.dst;
    }
}
