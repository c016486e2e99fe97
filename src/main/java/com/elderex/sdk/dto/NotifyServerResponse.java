package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Reply holding a server decision string plus the same notify_user, open_url and open_pbk keys as
 * Action.
 */
public class NotifyServerResponse {

	/**
	 * version
	 */
	@SerializedName("version")
	public String version; 

	/**
	 * decision of the server
	 */
	@SerializedName("decision")
	public String decision; 

	/**
	 * Notification string to display to the user 
	 */
	@SerializedName("notify_user")
	public String notify_user; 

	/**
	 * Web URL if “open_url” action is requested
	 */
	@SerializedName("open_url")
	public String open_url;

	/**
	 * PBK Namespace if “open_pbk” action is requested
	 */
	@SerializedName("open_pbk")
	public String open_pbk;
}
