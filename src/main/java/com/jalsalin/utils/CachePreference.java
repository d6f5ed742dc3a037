/*
 * Stores raw cached strings, a few flags and one timestamp in the private SharedPreferences file
 * named cache_preference, which is separate from the data_preference file. Every setter opens a
 * fresh editor and commits at once, so each call is its own synchronous write. Every getter reads
 * straight from the file and returns an empty string for a missing text key. Keys are either fixed
 * names or a prefix joined with an id, so each id gets its own entry.
 */
package com.jalsalin.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CachePreference {
	SharedPreferences sharedPreferences;

	public CachePreference(Context context) {
		// Instances built from any Context open the same named file, so a value saved through one
		// instance is seen by another.
		sharedPreferences = context.getSharedPreferences("cache_preference",
				Context.MODE_PRIVATE);
	}

	public void clear() {
		// Wipes every key in this file, including the adsense flags and the quality timestamp, but
		// nothing in data_preference.
		sharedPreferences.edit().clear().commit();
	}

	public void saveDataStr(String key, String value) {
		sharedPreferences.edit().putString(key, value).commit();
	}

	/**
	 * 获取指定key键的值
	 * 
	 * @param key
	 * @return
	 */
	public String getDataStr(String key) {
		return sharedPreferences.getString(key, "");
	}

	public String getDataStr(String key, String defaultValue) {
		return sharedPreferences.getString(key, defaultValue);
	}

	private int version;

	/**
	 * 缓存每日提问
	 * 
	 * @param rawDailyQuestion
	 */
	public void setDailyQuestionCache(String rawDailyQuestion) {
		saveDataStr("daily_question", rawDailyQuestion);
	}

	/**
	 * 获得缓存的每日提问
	 * 
	 * @return
	 */
	public String getDailyQuestionCache() {
		return getDataStr("daily_question");
	}

	/**
	 * 缓存资讯列表
	 * 
	 * @param rawCache
	 */
	public void setArticleListCache(String rawCache, int type) {
		// Each type gets its own key; for example, type 3 is stored under article_list_3.
		saveDataStr("article_list_" + type, rawCache);
	}

	/**
	 * 获得缓存的资讯
	 * 
	 * @return
	 */
	public String getArticleListCache(int type) {
		return getDataStr("article_list_" + type);
	}

	/**
	 * 缓存问答消息列表
	 * 
	 * @param rawCache
	 */
	public void setPushAskerListCache(String rawCache) {
		saveDataStr("push_asker_list", rawCache);
	}

	/**
	 * 获得缓存的问答消息列表
	 * 
	 * @return
	 */
	public String getPushAskerListCache() {
		return getDataStr("push_asker_list");
	}

	/**
	 * 缓存系统消息列表
	 * 
	 * @param rawCache
	 */
	public void setPushSysMsgListCache(String rawCache) {
		saveDataStr("push_sys_msg_list", rawCache);
	}

	/**
	 * 获得系统消息
	 * 
	 * @return
	 */
	public String getPushSysMsgListCache() {
		return getDataStr("push_sys_msg_list");
	}

	/**
	 * 最新的广告位更新
	 * @param rawCache
	 */
	public void setNewestAdsense(String rawCache) {
		saveDataStr("newest_adsense", rawCache);
	}

	/**
	 * 获得最新广告位信息
	 * @return
	 */
	public String getNewestAdsense() {
		return getDataStr("newest_adsense");
	}
	
	/**
	 * 最新的活动入口更新
	 * @param rawCache
	 */
	public void setNewestActivityEntrance(String rawCache) {
		saveDataStr("newest_activity_Entrance", rawCache);
	}
	
	public String getNewestActivityEntrance() {
		return getDataStr("newest_activity_Entrance");
	}
	
	/**
	 * 获得广告位是否应当显示
	 * @return
	 */
	public boolean getAllowAdsenseShow(int aid) {
		// Defaults to true, so an ad slot that was never hidden reads as shown; aid 5 reads
		// adsense_show_5.
		return sharedPreferences.getBoolean("adsense_show_" + aid, true);
	}
	
	/**
	 * 设置广告位是否应当显示
	 * @param show
	 */
	public void setAllowAdsenseShow(int aid, boolean show) {
		sharedPreferences.edit().putBoolean("adsense_show_" + aid, show).commit();
	}
	
	/**
	 * 获得质检数据
	 * @return raw data
	 */
	public String getQualityTestingData() {
		return getDataStr("quality_testing_data");
	}
	
	/**
	 * 设置最后更新质检数据时间
	 * @param sec
	 */
	public void setLastGetQualityTestingDataTime(int sec) {
		sharedPreferences.edit().putInt("LastGetQualityTestingDataTime", sec).commit();
	}
	
	/**
	 * 获得最后更新质检数据时间
	 * @return
	 */
	public int getLastGetQualityTestingDataTime() {
		// Returns 0 until a time has been saved.
		return sharedPreferences.getInt("LastGetQualityTestingDataTime", 0);
	}
	
	/**
	 * 缓存质检数据
	 */
	public void setQualityTestingData(String rawData) {
		saveDataStr("quality_testing_data", rawData);
	}
	
	/**
	 * 缓存保单列表
	 * @param rawData
	 * @param cid
	 */
	public void setPolicyListCache(String rawData, int cid) {
	    // Entries are keyed per cid; for example, cid 12 is stored under policy_12.
	    saveDataStr("policy_" + cid, rawData);
	}
	
	/**
	 * 获取缓存的保单列表
	 * @param cid
	 * @return
	 */
	public String getPolicyListCache(int cid) {
	    return getDataStr("policy_" + cid, "");
	}
    /**
     * 缓存文章的评论列表
     * 
     * @param rawData 源数据
     * @param articleId 文章的id
     */

	public void setNoteListCache(String rawData, String articleId){
	 // The key is note_list_ followed by the id exactly as given; a null id becomes
	 // note_list_null.
	 saveDataStr("note_list_"+articleId, rawData);
	}
	
	public String getNoteListCache(String articleId){
	 return getDataStr("note_list_"+articleId);
	}

}
