/*
 * Area subtype adding lat, lng and radius as boxed Doubles, each left null when the JSON omits it.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Geofence extends Area {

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

	/**
	 * radius
	 */
	@SerializedName("radius")
	public Double radius;

}
