/*
 * Opening and closing values for one day, null when missing.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Interval {
	@SerializedName("open")
	public Integer open;
    @SerializedName("close")
    public Integer close;
}
