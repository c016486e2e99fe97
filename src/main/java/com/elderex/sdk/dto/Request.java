/*
 * Parameters of a list request: API version, namespace, and lat, lng and radius values; both
 * response types carry one as query_params.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Request {

	/**
	 * api version
	 */
	@SerializedName("api_version")
	public String api_version;

	/**
	 * namespace
	 */
	@SerializedName("namespace")
	public String namespace;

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
