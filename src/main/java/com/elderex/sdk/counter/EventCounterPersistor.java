/*
 * Keeps the EventCounter tallies in the database. save() looks up the row with the same area key,
 * area id and event type and adds one to it. count() reads that row's count back. One shared
 * instance holds the DbHelper obtained from ORMLite's OpenHelperManager.
 */
package com.elderex.sdk.counter;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;
import java.util.List;

public class EventCounterPersistor {

    private DbHelper dbHelper;
    private static EventCounterPersistor instance;

    /**
     * Lazily creates the single instance; the context of the first call supplies the helper, and
     * later contexts are ignored.
     */
    public static EventCounterPersistor getInstance(Context context) {
        if (instance == null) {
            instance = new EventCounterPersistor(context);
        }
        return instance;
    }

    private EventCounterPersistor(Context context) {
        dbHelper = OpenHelperManager.getHelper(context, DbHelper.class);
    }

    public final void save(EventCounter eventCounter) throws SQLException {
        // Selects rows matching all three identifying columns of the given counter.
        PreparedQuery<EventCounter> preparedQuery = dbHelper.getEventCounterDao().queryBuilder().where()
                .eq("areaKey", eventCounter.getAreaKey())
                .and().eq("areaId", eventCounter.getAreaId())
                .and().eq("eventType", eventCounter.getEvent()).prepare();
        List<EventCounter> eventCounterList = dbHelper.getEventCounterDao().query(preparedQuery);
        // Only the first match is used if several rows share the same key.
        EventCounter result = eventCounterList.isEmpty() ? null : eventCounterList.get(0);
        if (result == null)
            result = eventCounter;
        // Example: a stored count of 4 becomes 5; a new counter starting at 0 is saved with 1.
        result.setCounter(result.getCounter() + 1);
        // A new object still has no generated id, so createOrUpdate inserts it; a fetched row is
        // updated in place.
        dbHelper.getEventCounterDao().createOrUpdate(result);
    }

    /**
     * Uses the same three-column match as save() and returns 0 when no row exists.
     */
    public final int count(EventCounter eventCounter) throws SQLException {
        int count = 0;
        PreparedQuery<EventCounter> preparedQuery = dbHelper.getEventCounterDao().queryBuilder().where()
                .eq("areaKey", eventCounter.getAreaKey())
                .and().eq("areaId", eventCounter.getAreaId())
                .and().eq("eventType", eventCounter.getEvent()).prepare();
        List<EventCounter> eventCounterList = dbHelper.getEventCounterDao().query(preparedQuery);
        if (!eventCounterList.isEmpty())
            count = eventCounterList.get(0).getCounter();
        return count;
    }

}
