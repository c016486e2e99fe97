/*
 * EventCounter extended with a groupId, stored in its own EventGroupCounter table. ORMLite maps
 * the annotated inherited columns together with groupId. Each override reads or writes the same
 * inherited field as the base method; they only add final.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EventGroupCounter")
public class EventGroupCounter extends EventCounter {

    /**
     * The fourth key column: EventGroupCounterPersistor keeps a separate tally per group for the
     * same area and event.
     */
    @DatabaseField(columnName = "groupId")
    private String groupId;

    @Override
    public final String getAreaKey() {
        return areaKey;
    }

    @Override
    public final void setAreaKey(String areaKey) {
        this.areaKey = areaKey;
    }

    @Override
    public final String getAreaId() {
        return areaId;
    }

    @Override
    public final void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    @Override
    public final int getEvent() {
        return event;
    }

    @Override
    public final void setEvent(int event) {
        this.event = event;
    }

    @Override
    public final int getCounter() {
        return counter;
    }

    @Override
    public final void setCounter(int counter) {
        this.counter = counter;
    }

    public final String getGroupId() {
        return groupId;
    }
    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
