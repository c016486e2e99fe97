/*
 * Keeps the SDK's geofences and beacon regions, with their rules, schedules and timezones, plus
 * counters, namespaces, metadata and log backups, in one SQLite database through ORMLite. Each
 * table has a DAO field that is filled on first use and cleared by close(), so later calls fetch
 * fresh DAOs. Saving an area writes its timezone, schedule, time-in-week entries and rules before
 * the area row itself, and deletion walks the same pieces. The list-level saves replace the stored
 * geofences or beacon regions and write the metadata inside one transaction. Save and delete
 * methods log and rethrow, while query methods log SQL errors and return an empty list, null or a
 * default object. A static helper copies the raw database file to external storage.
 */
package com.elderex.sdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexBeaconRegion;
import com.elderex.sdk.ElderexGeofence;
import com.elderex.sdk.ElderexOpenInterval;
import com.elderex.sdk.ElderexRule;
import com.elderex.sdk.ElderexTimezone;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.area.Namespace;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.ElderexNotificationsCounter;
import com.elderex.sdk.log.LogBackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppLog;
import unnamed.Uuid;

public class DbHelper extends OrmLiteSqliteOpenHelper {
    private static final String databaseName = "elderex.db";
    /**
     * Passed to the open helper. When an existing database has a lower version, onUpgrade drops
     * and recreates every table, so raising this number erases all stored rows.
     */
    private static final int databaseVersion = 11;

    /**
     * Cached DAOs stay null until their getter first calls getDao. For the notifications counter
     * and namespace DAOs, the method that uses them does this instead. close() sets them all back
     * to null.
     */
    private Dao<ElderexGeofence, String> geofenceDao = null;
    private Dao<ElderexBeaconRegion, String> beaconRegionDao = null;
    private Dao<ElderexRule, String> ruleDao = null;
    private Dao<ElderexRule.Antecedant, Integer> antecedantDao = null;
    private Dao<ElderexRule.Action, Integer> actionDao = null;
    private Dao<ElderexTimezone, Integer> timezoneDao = null;
    private Dao<ElderexOpenInterval, Integer> openIntervalDao = null;
    private Dao<ElderexOpenInterval.ElderexTimeInWeek, Integer> timeInWeekDao = null;
    private Dao<ElderexNotificationsCounter, Integer> notificationsCounterDao = null;
    private Dao<EventCounter, Integer> eventCounterDao = null;
    private Dao<EventGroupCounter, Integer> eventGroupCounterDao = null;
    private Dao<Namespace, String> namespaceDao = null;
    private Dao<Metadata, String> metadataDao = null;
    private Dao<LogBackup, Long> logBackupDao = null;

