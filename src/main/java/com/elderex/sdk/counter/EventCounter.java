/*
 * ORMLite row in the EventCounter table that tallies how often one event type occurred for one
 * area. The area key, area id and event type together identify a tally, and counter holds its
 * current count.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EventCounter")
public class EventCounter {

    /**
     * The database generates this key; the persistor never sets it directly.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    protected transient long id;
    @DatabaseField(columnName = "areaKey")
    protected String areaKey;
    @DatabaseField(columnName = "areaId")
    protected String areaId;
    /**
     * The Java field is named event, but queries must use the column name "eventType".
     */
    @DatabaseField(columnName = "eventType")
    protected int event;
    @DatabaseField(columnName = "counter")
    protected int counter;

    public String getAreaKey() {
        return areaKey;
    }

    public void setAreaKey(String areaKey) {
        this.areaKey = areaKey;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
