/*
 * Maps a policy record from JSON with Jackson, ignoring unknown keys. Each JSON key is bound to a
 * public field; three fixed attachment slots each hold an id, a full image URL and a thumbnail
 * URL. Being Serializable, it can be stored with Java serialization, for example in a Bundle.
 */
package com.jalsalin.module;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Policy implements Serializable {
	/**
	 * The JSON key "cupid" fills the field named id.
	 */
	@JsonProperty("cupid")
	public int id;

	/**
	 * Update and create times are ints, while push_time below is read as a String.
	 */
	@JsonProperty("update_time")
	public int updateTime;

	@JsonProperty("cid")
	public int cid;

	@JsonProperty("uid")
	public int uid;

	@JsonProperty("policy_name")
	public String name;

	@JsonProperty("policy_pay")
	public String pay;

	@JsonProperty("create_time")
	public int createTime;

	@JsonProperty("push_time")
	public String pushTime;

	/**
	 * Attachments are fixed at three numbered slots and not held as a list. A missing slot leaves
	 * its id at 0 and its URLs null.
	 */
	@JsonProperty("policy_attachment1_id")
	public int img1Id;

	@JsonProperty("policy_attachment1_url")
	public String img1;

	@JsonProperty("policy_attachment1_url_thumb")
	public String img1Thumb;

	@JsonProperty("policy_attachment2_id")
	public int img2Id;

	@JsonProperty("policy_attachment2_url")
	public String img2;

	@JsonProperty("policy_attachment2_url_thumb")
	public String img2Thumb;

	@JsonProperty("policy_attachment3_id")
	public int img3Id;

	@JsonProperty("policy_attachment3_url")
	public String img3;

	@JsonProperty("policy_attachment3_url_thumb")
	public String img3Thumb;

}
