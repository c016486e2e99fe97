/*
 * Keeps the EventGroupCounter tallies, working the same way as EventCounterPersistor but with
 * groupId as a fourth matching column. save() finds the row for area key, area id, event type and
 * group and adds one to its count, inserting the caller's object as a new row with count 1 when
 * none exists. count() returns the stored count, or 0 when no row matches. One shared instance
 * holds the DbHelper obtained from OpenHelperManager.
 */
package com.elderex.sdk.counter;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;
import java.util.List;

//TODO: This class looks identical as DAO class.
// Question: Wouldnt just one DAO for both classes be enough?
public class EventGroupCounterPersistor {

    private DbHelper dbHelper;
    private static EventGroupCounterPersistor instance;

    /**
     * Lazily created on first call; later calls get the same instance whatever context they pass.
     */
    public static EventGroupCounterPersistor getInstance(Context context) {
        if (instance == null) {
            instance = new EventGroupCounterPersistor(context);
        }
        return instance;
    }

    private EventGroupCounterPersistor(Context context) {
        dbHelper = OpenHelperManager.getHelper(context, DbHelper.class);
    }

    public final void save(EventGroupCounter eventCounter) throws SQLException {
        // All four columns must match, so the same area and event in two groups keep two separate
        // rows.
        PreparedQuery<EventGroupCounter> preparedQuery = dbHelper.getEventGroupCounterDao().queryBuilder().where()
                .eq("areaKey", eventCounter.getAreaKey())
                .and().eq("areaId", eventCounter.getAreaId())
                .and().eq("eventType", eventCounter.getEvent())
                .and().eq("groupId", eventCounter.getGroupId()).prepare();
        List<EventGroupCounter> eventCounterList = dbHelper.getEventGroupCounterDao().query(preparedQuery);
        // Only the first match counts if several rows share the same four keys.
        EventGroupCounter result = eventCounterList.isEmpty() ? null : eventCounterList.get(0);
        if (result == null)
            result = eventCounter;
        // Example: a stored count of 2 becomes 3; a fresh counter starting at 0 becomes 1.
        result.setCounter(result.getCounter() + 1);
        // The fresh object has no generated id yet, so it is inserted; a fetched row is updated.
        dbHelper.getEventGroupCounterDao().createOrUpdate(result);
    }

    public final int count(EventGroupCounter eventCounter) throws SQLException {
        int count = 0;
        PreparedQuery<EventGroupCounter> preparedQuery = dbHelper.getEventGroupCounterDao().queryBuilder().where()
                .eq("areaKey", eventCounter.getAreaKey())
                .and().eq("areaId", eventCounter.getAreaId())
                .and().eq("eventType", eventCounter.getEvent())
                .and().eq("groupId", eventCounter.getGroupId()).prepare();
        List<EventGroupCounter> eventCounterList = dbHelper.getEventGroupCounterDao().query(preparedQuery);
        // Returns 0 when no row matches the four keys.
        if (!eventCounterList.isEmpty())
            count = eventCounterList.get(0).getCounter();
        return count;
    }

}
