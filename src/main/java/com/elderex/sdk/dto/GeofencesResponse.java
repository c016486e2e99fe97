/*
 * Object that GsonGeofencesResponseParser.parse builds; valid_until is read with that parser's
 * date pattern, and each u_geofences entry becomes a Geofence.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Vector;

public class GeofencesResponse {

	/**
	 * version
	 */
	@SerializedName("version")
	public String version;

	/**
	 * valid until
	 */
	@SerializedName("valid_until")
	public Date valid_until;

	/**
	 * request
	 */
	@SerializedName("query_params")
	public Request query_params;

	/**
	 * geofences
	 */
	@SerializedName("u_geofences")
	public Vector<Geofence> u_geofences;
}
