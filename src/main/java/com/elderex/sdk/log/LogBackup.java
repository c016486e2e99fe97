/*
 * ORMLite row storing one LogItem as JSON text together with the upload URL it was meant for;
 * LogBackupPersistor writes and reads these rows.
 */
package com.elderex.sdk.log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class LogBackup {

	@DatabaseField(columnName = "id", generatedId = true)
    protected transient long id;
	
	@DatabaseField(columnName = "url", dataType = DataType.STRING)
	protected String url;
	
	@DatabaseField(columnName = "logJson", dataType = DataType.STRING)
	protected String logJson;
	
	public LogBackup(final String url, final LogItem logItem) {
		// With a null item, both url and logJson stay null.
		if(logItem != null) {
			this.logJson = logItem.toJson();
			this.url = url;
		}
	}

	/**
	 * ORMLite needs a no-argument constructor to build the rows it reads.
	 */
	public LogBackup() {
	}

    public final String getLogJson() {
        return logJson;
    }
}
