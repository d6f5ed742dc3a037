/*
 * Holds the signed-in user's profile in memory and mirrors it into DataPreference so it survives
 * app restarts. The constructor reads an encoded user id from preferences and decodes it. If the
 * result is positive, it marks the user as logged in and loads most other fields through
 * refreshData. Setters write the field and its preference entry together; setDataFromHttpResData
 * and setCertifidInfo copy server responses through those setters, and clearLoginInfo resets many
 * of them on sign-out. Static helpers convert between raw ids, the stored encoded form and
 * prefixed chat user names.
 */
package com.jalsalin.module;

import android.content.Context;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.Calendar;

public class User {

	public final static int USER_GENDER_WOMAN = 0;
	public final static int USER_GENDER_MAN = 1;
	public final static int USER_GENDER_UNKNOW = 2;

	public final static int USER_HEAD_TYPE_DEFAULT = 0;
	public final static int USER_HEAD_TYPE_SELF = 1;

	/**
	 * Certification states held in certifiedStatus; getCertified counts only USER_CERTIFIED_PROVE
	 * as certified.
	 */
	public final static int USER_CERTIFIED_NONE = 0;
	public final static int USER_CERTIFIED_PROVE = 1;
	public final static int USER_CERTIFIED_PROCESS = 2;
	public final static int USER_CERTIFIED_REJECT = 3;

	public final static int USER_GROUP_USER = 0;
	public final static int USER_GROUP_AGENT = 1;

	/**
	 * -1 stands for no user; the constructor and refreshData replace it with the id decoded from
	 * preferences.
	 */
	private int uid = -1;
	private int mUserGroup = USER_GROUP_USER;
	/**
	 * Never written to preferences itself; the constructor rebuilds it from whether the stored id
	 * decodes to a positive number.
	 */
	private boolean isLogined = false;
	private String mName = ""; // 用户登录用户名
	private String headUrl = "";
	private String session = "";
	private String mNickname = "";
	private int mGender = USER_GENDER_MAN;// 0女，1男，2不明。默认为1都可以；
	private String mAddress = "";
	private String mMobile = "";
	private String trueName = "";
	private String company = "";
	private String description = "";
	private int mHeadType = USER_HEAD_TYPE_DEFAULT;
	private String cityName = "";
	private int cityId = -1;
	/**
	 * Kept as text so that "-" can mark an unknown age, which setBirthday and clearLoginInfo fall
	 * back to.
	 */
	private String age = "-";
	private String birthdayStr = "";
	private int customerCount = 0;
	private int adviserCount = 0;
	private int companyId = 0;
	private String openId = "";
	private int forwardCounts;
	private int forwardViews;
	private String encourage;
	private String QQ = "";
	private String weixin = "";
	/**
	 * Raw certification code copied from the server, separate from certifiedStatus; getCertified
	 * reads only certifiedStatus, not this field.
	 */
	private int isCertified = 0;
	private int certifiedStatus = 0;
	private String companyFullName = "";

	private int YesterdayForwardCounts = 0;
	private int YesterdayForwardViews = 0;

	private String wxQrCodeUrl = "";
	private String idCard = "";
	private int qualityRank;
	private int activeRank;
	private int qualityValue = 0;
	private int activeValue = 0;
	private String qualificationId = "";
	private String registrationId = "";

	/**
	 * Backing store that most setters write through to; refreshData reads the persisted values
	 * back from it.
	 */
	private DataPreference sp;
	private Context context;

	public User(Context context) {
		this.context = context;
		sp = new DataPreference(context);
		int encodedId = sp.getEncodeUserId();

		// For example, a stored value of 121 decodes to (121 - 100) / 7 = 3 and logs the user in,
		// while 93, which clearLoginInfo stores through setUserId(-1), decodes to -1 and leaves
		// the user logged out.
		int decodedId = decodeUserId(encodedId);
		if (decodedId > 0) {
			isLogined = true;
			uid = decodedId;

			refreshData();
		}
	}

	/**
	 * Falls back from true name to nickname to mobile, treating null and empty strings alike as
	 * missing; the mobile is returned even if it is itself empty.
	 */
	public String getDisplayUserName() {
		if (trueName != null && !trueName.equals("")) {
			return trueName;
		}
		if (mNickname != null && !mNickname.equals("")) {
			return mNickname;
		}

		return mMobile;
	}

