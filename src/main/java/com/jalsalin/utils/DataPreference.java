/*
 * Holds the user's profile, settings, counters and per-user UI caches in the private
 * SharedPreferences file named data_preference. Typed helpers wrap each read and write. Saves open
 * a new editor and commit at once. Reads fall back to a default: -1 for int and long, false for
 * boolean and an empty string for text, unless the caller passes its own. The named getters and
 * setters sit on top of these helpers and pair up only by key string, so a getter sees a setter's
 * value only when their keys match exactly. Several keys embed the stored uid or a version value
 * read in the constructor, which splits the data per user or per version.
 */
package com.jalsalin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalsalin.module.Constants;

/**
 * 存储用户相关信息及界面需要的一些数据
 */
public class DataPreference {
    SharedPreferences sharedPreferences;

    public DataPreference(Context context) {
        // Opening the file by name means every instance sees the same stored values.
        sharedPreferences = context.getSharedPreferences("data_preference",
                Context.MODE_PRIVATE);

        // Read once here; a different value only takes effect in a new instance, because the
        // first-start key is built from this field.
        version = Constants.getVerCode(context);
    }

    public void saveDataStr(String key, String value) {
        // Each save is its own synchronous commit whose boolean result is discarded, so writing
        // several keys in a row means one commit per key.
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

    public void saveDataLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).commit();
    }

    public long getDataLong(String key) {
        // A missing long reads as -1, so a caller cannot tell an absent key from a stored -1.
        return sharedPreferences.getLong(key, -1);
    }

    public long getDataLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public void saveDataInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }

    public int getDataInt(String key) {
        // A missing int reads as -1; getUID relies on this to return -1 when no uid is stored.
        return sharedPreferences.getInt(key, -1);
    }

    public int getDataInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void saveDataBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public boolean getDataBoolean(String key) {
        // A missing boolean reads as false, so flags such as PLAY_SOUND and NEW_MSG_FLAG read
        // false until they are saved.
        return sharedPreferences.getBoolean(key, false);
    }

    public boolean getDataBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    /**
     * 获取用户id
     * 
     * @return 用户id
     */
    public int getEncodeUserId() {
        // Reads the userId key with a default of 0; this is a different key from the uid key used
        // by getUID and by the per-user cache keys.
        return getDataInt("userId", 0);
    }

    /**
     * 存储用户ID
     * 
     * @param userId
     *            用户id
     */
    public void saveEncodeUserId(int userId) {
        // Writes only userId and leaves the uid key unchanged.
        saveDataInt("userId", userId);
    }

    public void saveUserName(String userName) {
        saveDataStr("userName", userName);
    }

    public String getUserName() {
        return getDataStr("userName", "");
    }

    public String getUserHeadUrl() {
        return getDataStr("userHeadUrl", "");
    }

    public void saveUserHeadUrl(String headUrl) {
        saveDataStr("userHeadUrl", headUrl);
    }

    public void saveUserSession(String userSession) {
        saveDataStr("userSession", userSession);
    }

    public String getUserSession() {
        return getDataStr("userSession", "");
    }

    public void saveCommunityList(String tag, String data) {
        // The key embeds the current value from getUID, so each user has a separate entry; uid 42
        // with tag hot gives CommunityListData_42_hot, and with no uid stored the key uses -1.
        saveDataStr("CommunityListData_" + getUID() + "_" + tag, data);
    }

    public String getCommunityList(String tag) {
        // Finds the entry only while the same uid is stored as at save time; after the uid
        // changes, this returns an empty string.
        return getDataStr("CommunityListData_" + getUID() + "_" + tag);
    }

    public void saveCommunityDetailAgentImgStr(String key, String info) {
        saveDataStr("CommunityDetailAgentImg_" + getUID() + "_" + key, info);
    }

    public String getCommunityDetailAgentImgStr(String key) {
        return getDataStr("CommunityDetailAgentImg_" + getUID() + "_" + key);
    }

    public void saveCommunityDetailStr(String key, String info) {
        saveDataStr("CommunityDetail_" + getUID() + "_" + key, info);
    }

    public String getCommunityDetailStr(String key) {
        return getDataStr("CommunityDetail_" + getUID() + "_" + key);
    }

    public void saveCommunityListAdviser(String info) {
        // One entry per uid, for example CommunityListAdviser_42, with no further key part.
        saveDataStr("CommunityListAdviser_" + getUID(), info);
    }

    public String getCommunityListAdviser() {
        return getDataStr("CommunityListAdviser_" + getUID());
    }

    public void saveCommunityAgentImgPath(String key, String info) {
        saveDataStr("CommunityAgentImgPath_" + getUID() + "_" + key, info);
    }

    public String getCommunityAgentImgPath(String key) {
        return getDataStr("CommunityAgentImgPath_" + getUID() + "_" + key);
    }

    public void saveSelfServicesInfo(String info) {
        saveDataStr("SelfServicesInfos", info);
    }

    public String getSelfServicesInfo() {
        return getDataStr("SelfServicesInfos");
    }

    public void saveClaimReportDetailInfo(int id, String info) {
        // Keyed by id but not by uid, so different users on the device share any entry with the
        // same id.
        saveDataStr("ClaimReportDetailInfo_" + id, info);
    }

    public String getClaimReportDetailInfo(int id) {
        return getDataStr("ClaimReportDetailInfo_" + id);
    }

    public void saveClaimReportInfo(String info) {
        saveDataStr("ClaimReportInfo", info);
    }

    public String getClaimReportInfo() {
        return getDataStr("ClaimReportInfo");
    }

    /**
     * 保存昵称
     * 
     * @param nickname
     */
    public void saveNickname(String nickname) {
        saveDataStr("nickname", nickname);
    }

    /**
     * 获取昵称,该值为空时，表示未填写昵称
     * 
     * @return
     */
    public String getNickname() {
        return getDataStr("nickname", "");
    }

    /**
     * 获取用户性别 1-男性；2-女性
     * 
     * @return
     */
    public int getUserGender() {
        // Defaults to 1 when nothing has been saved.
        return getDataInt("gender", 1);
    }

    /**
     * 获取用户地址
     * 
     * @return
     */
    public String getUserAddress() {
        return getDataStr("address", "");
    }

    /**
     * 获取绑定手机号码
     * 
     * @return
     */
    public String getUserMobile() {
        return getDataStr("mobile", "");
    }

    /**
     * 保存性别
     * 
     * @param gender
     *            1-男性；2-女性
     */
    public void saveUserGender(int gender) {
        saveDataInt("gender", gender);
    }

    /**
     * 保存用户地址
     * 
     * @param address
     */
    public void saveUserAddress(String address) {
        saveDataStr("address", address);
    }

    /**
     * 保存用户绑定的手机号码
     * 
     * @param mobile
     */
    public void saveUserMobile(String mobile) {
        saveDataStr("mobile", mobile);
    }

    public void saveAdviserList(String json) {
        // Stored under the key advider, which getAdviserList reads back; the two must change
        // together.
        saveDataStr("advider", json);
    }

    public String getAdviserList() {
        return getDataStr("advider");
    }

    public void saveUserHeadType(int headType) {
        saveDataInt("HeadType", headType);
    }

    /**
     * 获取头像类型
     * 
     * @return 0-网络头像；1-本地头像
     */
    public int getUserHeadType() {
        // Defaults to 0 when nothing has been saved.
        return getDataInt("HeadType", 0);
    }

    /**
     * 保存验证码发送时间
     * 
     * @param time
     */
    public void saveLastGetVcodeTime(long time) {
        saveDataLong("LastGetVcodeTime", time);
    }

    /**
     * 获取上一次申请验证码的时间
     * 
     * @return
     */
    public long getLastGetVcodeTime() {
        // Passes 0 as the default instead of the helper's -1.
        return getDataLong("LastGetVcodeTime", 0);
    }

    /**
     * 获取用户组，1-客户；2-经纪人
     * 
     * @return
     */
    public int getUserGroup() {
        // The key is spelled UsergRroup here and in saveUserGroup; it defaults to 0, which is
        // neither of the documented values 1 and 2.
        return getDataInt("UsergRroup", 0);
    }

    /**
     * 保存用户所属群组
     * 
     * @param group
     *            1-客户；2-经纪人
     */
    public void saveUserGroup(int group) {
        // The value is not range-checked, so any int is stored.
        saveDataInt("UsergRroup", group);
    }

    /**
     * 获取用户实名
     * 
     * @return
     */
    public String getUserTrueName() {
        return getDataStr("UserTrueName", "");
    }

    /**
     * 获取用户公司
     * 
     * @return
     */
    public String getUserCompany() {
        return getDataStr("UserCompany", "");
    }

    /**
     * 获取用户自我描述
     * 
     * @return
     */
    public String getUserDescription() {
        return getDataStr("UserDescription", "");
    }

    /**
     * 保存用户真名
     * 
     * @param trueName
     */
    public void saveUserTrueName(String trueName) {
        saveDataStr("UserTrueName", trueName);
    }

    /**
     * 保存用户所在公司
     * 
     * @param company
     */
    public void saveUserCompany(String company) {
        saveDataStr("UserCompany", company);
    }

    /**
     * 保存用户自我描述
     * 
     * @param description
     */
    public void saveDescription(String description) {
        saveDataStr("UserDescription", description);
    }

    /**
     * 保存申请成为专家的时间
     */
    public void saveApplyAdviserTime(int uid) {
        // The prefix ends in 100 and the uid is appended as text, not added, so uid 7 gives
        // apply_adviser_time_1007; the stored value is the current Unix time in seconds, cast to
        // int.
        saveDataInt("apply_adviser_time_100" + uid,
                (int) (System.currentTimeMillis() / 1000L));
    }

    /**
     * 清除申请专家时间
     */
    public void clearApplyAdviserTime(int uid) {
        String key = "apply_adviser_time_100" + uid;
        // Checks for the key first, so no commit happens when there is nothing to remove.
        if (sharedPreferences.contains(key)) {
            sharedPreferences.edit().remove(key).commit();
        }
    }

    /**
     * 获取用户填写专家资料的进度
     * 
     * @param uid
     * @return 未填写专家资料返回-1，已填写返回保存时的Unix时间戳
     */
    public int getApplyAdviserTime(int uid) {
        // -1 means the time was never saved or has been cleared; any other value is the stored
        // seconds.
        return getDataInt("apply_adviser_time_100" + uid, -1);
    }

    /**
     * Set in the constructor from Constants.getVerCode and used only in the first-start key.
     */
    private int version;

    /**
     * @return true为第一次启动，false为已非第一次启动
     */
    public boolean getFirstStartFlag() {
        // The key includes the version value, so each new value starts with a fresh key that reads
        // true; version 12 uses isFirstStart_v12.
        return sharedPreferences.getBoolean("isFirstStart_v" + version, true);
    }

    /**
     * @param isFirstStart
     *            true为第一次启动，false为已非第一次启动
     */
    public void setFirstStartFlag(boolean isFirstStart) {
        saveDataBoolean("isFirstStart_v" + version, isFirstStart);
    }

    /**
     * 获取手动退出标记
     * 
     * @return 1表示手动退出，否则为正常退出
     */
    public int getManualExitFlag() {
        // Defaults to 0 when nothing has been saved.
        return getDataInt("ManualExitFlag", 0);
    }

    /**
     * 保存手动退出标志
     * 
     * @param isManualExit
     */
    public void saveManualExitFlag(int isManualExit) {
        saveDataInt("ManualExitFlag", isManualExit);
    }

    /**
     * 保存用户UID
     * 
     * @param uid
     */
    public void saveUID(int uid) {
        // Changing the stored uid changes which Community entries the getters find, because their
        // keys embed it.
        saveDataInt("uid", uid);
    }

    /**
     * 获取用户UID
     * 
     * @return uid,没有返回-1；-1表示用户未登陆
     */
    public int getUID() {
        // Passes no default, so the helper's -1 comes back when nothing is stored; the per-user
        // keys elsewhere in this class are built from this value.
        return getDataInt("uid");
    }

    /**
     * 保存用户客户数
     * 
     * @param count
     */
    public void saveUserCustomerCount(int count) {
        saveDataInt("CustomerCount", count);
    }

    /**
     * 保存用户专家数
     * 
     * @param count
     */
    public void saveUserAdviserCount(int count) {
        saveDataInt("AdviserCount", count);
    }

    /**
     * 保存用户年龄
     * 
     * @param age
     */
    public void saveUserAge(String age) {
        saveDataStr("UserAge", age);
    }

    /**
     * 保存用户所在城市id
     * 
     * @param cityId
     */
    public void saveUserCityId(int cityId) {
        saveDataInt("CityId", cityId);
    }

    /**
     * 保存用户所在城市名称
     * 
     * @param cityName
     */
    public void saveUserCityName(String cityName) {
        saveDataStr("CityName", cityName);
    }

    /**
     * 获取用户所在城市名称
     * 
     * @return
     */
    public String getUserCityName() {
        return getDataStr("CityName", "");
    }

    /**
     * 获取用户所在城市ID
     * 
     * @return
     */
    public int getUserCityId() {
        return getDataInt("CityId", 0);
    }

    /**
     * 获取用户年龄
     * 
     * @return
     */
    public String getUserAge() {
        // Defaults to a dash, not an empty string.
        return getDataStr("UserAge", "-");
    }

    /**
     * 获取客户数
     * 
     * @return
     */
    public int getUserCustomerCount() {
        return getDataInt("CustomerCount", 0);
    }

    /**
     * 获取专家数
     * 
     * @return
     */
    public int getUserAdviserCount() {
        return getDataInt("AdviserCount", 0);
    }

    /**
     * 保存项目动态推送标志
     * 
     * @param isChecked
     *            false-表示拒绝接收项目动态；true-表示接收项目动态
     */
    public void saveSnsNoticeFlag(boolean isChecked) {
        saveDataBoolean("RECEIVE_SNS_NOTICE", isChecked);
    }

    /**
     * 获取项目动态推送标志
     * 
     * @return false-拒绝接收项目动态；true-接收项目动态
     */
    public boolean getSnsNoticeFlag() {
        // Reads false until a value has been saved.
        return getDataBoolean("RECEIVE_SNS_NOTICE");
    }

    /**
     * 接收到新消息时手机是否播放声音
     * 
     * @return false表示不发出声音；true表示发出声音
     */
    public boolean isPlaySound() {
        return getDataBoolean("PLAY_SOUND");
    }

    /**
     * 保存是否需要发出声音
     * 
     * @param isChecked
     *            false表示不发出声音；true表示发出声音
     */
    public void savePlaySoundFlag(boolean isChecked) {
        saveDataBoolean("PLAY_SOUND", isChecked);
    }

    /**
     * @return 表示是否有新消息，false表示没有，true表示有
     */
    public boolean getNewMsgFlag() {
        return getDataBoolean("NEW_MSG_FLAG");
    }

    public void setNewMsgFlag(boolean isChecked) {
        saveDataBoolean("NEW_MSG_FLAG", isChecked);
    }

    /**
     * 获取用户所在公司的id
     * 
     * @return
     */
    public int getUserCompanyId() {
        return getDataInt("CompanyId", 0);
    }

    /**
     * 设置用户所在公司的id
     * 
     * @param companyId
     */
    public void saveUserCompanyId(int companyId) {
        saveDataInt("CompanyId", companyId);
    }

    /**
     * 获取用户的openId
     * 
     * @return
     */
    public String getUserOpenId() {
        // Stored under the key closedi, which setUserOpenId also writes; the two must change
        // together.
        return getDataStr("closedi");
    }

    /**
     * 保存用户的openId
     * 
     * @param openId
     */
    public void setUserOpenId(String openId) {
        saveDataStr("closedi", openId);
    }

    /**
     * 获取当前转发量数
     * 
     * @return
     */
    public int getForwardCounts() {
        return getDataInt("ForwardCounts", 0);
    }

    /**
     * 获取当前总浏览量
     * 
     * @return
     */
    public int getForwardViews() {
        return getDataInt("ForwardViews", 0);
    }

    /**
     * 激励文字
     * 
     * @return
     */
    public String getEncourage() {
        // Stored under the key Encouraspe, which setEncourage also writes.
        return getDataStr("Encouraspe");
    }

    /**
     * 保存转发量数
     * 
     * @param counts
     */
    public void setForwardCounts(int counts) {
        saveDataInt("ForwardCounts", counts);
    }

    /**
     * 保存激励文字
     * 
     * @param words
     */
    public void setEncourage(String words) {
        saveDataStr("Encouraspe", words);
    }

    /**
     * 保存总浏览量数
     * 
     * @param counts
     */
    public void setForwardViews(int counts) {
        saveDataInt("ForwardViews", counts);
    }

    /**
     * 获取昨天转发量数
     * 
     * @return
     */
    public int getYesterdayForwardCounts() {
        return getDataInt("YesterdayForwardCounts", 0);
    }

    /**
     * 获取昨天浏览量数
     * 
     * @return
     */
    public int getYesterdayForwardViews() {
        return getDataInt("YesterdayForwardViews", 0);
    }

    /**
     * 保存昨天转发量数
     * 
     * @param counts
     */
    public void setYesterdayForwardCounts(int counts) {
        saveDataInt("YesterdayForwardCounts", counts);
    }

    /**
     * 保存昨天浏览量数
     * 
     * @param counts
     */
    public void setYesterdayForwardViews(int counts) {
        saveDataInt("YesterdayForwardViews", counts);
    }

    /**
     * 获取频道列表
     * 
     * @return
     */
    public String getChannelList() {
        return getDataStr("channel_list");
    }

    /**
     * 保存频道列表
     * 
     * @param channel
     */
    public void saveChannelList(String channel) {
        saveDataStr("channel_list", channel);
    }

    /**
     * 获取更新频道列表的时间
     * 
     * @return
     */
    public long getLastUpdateChannelTime() {
        // Defaults to 0 when the time was never saved.
        return getDataLong("LastUpdateChannelTime", 0);
    }

    /**
     * 保存更新频道列表的时间
     * 
     * @param lastGetTime
     */
    public void saveLastUpdateChannelTime(long lastGetTime) {
        saveDataLong("LastUpdateChannelTime", lastGetTime);
    }

    /**
     * 获取用户的QQ号，若未填，返回的是""
     * 
     * @return
     */
    public String getUserQQ() {
        return getDataStr("user_qq", "");
    }

    /**
     * 获取用户的微信号，若未填，返回的是""
     * 
     * @return
     */
    public String getUserWeixin() {
        return getDataStr("user_wx", "");
    }

    /**
     * 保存用户的QQ
     * 
     * @param qq
     */
    public void setUserQQ(String qq) {
        saveDataStr("user_qq", qq);
    }

    /**
     * 保存用户的微信
     * 
     * @param weixin
     */
    public void setUserWeixin(String weixin) {
        saveDataStr("user_wx", weixin);
    }

    /**
     * 设置微信二维码的地址
     * 
     * @param qrCodeUrl
     */
    public void setUserWxQrCodeUrl(String qrCodeUrl) {
        saveDataStr("user_wx_qrcode", qrCodeUrl);
    }

    /**
     * 获得微信二维码的地址
     * 
     * @return
     */
    public String getWxQrCodeUrl() {
        return getDataStr("user_wx_qrcode");
    }

    /**
     * 0,未提交认证 , 1, 提交认证等待审核认证 , 2, 已审核并且认证通过
     */
    public void setUserCertified(int isCertified) {
        // Writes the same key that getUserCertified reads, with no range check on the int.
        saveDataInt("user_certified", isCertified);
    }

    /**
     * return 0,未提交认证 , return 1, 提交认证等待审核认证 , return 2, 已审核并且认证通过
     */
    public int getUserCertified() {
        // Passes no default, so an unset value reads as -1, not 0, 1 or 2.
        return getDataInt("user_certified");
    }

    /**
     * 设置身份证
     */
    public void setUserIdCard(String idcard) {
        saveDataStr("user_id_card", idcard);
    }

    /**
     * 获取身份证号码
     */
    public String getUserIdCard() {
        return getDataStr("user_id_card");
    }

    /**
     * 是否接受消息推送
     * 
     * @param isOpen
     */
    public void setMsgSwitch(boolean isOpen) {
        saveDataBoolean("message_switch", isOpen);
    }

    public boolean getMsgSwitch() {
        // Defaults to true, unlike PLAY_SOUND and NEW_MSG_FLAG, which read false when absent.
        return getDataBoolean("message_switch", true);
    }

    /**
     * 设置该问答被举报过了，就不能再举报了
     * 
     * @param uid
     * @param askId
     */
    public void setReportFlag(int uid, int askId) {
        // Only ever writes true, and nothing here clears it; the key pairs uid and askId, so uid 3
        // with ask 9 gives report_3_9.
        saveDataBoolean("report_" + uid + "_" + askId, true);
    }

    /**
     * 判断是否已经举报过那个问答
     * 
     * @param uid
     * @param askId
     * @return
     */
    public boolean getReportFlag(int uid, int askId) {
        return getDataBoolean("report_" + uid + "_" + askId, false);
    }

    /**
     * 保存已经读过的文章的id
     * 
     * @param ids
     */
    public void saveReadArticleIds(String ids) {
        // Writes through the editor directly instead of through saveDataStr, with the same effect.
        sharedPreferences.edit().putString("read_article_id", ids).commit();
    }

    /**
     * 获取已经读过的文章的id
     * 
     * @return
     */
    public String getReadArticleIds() {
        // The default is a single comma rather than an empty string.
        return sharedPreferences.getString("read_article_id", ",");
    }

    /**
     * 设置文章页面的banner是不是被关闭了
     * 
     * @param closed
     */
    public void setArticlePageBannerClosed(boolean closed) {
        sharedPreferences.edit()
                .putBoolean("article_page_banner_closed", closed).commit();
    }

    /**
     * 判断文章页面的banner是不是被关闭了
     * 
     * @return
     */
    public boolean getArticlePageBannerClosed() {
        return sharedPreferences.getBoolean("article_page_banner_closed", false);
    }

    /**
     * 设置质量排名
     * 
     * @param rank
     */
    public void setQualityRank(int rank) {
        saveDataInt("quality_rank", rank);
    }

    /**
     * @return 质量排名
     */
    public int getQualityRank() {
        return getDataInt("quality_rank", 0);
    }

    /**
     * 设置活跃排名
     * 
     * @param rank
     */
    public void setActiveRank(int rank) {
        saveDataInt("active_rank", rank);
    }

    /**
     * @return 活跃排名
     */
    public int getActiveRank() {
        return getDataInt("active_rank", 0);
    }

    /**
     * @return 质量分
     */
    public int getQualityValue() {
        return getDataInt("quality_value", 0);
    }

    /**
     * @return 活跃度
     */
    public int getActiveValue() {
        return getDataInt("active_value", 0);
    }

    public void setQualityValue(int value) {
        saveDataInt("quality_value", value);
    }

    public void setActiveValue(int value) {
        saveDataInt("active_value", value);
    }

    /**
     * @return 最后更新我的得分的时间
     */
    public long getLastUpdateScoreTime() {
        // Defaults to 0 when the time was never saved.
        return getDataLong("last_update_score", 0);
    }

    /**
     * 设置最后更新我的得分的时间
     * 
     * @param time
     */
    public void saveLastUpdateScoreTime(long time) {
        saveDataLong("last_update_score", time);
    }

    /**
     * 获取用户执业证号
     * 
     * @return
     */
    public String getQualificationId() {
        return getDataStr("user_qualification_id");
    }

    /**
     * 获取用户登记证书号
     * 
     * @return
     */
    public String getRegistrationId() {
        return getDataStr("user_registration_id");
    }

    /**
     * 设置用户执业证号
     * 
     * @param qualificationId
     */
    public void setQualificationId(String qualificationId) {
        saveDataStr("user_qualification_id", qualificationId);
    }

    /**
     * 设置用户登记证书号
     * 
     * @param registrationId
     */
    public void setRegistrationId(String registrationId) {
        saveDataStr("user_registration_id", registrationId);
    }

    /**
     * 保存用户认证的时候提交审核的状态
     * 
     * @param status
     *            0还没提交过认证，1等待后台审核，2审核通过，3审核不通过
     */
    public void setCertifiedStatus(int status) {
        // Not checked against the range 0 to 3; any int is stored.
        saveDataInt("user_certified_status", status);
    }

    /**
     * 获取用户认证状态
     * 
     * @return
     */
    public int getCertifiedStatus() {
        // Defaults to 0, whereas getUserCertified reads a different key and defaults to -1.
        return getDataInt("user_certified_status", 0);
    }

    /**
     * 保存公司全称
     * 
     * @param name
     */
    public void setCompanyFullName(String name) {
        saveDataStr("user_companyfullname", name);
    }

    /**
     * 获取公司全称
     * 
     * @return
     */
    public String getCompanyFullName() {
        return getDataStr("user_companyfullname");
    }
    
    /**
     * 获取最新的活动入口信息是否已经显示过
     * @return
     */
    public boolean getNewestActivityEntranceHasShown(int uid) {
        // Keyed by the uid the caller passes, not by getUID, for example
        // NewestActivityEntranceHasShown_42.
        return getDataBoolean("NewestActivityEntranceHasShown_" + uid, false);
    }

    /**
     * 获取最新的活动引导提示是否已经显示过
     * @return
     */
    public boolean getNewestActivityTipsHasShown(int uid) {
        return getDataBoolean("NewestActivityTipsHasShown_" + uid, false);
    }
    
    /**
     * 设置最新的活动入口信息是否已经显示过
     * @param hasShown
     */
    public void setNewestActivityEntranceHasShown(boolean hasShown,int uid) {
        // Takes the flag first and the uid second; the matching getter takes only the uid.
        saveDataBoolean("NewestActivityEntranceHasShown_" + uid, hasShown);
    }

    /**
     * 设置最新的活动引导提示是否已经显示过
     * @param hasShown
     */
    public void setNewestActivityTipsHasShown(boolean hasShown,int uid) {
        saveDataBoolean("NewestActivityTipsHasShown_" + uid, hasShown);
    }
}
