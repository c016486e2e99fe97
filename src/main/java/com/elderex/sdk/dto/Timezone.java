package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Timezone details as sent by the server; boxed fields are null when the key is absent.
 */
public class Timezone {

	/**
	 * timezone id
	 */
	@SerializedName("zone")
	public String zone;

	/**
	 * title
	 */
	@SerializedName("title")
	public String title;

	/**
	 * time offset
	 */
	@SerializedName("offset")
	public Integer offset;

	/**
	 * UTC offset
	 */
	@SerializedName("utc_offset")
	public Integer utc_offset;

	/**
	 * daylight saving
	 */
	@SerializedName("dst")
	public Boolean dst;

}