	/**
	 * Overwrites the in-memory fields with the stored values. isLogined is left as it is, and
	 * birthdayStr is not reloaded because setBirthday stores only the derived age.
	 */
	public void refreshData() {

		mName = sp.getUserName();
		int encodedId = sp.getEncodeUserId();
		// uid is decoded again here, so a stored id cleared to -1 puts uid back to -1 even when
		// isLogined is still true.
		uid = decodeUserId(encodedId);
		headUrl = sp.getUserHeadUrl();
		session = sp.getUserSession();
		mNickname = sp.getNickname();
		mGender = sp.getUserGender();
		mAddress = sp.getUserAddress();
		mMobile = sp.getUserMobile();
		mHeadType = sp.getUserHeadType();
		mUserGroup = sp.getUserGroup();
		trueName = sp.getUserTrueName();
		company = sp.getUserCompany();
		description = sp.getUserDescription();
		cityName = sp.getUserCityName();
		cityId = sp.getUserCityId();
		age = sp.getUserAge();
		customerCount = sp.getUserCustomerCount();
		adviserCount = sp.getUserAdviserCount();
		companyId = sp.getUserCompanyId();
		openId = sp.getUserOpenId();
		forwardCounts = sp.getForwardCounts();
		forwardViews = sp.getForwardViews();
		encourage = sp.getEncourage();
		QQ = sp.getUserQQ();
		weixin = sp.getUserWeixin();
		YesterdayForwardCounts = sp.getYesterdayForwardCounts();
		YesterdayForwardViews = sp.getYesterdayForwardViews();
		wxQrCodeUrl = sp.getWxQrCodeUrl();
		isCertified = sp.getUserCertified();
		idCard = sp.getUserIdCard();
		qualityRank = sp.getQualityRank();
		activeRank = sp.getActiveRank();
		qualityValue = sp.getQualityValue();
		activeValue = sp.getActiveValue();
		qualificationId = sp.getQualificationId();
		registrationId = sp.getRegistrationId();
		certifiedStatus = sp.getCertifiedStatus();
		companyFullName = sp.getCompanyFullName();
	}

	public void setTrueName(String name) {
		trueName = name;
		sp.saveUserTrueName(name);
	}

	public String getTrueName() {
		return trueName;
	}

	public void setCertified(int certified) {
		isCertified = certified; // 0为未提交，1为提交成功，2为提交审核中,3为认证失败
		sp.setUserCertified(certified);
	}

	/**
	 * Reads certifiedStatus rather than isCertified, so a positive isCertified alone does not make
	 * this true.
	 */
	public boolean getCertified() {
		if (certifiedStatus == USER_CERTIFIED_PROVE) {
			return true;
		}
		return false;
	}

	public void setCompany(String name) {
		company = name;
		sp.saveUserCompany(name);
	}

	public String getCompany() {
		return company;
	}

	public void setDescription(String desc) {
		description = desc;
		sp.saveDescription(desc);
	}

	public String getDescription() {
		return description;
	}

	public boolean isLogined() {
		return isLogined;
	}

	/**
	 * Changes only the in-memory flag; after a restart, login state again depends on the stored
	 * encoded id.
	 */
	public void setLogined() {
		isLogined = true;
	}

	/**
	 * Maps a raw id to its stored form, e.g. 3 becomes 3 * 7 + 100 = 121. Ids above about 306
	 * million overflow int.
	 */
	public static int encodeUserId(int oriUid) {
		return oriUid * 7 + 100;
	}

	/**
	 * Inverse of encodeUserId using integer division, which truncates toward zero: 121 gives 3,
	 * and a value not of the form 7k + 100, such as 0, gives -14.
	 */
	public static int decodeUserId(int encodedUid) {

		return (encodedUid - 100) / 7;
	}

	public int getUserId() {
		return uid;
	}

	/**
	 * The preference entry holds the encoded id, which the constructor and refreshData decode
	 * again.
	 */
	public void setUserId(int id) {
		uid = id;
		sp.saveEncodeUserId(encodeUserId(id));
	}

	public void setUserName(String name) {
		mName = name;
		sp.saveUserName(name);
	}

	public String getUserName() {
		return mName;
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
		sp.saveNickname(mNickname);
	}

	public String getNickname() {
		return mNickname;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String url) {
		headUrl = url;
		sp.saveUserHeadUrl(url);
	}

	public void setUserSession(String userSession) {
		session = userSession;
		sp.saveUserSession(userSession);
	}

	public String getUserSession() {

		return session;
	}

