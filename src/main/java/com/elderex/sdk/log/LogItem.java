/*
 * Log record that its constructors fill with either a rule kind and action type or a geofence
 * event, region type and area id, plus a device id. Every constructor first delegates to the char
 * constructor. toJson and fromJson convert the record to and from JSON with a new Gson on each
 * call. LogBackup stores that text and LogPostRequest posts it.
 */
package com.elderex.sdk.log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.ActionType;
import unnamed.GeofenceEvent;
import unnamed.LogItemData;
import unnamed.RegionType;
import unnamed.ReportMode;
import unnamed.RuleKind;

/**
 * LogItem implements the logItem structure.
 * 
 */
public class LogItem {

    /**
     * Gson reads and writes these private fields under their Java names, so renaming one changes
     * the posted JSON and leaves that field null when older backups are read.
     */
    private RuleKind ruleKind;
    private ActionType actionType;
    private GeofenceEvent event;
    private RegionType regionType;
    private String areaId;
    private String udid;

    public static void warmUp() {
    }
    
    public static void shutDown() {
    }
    
    
	public LogItem() {
		this('\0');
		new LogItemData();
	}

	public LogItem(byte b) {
		this('\0');
		new LogItemData();
	}

	/**
	 * Rule or action report; event, regionType and areaId stay null.
	 */
	public LogItem(RuleKind ruleKind, ActionType actionType, String udid) {
		this('\0');
		this.ruleKind = ruleKind;
		this.actionType = actionType;
		this.udid = udid;
	}

	/**
	 * Geofence event report; ruleKind and actionType stay null.
	 */
	public LogItem(GeofenceEvent event, RegionType regionType, String areaId, String udid) {
		this('\0');
		this.event = event;
		this.regionType = regionType;
		this.areaId = areaId;
		this.udid = udid;
	}

	public LogItem(char c) {
		final Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		final Date reportDate = new Date(rightNow.getTimeInMillis());
		final SimpleDateFormat fmt = 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", 
						Locale.getDefault());
		
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		fmt.format(reportDate);
		ReportMode reportMode = ReportMode.log;
	}

    /**
     * Gson writes this object's non-transient fields; LogBackup stores this text and fromJson
     * reads it back.
     */
    public final String toJson() {
        return new Gson().toJson(this);
    }
    
    /**
     * Inverse of toJson; a null input yields null and malformed JSON throws JsonSyntaxException.
     */
    public static LogItem fromJson(final String json) {
        return new Gson().fromJson(json, LogItem.class);
    }
}
