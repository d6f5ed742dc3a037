/*
 * Builds one string from a dictation result by joining the first candidate word of each entry in
 * its ws array.
 */
package com.jalsalin.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析语音听写（IAT）结果的 JSON。
 */
public class VoiceJsonParser {

	/**
	 * 取出一段听写结果的文字：依次拼接 ws[i].cw[0].w。
	 * 例如 {"sn":1,"ws":[{"cw":[{"w":"今天"}]},{"cw":[{"w":"下雨"}]}]} 得到 "今天下雨"。
	 * 无法解析时返回 ""。
	 */
	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				// 每个词取第一个候选
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				// An entry whose cw array is empty throws JSONException here, which ends the loop.
				text.append(candidates.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}