	/**
	 * Each reset goes through its setter, so the preference entry is cleared along with the field.
	 * User name, gender, group, open id, head type and forward counts are not reset here.
	 */
	public void clearLoginInfo() {
		setUserId(-1);
		isLogined = false;
		setNickname("");
		setHeadUrl("");
		setUserSession("");
		setCityId(0);
		setTrueName("");
		setAddress("");
		setCompany("");
		setDescription("");
		setCityName("");
		setMobile("");
		setCustomerCount(0);
		// Assigned and saved directly because the only other way to change age is setBirthday,
		// which derives it from a date string.
		age = "-";
		sp.saveUserAge(age);
		setWxQrCodeUrl("");
		setCertified(0);
		setIdCard("");
		setQualityRank(0);
		setActiveRank(0);
		setActiveValue(0);
		setQualityValue(0);
		setRegistrationId("");
		setQualificationId("");
		setCertifiedStatus(USER_CERTIFIED_NONE);
		setCompanyFullName("");
		setCertifiedStatus(USER_CERTIFIED_NONE); // 清除是否认证
	}

	public String getInviteUrl() {
		return "http://m.app.example/user/invite/" + openId;
	}

	/**
	 * Builds a path in the application's files directory keyed by uid, e.g. uid 3 gives
	 * "<filesDir>/3_wx_qr_code.jpg". It uses the application singleton rather than the stored
	 * context.
	 */
	public String getWxQrCodePath() {
		return DaqubaoApplication.getInstance().getFilesDir().toString()
				+ "/" + uid + "_wx_qr_code.jpg";
	}

	public String getNameCardUrl() {
		return "http://m.app.example/user/mcard/" + openId;
	}

	public int getGender() {
		return mGender;
	}

	public void setGender(int gender) {
		mGender = gender;
		sp.saveUserGender(gender);
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
		sp.saveUserAddress(address);
	}

	public void setMobile(String mobile) {
		mMobile = mobile;
		sp.saveUserMobile(mobile);
	}

	public String getMobile() {
		return mMobile;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
		sp.setUserOpenId(openId);
	}

	/**
	 * Gender codes outside the three constants fall to the default branch and show the same text
	 * as the unknown gender.
	 */
	public String getGenderString() {
		String genderStr = "";
		switch (mGender) {
		case USER_GENDER_WOMAN:
			genderStr = context.getString(R.string.gender_woman);
			break;
		case USER_GENDER_MAN:
			genderStr = context.getString(R.string.gender_man);
			break;
		case USER_GENDER_UNKNOW:
			genderStr = context.getString(R.string.gender_unknow);
			break;
		default:
			genderStr = context.getString(R.string.gender_unknow);
		}
		return genderStr;
	}

	public boolean isDefaultHead() {
		return mHeadType == USER_HEAD_TYPE_DEFAULT ? true : false;
	}

	public void setHeadType(int type) {
		mHeadType = type;
		sp.saveUserHeadType(type);
	}

	/**
	 * True only when logged in, the gender is not the unknown code and the head type is not the
	 * default one.
	 */
	public boolean isInfomationFinished() {
		if (isLogined && mGender != USER_GENDER_UNKNOW && !this.isDefaultHead())
			return true;

		return false;
	}

	public void setUserGroup(int group) {
		mUserGroup = group;
		sp.saveUserGroup(group);
	}

	public int getUserGroup() {
		return mUserGroup;
	}

	public boolean isAgent() {
		if (mUserGroup == USER_GROUP_AGENT) {
			return true;
		}
		return false;
	}

