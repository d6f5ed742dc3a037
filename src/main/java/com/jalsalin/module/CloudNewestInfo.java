package com.jalsalin.module;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds the Jackson mapping for an advertisement entry in a cloud "newest" response.
 */
public class CloudNewestInfo {

	// 广告信息
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Adsense {
		/**
		 * Unknown JSON keys are ignored on this class, so only these six keys are read.
		 */
		@JsonProperty("id")
		public int id;

		@JsonProperty("cover")
		public String coverUrl;

		@JsonProperty("url")
		public String url;

		@JsonProperty("title")
		public String title;

		/**
		 * The JSON key differs from the field name; the integer under that key is stored as it
		 * arrives.
		 */
		@JsonProperty("yue_hou_ji_fen")
		public int showTimes;

		@JsonProperty("start_time")
		public int startTime;
	}
}
