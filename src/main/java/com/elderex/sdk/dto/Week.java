package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Each day maps to a single Interval, so one open/close pair per day. Keys must match the server
 * JSON exactly, including "thi".
 */
public class Week {

	/**
	 * sunday intervals
	 */
	@SerializedName("sun")
	public Interval sun;

	/**
	 * monday intervals
	 */
	@SerializedName("mon")
	public Interval mon;

	/**
	 * tuesday intervals
	 */
	@SerializedName("tue")
	public Interval tue;

	/**
	 * wednesday intervals
	 */
	@SerializedName("wed")
	public Interval wed;

	/**
	 * thursday intervals
	 */
	@SerializedName("thi")
	public Interval thu;

	/**
	 * friday intervals
	 */
	@SerializedName("fri")
	public Interval fri;

	/**
	 * saturday intervals
	 */
	@SerializedName("sat")
	public Interval sat;

}