	/**
	 * Marks the user as logged in first, then copies the response through the setters so every
	 * value is also persisted. Null strings are skipped, which keeps the values already held,
	 * while the int fields are written unconditionally.
	 */
	public void setDataFromHttpResData(HttpResponseData.UserInfo httpInfo) {
		isLogined = true;
		setUserId(httpInfo.uid);
		setHeadType(httpInfo.user_avatar_state);
		setGender(httpInfo.gender);

		if (httpInfo.username != null) {
			setUserName(httpInfo.username);
		}
		if (httpInfo.trueName != null) {
			setTrueName(httpInfo.trueName);
		}
		if (httpInfo.avatar != null) {
			setHeadUrl(httpInfo.avatar);
		}
		if (httpInfo.session != null) {
			setUserSession(httpInfo.session);
		}

		if (httpInfo.mobile != null) {
			setMobile(httpInfo.mobile);
		}

		if (httpInfo.nickname != null) {
			setNickname(httpInfo.nickname);
		}

		if (httpInfo.intro != null) {
			setDescription(httpInfo.intro);
		}

		// A city id of 0 is treated as absent and keeps the current city id.
		if (httpInfo.city_id != 0) {
			setCityId(httpInfo.city_id);
		}

		if (httpInfo.city != null) {
			setCityName(httpInfo.city);
		}

		if (httpInfo.company != null) {
			setCompany(httpInfo.company);
		}
		if (httpInfo.encourage != null) {
			setEncourage(httpInfo.encourage);
		}

		// These are written without a null or zero check, so openId, wxQrCode and idCard can be
		// replaced by null from the response.
		setCompanyId(httpInfo.company_id);
		setForwardCounts(httpInfo.forward);
		setForwardViews(httpInfo.forwardViews);
		setOpenId(httpInfo.openId);
		if (httpInfo.qq != null) {
			setQQ(httpInfo.qq);
		}
		if (httpInfo.weixin != null) {
			setWeixin(httpInfo.weixin);
		}
		setYesterdayForwardViews(httpInfo.yesterdayforwardViews);
		setYesterdayForwardCounts(httpInfo.yesterdayForward);
		setWxQrCodeUrl(httpInfo.wxQrCode);
		setIdCard(httpInfo.idCard);
		setCertified(httpInfo.isCertified);
		if (httpInfo.registrationId != null) {
			setRegistrationId(httpInfo.registrationId);
		}
		if (httpInfo.qualificationId != null) {
			setQualificationId(httpInfo.qualificationId);
		}
		if (httpInfo.companyFullName != null) {
			setCompanyFullName(httpInfo.companyFullName);
		}

		setCertifiedStatus(httpInfo.certifiedStatus);
	}

	/**
	 * Private; within this class only clearLoginInfo calls it.
	 */
	private void setCustomerCount(int customer_count) {
		customerCount = customer_count;
		sp.saveUserCustomerCount(customerCount);

	}

	public int getCustomerCount() {

		return customerCount;
	}

	public int getAdviserCount() {

		return adviserCount;
	}

	public void setAdviserCount(int adviserCount) {
		this.adviserCount = adviserCount;
		sp.saveUserAdviserCount(adviserCount);
	}

	public String getAge() {
		return age;
	}

	public String getCity() {
		return cityName;
	}

	public int getMyCustomerCount() {

		return 0;
	}

	/**
	 * Takes the first four characters as the year and stores their difference from the current
	 * year as the age. Only the age is persisted; the birthday string stays in memory.
	 */
	public void setBirthday(String birthday) {
		birthdayStr = birthday;

		try {
			String year = birthday.substring(0, 4);
			int intYear = Integer.parseInt(year);
			int nowYear = Calendar.getInstance().get(Calendar.YEAR);

			// A year later than the current one would give a negative age, so "-" is stored
			// instead.
			if ((nowYear - intYear) >= 0) {
				age = "" + (nowYear - intYear);
			} else {
				age = "-";
			}
		} catch (Exception e) {
			e.printStackTrace();
			age = "-";
		}
		sp.saveUserAge(age);
	}

	public String getBirthday() {
		return birthdayStr;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int id) {
		cityId = id;
		sp.saveUserCityId(id);

	}

	public void setCityName(String name) {
		cityName = name;
		sp.saveUserCityName(name);
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
		sp.saveUserCompanyId(companyId);
	}

	public int getCompanyId() {
		return companyId;
	}

	public String getOpenId() {

		return openId;
	}

	// easemob userName格式：easemob_xxx
	public static String getEaseMobUserNameByUid(int id) {
		return "easemob_" + encodeUserId(id);
	}

	/**
	 * Returns -1 unless the name has the expected prefix and parses as an encoded id.
	 */
	public static int getUidByEaseMobUserName(String name) {
		int res = -1;
		if (name.startsWith("easemob_")) {
			String[] array = name.split("_");
			// Splitting on "_" must give exactly the prefix and one number: for example, a name
			// with suffix 121 yields 3, while any extra underscore yields -1. If the number does
			// not parse, the exception is swallowed and res stays -1.
			if (array.length == 2) {
				try {
					res = Integer.parseInt(array[1]);
					res = decodeUserId(res);
				} catch (Exception e) {
				}
			}
		}

		return res;
	}

