package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Configures the way rule is triggered. 
 */
public class Rule {

	/**
	 * trigger event of the rule
	 */
	@SerializedName("trigger")
	public String trigger;


	/**
	 * minimum number of events
	 */
	@SerializedName("min_events")
	public String min_events; 


	/**
	 * maximum number of events
	 */
	@SerializedName("max_events")
	public String max_events; 

	/**
	 * minimum number of group events
	 */
	@SerializedName("min_group_events")
	public String min_group_events;


	/**
	 * maximum number of group events
	 */
	@SerializedName("max_group_events")
	public String max_group_events;  



	/**
	 * latch time
	 */
	@SerializedName("latch_time")
	public String latch_time;

	/**
	 * proximity
	 */
	@SerializedName("proximity")
	public String proximity;  
}
