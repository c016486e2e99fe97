/*
 * Reply to a beacon list request: a version string, a valid_until date, the query parameters read
 * into a Request, and BeaconRegion entries under u_beacons.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Vector;

public class BeaconsResponse {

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
	 * beacons
	 */
	@SerializedName("u_beacons")
	public Vector<BeaconRegion> u_beacons;
}
