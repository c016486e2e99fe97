/*
 * Saves, lists and deletes LogBackup rows keyed by upload URL through a DbHelper obtained from
 * OpenHelperManager. SQL errors are printed and swallowed, so callers get false, an empty list, or
 * silently kept rows instead of an exception. Each instance takes a helper reference that the
 * caller must give back with OpenHelperManager.releaseHelper, as LogPostRequest does after every
 * use.
 */
package com.elderex.sdk.log;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.AppLog;

public class LogBackupPersistor {

    private DbHelper dbHelper;
    
    /**
     * OpenHelperManager counts getHelper calls, so each construction must be matched by exactly
     * one releaseHelper call.
     */
    public LogBackupPersistor(final Context context) {
    	dbHelper = OpenHelperManager.getHelper(context, DbHelper.class);
    }
    
    /**
     * A null item still inserts a row, but that row's url is null, so getItems for any URL does
     * not return it.
     */
    public final boolean addItem(final LogItem logItem, final String url) {
    	boolean result = false;
    	try {
            Dao<LogBackup, Long> dao = dbHelper.getLogBackupDao();
            
            CreateOrUpdateStatus stat = dao.createOrUpdate(new LogBackup(url, logItem));
            AppLog.verbose("LogBackupPersistor", "in add item create entry " + stat.isCreated());
            // Returns true only when createOrUpdate reports an inserted row.
            result = stat.isCreated();
            
    	} catch (SQLException e) {
            e.printStackTrace();
    	} 
        
        return result;
    }
    
    public final List<LogItem> getItems(final String url) {
    	List<LogItem> result = new ArrayList<LogItem>();
    	
    	try {
    		Dao<LogBackup, Long> dao = dbHelper.getLogBackupDao();
    		Where<LogBackup, Long> builder = dao.queryBuilder().where();
        
    		PreparedQuery<LogBackup> query = builder.eq("url", url).prepare();
    		List<LogBackup> logList = dao.query(query);
    		
    		Iterator<LogBackup> iter = logList.iterator();
    		// Only SQLException is caught, so a row whose JSON fails to parse throws
    		// JsonSyntaxException out of this method.
    		while (iter.hasNext()) {
    			// Rows saved from a null item hold null JSON, which fromJson turns into null, so
    			// the list may contain nulls.
    			result.add(LogItem.fromJson(iter.next().getLogJson()));
    		}
    	
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
        
        return result;
    }
    
    /**
     * restoreBackup calls this right after getItems so that restored rows are not queued a second
     * time; if the delete fails, the rows stay and are read again on the next restore.
     */
    public final void clear(final String url) {
    	try {
    		DeleteBuilder<LogBackup, Long> builder = 
    				dbHelper.getLogBackupDao().deleteBuilder();
    		
    		// Only the backups for url are removed, the rows that getItems(url) reads.
    		builder.where().eq("url", new SelectArg(url));
    		dbHelper.getLogBackupDao().delete(builder.prepare());
    		
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
    }
    
}