	public void setForwardCounts(int forwardCounts) {
		this.forwardCounts = forwardCounts;
		sp.setForwardCounts(forwardCounts);
	}

	public void setForwardViews(int forwardViews) {
		this.forwardViews = forwardViews;
		sp.setForwardViews(forwardViews);
	}

	public void setEncourage(String encourage) {
		this.encourage = encourage;
		sp.setEncourage(encourage);

	}

	public int getForwardCounts() {
		return forwardCounts;
	}

	public int getForwardViews() {
		return forwardViews;
	}

	public String getEncourage() {
		return encourage;
	}

	public void setYesterdayForwardCounts(int counts) {
		this.YesterdayForwardCounts = counts;
		sp.setYesterdayForwardCounts(counts);
	}

	public void setYesterdayForwardViews(int views) {
		this.YesterdayForwardViews = views;
		sp.setYesterdayForwardViews(views);
	}

	public int getYesterdayForwardCounts() {
		return YesterdayForwardCounts;
	}

	public int getYesterdayForwardViews() {
		return YesterdayForwardViews;
	}

	public void setQQ(String qq) {
		QQ = qq;
		sp.setUserQQ(qq);
	}

	public void setWeixin(String wx) {
		weixin = wx;
		sp.setUserWeixin(wx);
	}

	public String getQQ() {
		return QQ;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWxQrCodeUrl(String url) {
		wxQrCodeUrl = url;
		sp.setUserWxQrCodeUrl(url);
	}

	public String getWxQrCodeUrl() {
		return wxQrCodeUrl;
	}

	public void setIdCard(String card) {
		idCard = card;
		sp.setUserIdCard(card);
	}

	public String getIdCard() {
		return idCard;
	}

	public void setQualityRank(int rank) {
		qualityRank = rank;
		sp.setQualityRank(rank);
	}

	public int getQualityRank() {
		return qualityRank;
	}

	public void setActiveRank(int rank) {
		activeRank = rank;
		sp.setActiveRank(rank);
	}

	public int getActiveRank() {
		return activeRank;
	}

	public void setQualityValue(int value) {
		qualityValue = value;
		sp.setQualityValue(value);
	}

	public int getQualityValue() {
		return qualityValue;
	}

	public void setActiveValue(int value) {
		activeValue = value;
		sp.setActiveValue(value);
	}

	public int getActiveValue() {
		return activeValue;
	}

	public String getQualificationId() {
		return qualificationId;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public String getCompanyFullName() {
		return companyFullName;
	}

	public int getCertifiedStatus() {
		return certifiedStatus;
	}

	public void setQualificationId(String id) {
		qualificationId = id;
		sp.setQualificationId(id);
	}

	public void setRegistrationId(String id) {
		registrationId = id;
		sp.setRegistrationId(id);
	}

	public void setCertifiedStatus(int status) {
		certifiedStatus = status;
		sp.setCertifiedStatus(status);
	}

	public void setCompanyFullName(String name) {
		companyFullName = name;
		sp.setCompanyFullName(name);
	}

	/**
	 * Applies a certification response through the setters. Short company name, city and full
	 * company name are applied only when they are non-null and non-empty. Qualification id,
	 * registration id and true name are applied whenever they are non-null.
	 */
	public void setCertifidInfo(HttpResponseData.CertificateRes.CertificateInfo httpInfo) {
		if (null != httpInfo.qualificationId) {
			setQualificationId(httpInfo.qualificationId);
		}
		if (null != httpInfo.companyShortname
				&& !httpInfo.companyShortname.equals("")) {
			setCompany(httpInfo.companyShortname);
		}

		if (null != httpInfo.registrationId) {
			setRegistrationId(httpInfo.registrationId);
		}
		if (null != httpInfo.city && !httpInfo.city.equals("")) {
			setCityName(httpInfo.city);
		}

		if (null != httpInfo.trueName) {
			setTrueName(httpInfo.trueName);
		}

		if (null != httpInfo.companyFullname
				&& !httpInfo.companyFullname.equals("")) {
			setCompanyFullName(httpInfo.companyFullname);
		}
		// Gender is always overwritten, even when the response carries no other changes.
		setGender(httpInfo.gender);

		// -1 marks an absent company or city id and keeps the current value.
		if (httpInfo.companyId != -1) {
			setCompanyId(httpInfo.companyId);
		}

		if (httpInfo.cityId != -1) {
			setCityId(httpInfo.cityId);
		}
	}

}