    /**
     * Opens elderex.db with the default cursor factory (null) and the version above.
     */
    public DbHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Creates one table per persisted class on a fresh database. Any SQLException is logged and
     * rethrown unchecked, so a failed create surfaces to whoever is opening the database.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase,
            ConnectionSource connectionSource) {
        try {
            AppLog.info(DbHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, ElderexGeofence.class);
            TableUtils.createTable(connectionSource, ElderexBeaconRegion.class);
            TableUtils.createTable(connectionSource, ElderexRule.class);
            TableUtils.createTable(connectionSource, ElderexRule.Antecedant.class);
            TableUtils.createTable(connectionSource, ElderexRule.Action.class);
            TableUtils.createTable(connectionSource, ElderexOpenInterval.class);
            TableUtils.createTable(connectionSource, ElderexOpenInterval.ElderexTimeInWeek.class);
            TableUtils.createTable(connectionSource, ElderexTimezone.class);
            TableUtils.createTable(connectionSource, ElderexNotificationsCounter.class);
            TableUtils.createTable(connectionSource, EventCounter.class);
            TableUtils.createTable(connectionSource, EventGroupCounter.class);
            TableUtils.createTable(connectionSource, Namespace.class);
            TableUtils.createTable(connectionSource, Metadata.class);
            TableUtils.createTable(connectionSource, LogBackup.class);
        } catch (SQLException e) {
            AppLog.error(DbHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Does no migration. For any old/new version pair it drops all fourteen tables, with
     * ignoreErrors set so a missing table does not stop it, then calls onCreate. All stored areas,
     * rules, counters and log backups are therefore lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
            ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            AppLog.info(DbHelper.class.getName(), "onUpgrade");
            TableUtils.dropTable(connectionSource, ElderexGeofence.class, true);
            TableUtils.dropTable(connectionSource, ElderexBeaconRegion.class, true);
            TableUtils.dropTable(connectionSource, ElderexRule.Antecedant.class, true);
            TableUtils.dropTable(connectionSource, ElderexRule.Action.class, true);
            TableUtils.dropTable(connectionSource, ElderexRule.class, true);
            TableUtils.dropTable(connectionSource, ElderexTimezone.class, true);
            TableUtils.dropTable(connectionSource, ElderexOpenInterval.ElderexTimeInWeek.class, true);
            TableUtils.dropTable(connectionSource, ElderexOpenInterval.class, true);
            TableUtils.dropTable(connectionSource, ElderexNotificationsCounter.class, true);
            TableUtils.dropTable(connectionSource, EventCounter.class, true);
            TableUtils.dropTable(connectionSource, EventGroupCounter.class, true);
            TableUtils.dropTable(connectionSource, Namespace.class, true);
            TableUtils.dropTable(connectionSource, Metadata.class, true);
            TableUtils.dropTable(connectionSource, LogBackup.class, true);
            // Recreating right after the drops leaves the schema matching the current entity
            // classes.
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            AppLog.error(DbHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the cached DAOs after the helper closes, so each getter calls getDao again once the
     * helper is reopened instead of handing out a DAO from before the close.
     */
    @Override
    public void close() {
        super.close();
        geofenceDao = null;
        ruleDao = null;
        antecedantDao = null;
        actionDao = null;
        beaconRegionDao = null;
        timezoneDao = null;
        openIntervalDao = null;
        timeInWeekDao = null;
        notificationsCounterDao = null;
        eventCounterDao = null;
        eventGroupCounterDao = null;
        namespaceDao = null;
        metadataDao = null;
        logBackupDao = null;
    }

    /**
     * Returns the cached geofence DAO and calls getDao only on the first call after construction
     * or close(). The other DAO getters below follow the same pattern.
     */
    public final Dao<ElderexGeofence, String> getGeofenceDao() throws SQLException {
        if (null == geofenceDao) {
            geofenceDao = getDao(ElderexGeofence.class);
        }
        return geofenceDao;
    }

    private Dao<ElderexBeaconRegion, String> getBeaconRegionDao() throws SQLException {
        if (null == beaconRegionDao) {
            beaconRegionDao = getDao(ElderexBeaconRegion.class);
        }
        return beaconRegionDao;
    }

    private Dao<ElderexRule, String> getRuleDao() throws SQLException {
        if (null == ruleDao) {
            ruleDao = getDao(ElderexRule.class);
        }
        return ruleDao;
    }

    private Dao<ElderexRule.Action, Integer> getActionDao() throws SQLException {
        if (null == actionDao) {
            actionDao = getDao(ElderexRule.Action.class);
        }
        return actionDao;
    }
    private Dao<ElderexRule.Antecedant, Integer> getAntecedantDao() throws SQLException {
        if (null == antecedantDao) {
            antecedantDao = getDao(ElderexRule.Antecedant.class);
        }
        return antecedantDao;
    }
    private Dao<ElderexTimezone, Integer> getTimezoneDao() throws SQLException {
        if (null == timezoneDao) {
            timezoneDao = getDao(ElderexTimezone.class);
        }
        return timezoneDao;
    }
    private Dao<ElderexOpenInterval, Integer> getOpenIntervalDao() throws SQLException {
        if (null == openIntervalDao) {
            openIntervalDao = getDao(ElderexOpenInterval.class);
        }
        return openIntervalDao;
    }
    private Dao<ElderexOpenInterval.ElderexTimeInWeek, Integer> getTimeInWeekDao() throws SQLException {
        if (null == timeInWeekDao) {
            timeInWeekDao = getDao(ElderexOpenInterval.ElderexTimeInWeek.class);
        }
        return timeInWeekDao;
    }
    public final Dao<EventCounter, Integer> getEventCounterDao() throws SQLException {
        if (null == eventCounterDao) {
            eventCounterDao = getDao(EventCounter.class);
        }
        return eventCounterDao;
    }
    public final Dao<EventGroupCounter, Integer> getEventGroupCounterDao() throws SQLException {
        if (null == eventGroupCounterDao) {
            eventGroupCounterDao = getDao(EventGroupCounter.class);
        }
        return eventGroupCounterDao;
    }
    private Dao<Metadata, String> getMetadataDao() throws SQLException {
        if (null == metadataDao) {
            metadataDao = getDao(Metadata.class);
        }
        return metadataDao;
    }
    public final Dao<LogBackup, Long> getLogBackupDao() throws SQLException {
        if (null == logBackupDao) {
            logBackupDao = getDao(LogBackup.class);
        }
        return logBackupDao;
    }
    /**
     * Log tag for the instance methods. copyDatabase is static, so it declares its own local tag.
     */
    private final String TAG = "elderex.DbHelper";

    /**
     * Inserts or updates one time-in-week row by its id. A failure is logged and rethrown
     * unchanged, so it reaches the callers' catch blocks and any enclosing transaction.
     */
    private void saveTimeInWeek(ElderexOpenInterval.ElderexTimeInWeek timeInWeek) throws SQLException {
        AppLog.verbose(TAG, String.format("(createOrUpdate (timeInWeek %s))", timeInWeek));
        try {
            this.getTimeInWeekDao().createOrUpdate(timeInWeek);
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while creating or updating (timeInWeek %s) caught (exception %s))", timeInWeek, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes everything an area depends on, but not the area row itself; saveBeaconRegion and
     * saveGeofence write that afterwards. The order is timezone, schedule, the schedule's
     * time-in-week entries, then, for each rule, its action, its antecedant and finally the rule.
     * The first SQLException stops the walk and propagates.
     */
    private void saveArea(ElderexArea area) throws SQLException {
        AppLog.verbose(TAG, String.format("(createOrUpdateArea (area %s))", area));
        this.getTimezoneDao().createOrUpdate(area.getTimezone());

        // OpenInterval:
        ElderexOpenInterval schedule = area.getSchedule();

        AppLog.verbose(TAG, String.format("(createOrUpdate (schedule %s))", schedule));
        this.getOpenIntervalDao().createOrUpdate(schedule);

        try {
            // Each entry gets its back-reference to the schedule before it is saved, so the stored
            // row points at the schedule just written. Opening, break and specific days are all
            // handled the same way.
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.openingDays()) {
                timeInWeek.setOpenInterval(schedule);
                saveTimeInWeek(timeInWeek);
            }
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.breakDays()) {
                timeInWeek.setOpenInterval(schedule);
                saveTimeInWeek(timeInWeek);
            }
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.specificDays()) {
                timeInWeek.setOpenInterval(schedule);
                saveTimeInWeek(timeInWeek);
            }
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while creating or updating (schedule %s) caught (exception %s))", schedule, e));
            e.printStackTrace();
            throw e;
        }

        for (ElderexRule rule : area.rules()) {
            AppLog.verbose(TAG, String.format("(createOrUpdate (rule %s))", rule));
            try {
                // The action and antecedant are written before the rule, so both already exist
                // when the rule row that refers to them is written.
                this.getActionDao().createOrUpdate(rule.action());
                this.getAntecedantDao().createOrUpdate(rule.antecedant());
                this.getRuleDao().createOrUpdate(rule);
            } catch (SQLException e) {
                AppLog.error(TAG, String.format("(while creating or updating (rule %s) caught (exception %s))", rule, e));
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Points every rule at this region before saveArea writes the rules, then writes the region
     * row last. An error from any step is logged once more here and rethrown.
     */
    public final void saveBeaconRegion(ElderexBeaconRegion region) throws SQLException {
        AppLog.verbose(TAG, String.format("(createOrUpdate (beaconRegion %s))", region));
        try {
            for (ElderexRule rule : region.rules()) {
                rule.setBeacon(region);
            }
            saveArea(region);
            this.getBeaconRegionDao().createOrUpdate(region);
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while creating or updating (beaconRegion %s) caught (exception %s))", region, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same sequence as saveBeaconRegion, except that each rule's geofence link is set instead of
     * its beacon link.
     */
    public final void saveGeofence(ElderexGeofence geofence) throws SQLException {
        AppLog.verbose(TAG, String.format("(createOrUpdate (geofence %s))", geofence));
        try {
            for (ElderexRule rule : geofence.rules()) {
                rule.setGeofence(geofence);
            }

            saveArea(geofence);
            this.getGeofenceDao().createOrUpdate(geofence);
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while creating or updating (geofence %s) caught (exception %s))", geofence, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Inserts or updates the metadata row keyed by its id. Errors are rethrown, so inside the
     * list-level saves they abort the transaction.
     */
    public final void saveMetadata(Metadata md) throws SQLException {
        AppLog.verbose(TAG, String.format("(createOrUpdate (metadata %s))", md));
        try {
            this.getMetadataDao().createOrUpdate(md);
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while creating or updating (metadata %s) caught (exception %s))", md, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Replaces the stored beacon regions with the given list and saves md, all in one ORMLite
     * transaction. If any delete or save throws, the batch rolls back and the exception is logged
     * and rethrown, leaving the previous set in place. For example, with three regions stored and
     * two passed in, the three are deleted along with their schedules, timezones and rules, and
     * then the two are saved. If listBeaconRegions hits a query error it returns an empty list, so
     * nothing is deleted before the saves.
     */
    public final void saveBeaconRegions(final List<ElderexBeaconRegion> beaconRegions,
            final Metadata md) throws Exception {
        AppLog.debug(TAG, String.format("(saveBeaconRegions %d beacons)", beaconRegions.size()));
        try {
            TransactionManager.callInTransaction(
                    this.getConnectionSource(), new Callable<Void>() {
                    public Void call() throws Exception {
                        for (ElderexBeaconRegion region : listBeaconRegions()) {
                            deleteBeaconRegion(region);
                        }

                        for (ElderexBeaconRegion region : beaconRegions) {
                            saveBeaconRegion(region);
                        }

                        saveMetadata(md);
                        return null;
                    }
                });
            // Reports the size of the input list, not a count of rows actually written.
            AppLog.info(TAG, "Created/updated: " + beaconRegions.size() + " new beacons.");
        } catch (Exception e) {
            AppLog.error(TAG, String.format("(saveBeaconRegions Transaction failed %s)", e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Geofence counterpart of saveBeaconRegions. Inside one transaction, each geofence returned by
     * listGeofences is deleted, the given ones are saved and md is written. Any failure rolls back
     * the whole batch before it is logged and rethrown.
     */
    public final void saveGeofences(
            final List<ElderexGeofence> geofences, final Metadata md) throws Exception {
        AppLog.debug(TAG, String.format("(saveGeofences %d geofences)", geofences.size()));
        try {
            TransactionManager.callInTransaction(
                    this.getConnectionSource(), new Callable<Void>() {
                    public Void call() throws Exception {
                        for (ElderexGeofence geofence : listGeofences()) {
                            deleteGeofence(geofence);
                        }

                        for (ElderexGeofence geofence : geofences) {
                            saveGeofence(geofence);
                        }

                        saveMetadata(md);
                        return null;
                    }
                });
            AppLog.info(TAG, "Created/updated: " + geofences.size() + " new geofences.");
        } catch (Exception e) {
            AppLog.error(TAG, String.format("(saveGeofences Transaction failed %s)", e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes the row matching this entry's id, then logs and rethrows on failure.
     */
    private void deleteTimeInWeek(ElderexOpenInterval.ElderexTimeInWeek timeInWeek) throws SQLException {
        AppLog.verbose(TAG, String.format("(delete (timeInWeek %s))", timeInWeek));
        try {
            this.getTimeInWeekDao().delete(timeInWeek);
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while deleting (timeInWeek %s) caught (exception %s))", timeInWeek, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes the schedule's opening, break and specific time-in-week entries before the schedule
     * row, the reverse of the order saveArea writes them. Only entries held in the loaded
     * schedule's lists are removed.
     */
    private void deleteOpenInterval(ElderexOpenInterval schedule) throws SQLException {
        AppLog.verbose(TAG, String.format("(delete (schedule %s))", schedule));
        try {
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.openingDays()) {
                    deleteTimeInWeek(timeInWeek);
            }
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.breakDays()) {
                deleteTimeInWeek(timeInWeek);
            }
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.specificDays()) {
                deleteTimeInWeek(timeInWeek);
            }

            this.getOpenIntervalDao().delete(schedule);
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while deleting (schedule %s) caught (exception %s))", schedule, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Removes the rule's action and antecedant, then the rule row itself.
     */
    private void deleteRule(ElderexRule rule) throws SQLException {
        AppLog.verbose(TAG, String.format("(delete (rule %s))", rule));
        try {
            this.getActionDao().delete(rule.action());
            this.getAntecedantDao().delete(rule.antecedant());
            this.getRuleDao().delete(rule);
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while deleting (rule %s) caught (exception %s))", rule, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Removes the region's timezone, its schedule with the schedule's entries, and its rules, and
     * only then the region row. The first SQLException aborts the remaining steps and is rethrown,
     * so inside saveBeaconRegions it rolls back the whole replacement.
     */
    public final void deleteBeaconRegion(ElderexBeaconRegion region) throws SQLException {
        AppLog.verbose(TAG, String.format("(delete (area %s))", region));
        try {
            this.getTimezoneDao().delete(region.getTimezone());
            deleteOpenInterval(region.getSchedule());
            for (ElderexRule rule : region.rules()) {
                deleteRule(rule);
            }
            this.getBeaconRegionDao().delete(region);
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while deleting (beaconRegion %s) caught (exception %s))", region, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Removes the geofence's schedule with its entries and its rules before the geofence row,
     * rethrowing the first SQLException.
     */
    public final void deleteGeofence(ElderexGeofence geofence) throws SQLException {
        AppLog.verbose(TAG, String.format("(delete (area %s))", geofence));
        try {
            deleteOpenInterval(geofence.getSchedule());
            for (ElderexRule rule : geofence.rules()) {
                deleteRule(rule);
            }
            this.getGeofenceDao().delete(geofence);
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while deleting (geofence %s) caught (exception %s))", geofence, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns every stored geofence. On a query error it logs and returns the empty list created
     * above, so a caller sees the same result as for an empty table.
     */
    public final List<ElderexGeofence> listGeofences() {
        AppLog.verbose(TAG, "(listGeofences)");
        List<ElderexGeofence> geofences = new ArrayList<ElderexGeofence>();
        try {
            geofences = this.getGeofenceDao().queryForAll();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while querying all geofences caught (exception %s))", e));
            e.printStackTrace();
        }
        return geofences;
    }

    /**
     * Loads the geofences whose id column is in ids; ids not found in the table are simply absent
     * from the result. Unlike listGeofences, a SQLException yields null. A geofence loaded without
     * a schedule is logged but still returned.
     */
    public final List<ElderexGeofence> findGeofencesById(List<String> ids) {
        List<ElderexGeofence> result = null;
        try {
            QueryBuilder<ElderexGeofence, String> qb = getGeofenceDao().queryBuilder();
            PreparedQuery<ElderexGeofence> pq = qb.where().in("id", ids).prepare();
            result = getGeofenceDao().query(pq);
            for (ElderexGeofence g : result) {
                if (g.getSchedule() == null) {
                    AppLog.error(TAG, "Loaded a geofence (id %s) without a schedule.", g.id());
                }
            }
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while querying geofences by id caught (exception %s))", e));
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Same contract as listGeofences: all regions, or an empty list after logging a query error.
     */
    public final List<ElderexBeaconRegion> listBeaconRegions() {
        AppLog.verbose(TAG, "(listBeaconRegions)");
        List<ElderexBeaconRegion> regions = new ArrayList<ElderexBeaconRegion>();
        try {
            regions = this.getBeaconRegionDao().queryForAll();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(while querying all beacon regions caught (exception %s))", e));
            e.printStackTrace();
        }
        return regions;
    }

    /**
     * Returns the regions that a sighted beacon belongs to. The UUID must match. A region with no
     * major matches any major and minor. A region with a major must match that major and then
     * either have no minor or match the minor too. For beacon (U, 5, 7), regions (U, null, null),
     * (U, 5, null) and (U, 5, 7) match, but (U, 5, 3) and (U, 4, null) do not. A SQLException
     * yields an empty list.
     */
    public final List<ElderexBeaconRegion> findBeaconRegionsMatchingBeacon(String proximityUuid, int major, int minor) {
        try {
            // The UUID is passed through Uuid and compared as its toString() form, so
            // stored values must use that same text form to match.
            Uuid uuid = new Uuid(proximityUuid);
            QueryBuilder<ElderexBeaconRegion, String> qb = getBeaconRegionDao().queryBuilder();
            // All clauses are built on this one Where, and the nested and/or calls combine the
            // clauses created inside them. The result is uuid = ? AND (major IS NULL OR (major = ?
            // AND (minor IS NULL OR minor = ?))).
            Where<ElderexBeaconRegion, String> where = qb.where();
            where.and(
                where.eq("proximity_uid", uuid.toString()),
                where.or(
                    where.isNull("major"),
                    where.and(
                        where.eq("major", major),
                        where.or(
                            where.isNull("minor"),
                            where.eq("minor", minor)
                        )
                    )
                )
            );
            List<ElderexBeaconRegion> beaconRegions = where.query();
            // Logs the generated SQL together with its arguments and the number of matches, which
            // helps when a stored UUID's text form does not line up.
            AppLog.verbose(TAG, "(findBeaconRegionsMatchingBeacon (proximityUuid %s) (major %s) (minor %s) (where %s) -> (%d results))",
                    uuid.toString(), major, minor, where.getStatement(), beaconRegions.size());
            return beaconRegions;
        } catch (SQLException e) {
            AppLog.error(TAG, "(while querying beacon regions matching beacon caught (exception %s))", e);
            e.printStackTrace();
        }
        return new ArrayList<ElderexBeaconRegion>();
    }
    
    /**
     * Empties ten tables: geofences, rules, antecedants, actions, beacon regions, timezones,
     * time-in-week entries and the three counter tables. Schedule, namespace, metadata and log
     * backup rows are left in place. Each table has its own try block, so a failure is logged and
     * the remaining tables are still cleared. No transaction wraps the deletes, and no error
     * reaches the caller.
     */
    public final void deleteAllRows() {
        // Error log format; its first argument is a short table label chosen for the log.
        final String deleteFailureTag = "(while deleting all rows from (table \"%s\") caught (exception %s))";
        try {
            this.getGeofenceDao().deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "geofence", e));
            e.printStackTrace();
        }
        try {
            this.getRuleDao().deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "rule", e));
            e.printStackTrace();
        }
        try {
            this.getAntecedantDao().deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "antecedant", e));
            e.printStackTrace();
        }
        try {
            this.getActionDao().deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "action", e));
            e.printStackTrace();
        }
        try {
            this.getBeaconRegionDao().deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "beacon", e));
            e.printStackTrace();
        }
        try {
            this.getTimezoneDao().deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "timezone", e));
            e.printStackTrace();
        }
        try {
            this.getTimeInWeekDao().deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "timeInWeek", e));
            e.printStackTrace();
        }
        try {
            // The notifications counter DAO has no getter, so it is cached here inline using the
            // same lazy pattern.
            if (null == notificationsCounterDao) {
                notificationsCounterDao = getDao(ElderexNotificationsCounter.class);
            }
            notificationsCounterDao.deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "counter", e));
            e.printStackTrace();
        }
        try {
            this.getEventCounterDao().deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "event", e));
            e.printStackTrace();
        }
        try {
            this.getEventGroupCounterDao().deleteBuilder().delete();
        } catch (SQLException e) {
            AppLog.error(TAG, String.format(deleteFailureTag, "eventCount", e));
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates the Namespace row built from id and namespace. The namespace DAO is
     * cached inline on first use. Any SQLException is logged and swallowed, so the caller is never
     * told that the write failed.
     */
    public final void saveNamespace(String id, String namespace) {
        try {
            if (null == namespaceDao) {
                namespaceDao = getDao(Namespace.class);
            }
            namespaceDao.createOrUpdate(new Namespace(id, namespace));
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(caught exception %s)", e));
            e.printStackTrace();
        }
    }
    
    /**
     * Never returns null. If no row has the given id, or the query fails, it returns a new
     * Metadata built from metadataId, and that object is not written to the database here.
     */
    public final Metadata loadMetadata(String metadataId) {
        try {
            Dao<Metadata, String> dao = this.getMetadataDao();
            QueryBuilder<Metadata, String> qb = dao.queryBuilder();
            Where<Metadata, String> where = qb.where();
            where.eq("id", metadataId);
            PreparedQuery<Metadata> pq = qb.prepare();

            // queryForFirst returns the first matching row, or null when nothing matches.
            Metadata md = dao.queryForFirst(pq);
            if (md != null) {
                return md;
            } else {
                return new Metadata(metadataId);
            }
        } catch (SQLException e) {
            AppLog.error(TAG, String.format("(caught exception %s)", e));
            e.printStackTrace();
            return new Metadata(metadataId);
        }
    }

    /**
     * Copies the database file to external storage as "elderex-<tag>.db". For example, tag "boot"
     * gives "elderex-boot.db", which replaces any earlier copy with that name. Nothing happens if
     * storage is not writable or the database file does not exist, and exceptions are only logged.
     */
    public static void copyDatabase(Context context, String tag) {
        final String TAG = "UBUDUDB.COPY";
        AppLog.info(TAG, String.format("(copy %s)", tag));
        try {
            // The source is under the data directory and the copy goes to the root of external
            // storage. Only the external directory's writability is checked before copying.
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                AppLog.info(TAG, String.format("(copy %s can-write)", tag));
                String packageName = context.getApplicationContext().getPackageName();
                // Builds data/<package>/databases/elderex.db relative to the data directory. The
                // doubled slashes collapse when File normalizes the path.
                String currentDBPath =
                    String.format("//data//%s//databases//%s", packageName, databaseName);
                String backupDBPath = String.format("elderex-%s.db", tag);
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    AppLog.info(TAG, String.format("(copy %s can-write (src %s) (dst %s))",
                        tag, currentDB.getPath(), backupDB.getPath()));
                    // The source channel is closed in the outer finally and the destination in the
                    // inner one, so both close even when the transfer throws. Opening the output
                    // stream truncates any earlier copy with the same name.
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    try {
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();
                        try {
                            // Copies src.size() bytes to the destination, starting at position 0,
                            // in one transferFrom call.
                            dst.transferFrom(src, 0, src.size());
                        }
                        finally {
                            dst.close();
                        }
                    }
                    finally {
                        src.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an I/O failure while opening or copying, ends up here and
            // is only logged. The done message below is logged whether or not the copy happened.
            AppLog.error(TAG, String.format("(copy %s (exception %s))", tag, e.toString()));
            e.printStackTrace();
        }
        AppLog.info(TAG, String.format("(copy %s done)", tag));
    }
}
