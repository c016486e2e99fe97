package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * breaks reuses Week; specific_days stays untyped, so Gson yields raw maps, lists or primitives.
 */
public class Schedule {

	/**
	 * week schedule
	 */
	@SerializedName("week")
	public Week week;

	/**
	 * breaks within the week schedule
	 */
	@SerializedName("breaks")
	public Week breaks;

	/**
	 * specific days
	 */
	@SerializedName("specific_days")
	public Object specific_days;
}
