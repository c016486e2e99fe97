package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Rule action read by Gson; each field holds the JSON string under the key named in its
 * annotation.
 */
public class Action {

	/**
	 * Notification to display to the user.
	 */
	@SerializedName("notify_user")
	public String notify_user;

	/**
	 * Server notification.
	 */
	@SerializedName("notify_server")
	public String notify_server;

	/**
	 * URL to open.
	 */
	@SerializedName("open_url")
	public String open_url;

	/**
	 * PBK namespace to open.
	 */
	@SerializedName("open_pbk")
	public String open_pbk;
}
