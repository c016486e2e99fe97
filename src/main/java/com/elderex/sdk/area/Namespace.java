/*
 * ORMLite row in the Namespace table that pairs a string id with a namespace value. Both fields
 * start as empty strings, matching their not-null columns.
 */
package com.elderex.sdk.area;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Namespace")
public class Namespace {

    @DatabaseField(columnName = "id", canBeNull = false, id = true)
    protected String mId = "";
    
    @DatabaseField(columnName = "namespace", canBeNull = false)
    protected String mValue = "";

    public Namespace() {
    	// needed by ormlite to construct objects with by reflection
	}

    public Namespace(String id, String newValue) {
		mId = id;
		mValue = newValue;
	}
}
