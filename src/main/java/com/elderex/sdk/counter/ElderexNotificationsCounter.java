/*
 * ORMLite row for the CounterNotification table holding a base date, a daily notification count
 * and a maximum.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "CounterNotification")
public class ElderexNotificationsCounter {

    /**
     * The database assigns the id on insert; transient only keeps it out of Java serialization.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    protected transient long id;
    @DatabaseField(columnName = "baseDate", dataType = DataType.DATE)
    protected Date mBaseDate;
    @DatabaseField(columnName = "dailyNotifiCounter")
    protected int counter;
    /**
     * The column is created with a database default of 1000.
     */
    @DatabaseField(columnName = "max", defaultValue = "1000")
    protected int max;
}
