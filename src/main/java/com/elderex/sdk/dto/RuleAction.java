/*
 * Pairs an id with a Rule and the Action it leads to; Area holds these in rules_actions.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class RuleAction {

	/**
	 * id
	 */
	@SerializedName("id")
	public String id;

	/**
	 * rule
	 */
	@SerializedName("rule")
	public Rule rule;

	/**
	 * action
	 */
	@SerializedName("action")
	public Action action;
}
