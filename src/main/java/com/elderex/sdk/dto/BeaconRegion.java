/*
 * Area subtype that adds the proximity_uid, major and minor beacon identifiers as strings and lat
 * and lng as boxed Doubles, which stay null when absent.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class BeaconRegion extends Area {

	/**
	 * proximity uid
	 */
	@SerializedName("proximity_uid")
	public String proximity_uid;

	/** 
	 * major
	 */
	@SerializedName("major")
	public String major;

	/** 
	 * minor
	 */
	@SerializedName("minor")
	public String minor;

	/**
	 * latitude
	 */
	@SerializedName("lat")
	public Double lat;

	/**
	 * longitude
	 */
	@SerializedName("lng")
	public Double lng;

}
