package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Vector;

/**
 * Shared fields of Geofence and BeaconRegion, filled by Gson from the annotated keys; Date fields
 * follow the date format set on the Gson instance that reads them.
 */
public class Area {

	/**
	 * area id
	 */
	@SerializedName("id")
	public String id;

	/**
	 * area group id
	 */
	@SerializedName("group_id")
	public String group_id;

	/**
	 * area name
	 */
	@SerializedName("name")
	public String name;

	/**
	 * area address
	 */
	@SerializedName("address")
	public String address;

	/**
	 * start date
	 */
	@SerializedName("start")
	public Date start;

	/**
	 * end date
	 */
	@SerializedName("end")
	public Date end;

	/**
	 * timezone
	 */
	@SerializedName("timezone")
	public Timezone timezone;

	/**
	 * schedule
	 */
	@SerializedName("schedule")
	public Schedule schedule;

	/**
	 * last update date
	 */
	@SerializedName("updated_at")
	public Date updated_at;

	/**
	 * rules
	 */
	@SerializedName("rules_actions")
	public Vector<RuleAction> rules_actions;

}
