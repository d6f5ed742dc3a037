/*
 * Holds the endpoint URLs, error codes and request-type values shared by the HTTP handlers. Every
 * API_URL_ constant is built from API_HOST_ADDR while the class initializes, so one system
 * property retargets all of them together, while MOBILE_HOST_ADDR and ICON_LAUNCHER_URL stay
 * fixed. The endpoints group by path prefix into user, article, customer, system and activity
 * calls. The format-wrong code and message pair is what the response handlers set when a body
 * cannot be parsed.
 */
package com.jalsalin.utils.http;

public class HttpConstants {
	/**
	 * Compile-time constant, so the compiler copies its value into the classes that read it;
	 * changing it means recompiling those classes.
	 */
	public static final String ICON_LAUNCHER_URL = "http://www.app-service.example/weixin_share_logo.png";
	// 系统属性 api.host / bcr.host 可把应用指向其他服务器（如本机的测试服务）
	public static final String API_HOST_ADDR = System.getProperty("api.host", "https://v13.api.app-service.example");
	/**
	 * Comes from its own property and feeds none of the API_URL_ constants below.
	 */
	public static final String BCR_HOST_ADDR = System.getProperty("bcr.host", "http://bcr2.intsig.net");
	public static final String MOBILE_HOST_ADDR = "http://m.app-service.example";
	public static final String API_TOKEN = "YOUR_API_TOKEN";
	/**
	 * Each URL is API_HOST_ADDR plus a fixed path; with api.host set to a test host, for example,
	 * API_URL_LOGIN becomes that host followed by /user/login.
	 */
	public static final String API_URL_GET_VCODE = API_HOST_ADDR
			+ "/user/get_captcha";
	public static final String API_URL_REGISTER = API_HOST_ADDR
			+ "/user/register";
	public static final String API_URL_RESET_PASSWD = API_HOST_ADDR
			+ "/user/find_password";
	public static final String API_URL_LOGIN = API_HOST_ADDR + "/user/login";
	public static final String API_URL_CERTIFIED = API_HOST_ADDR
			+ "/user/certificate";
	public static final String API_URL_CERTIFICATE_UPLOAD = API_HOST_ADDR
			+ "/user/certificate_file";
	public static final String API_URL_GET_NEWEST_ACTIVITY = API_HOST_ADDR
			+ "/system/get_advertisement_activity_list";
	public static final String API_URL_ACTIVITY_CHECK = API_HOST_ADDR
			+ "/activity/z003/get_activty_is_start";
	public static final String API_URL_GET_NEWEST_ADSENSE = API_HOST_ADDR
			+ "/system/get_advertisement_list";
	public static final String API_URL_ARTICLE_GET_LIST = API_HOST_ADDR
			+ "/article/get_article_list";
	public static final String API_URL_ARTICLE_GET_CHANNEL = API_HOST_ADDR
			+ "/article/get_channel";
	public static final String API_URL_ARTICLE_GET_DAILY_QUESTION = API_HOST_ADDR
			+ "/article/get_question_list";
	/**
	 * Same path as API_URL_ARTICLE_GET_CHANNEL, so both names reach one endpoint.
	 */
	public static final String API_URL_ARTICLE_GET_UPDATE_NUMBER = API_HOST_ADDR
			+ "/article/get_channel";
	public static final String API_URL_ARTICLE_GET_DETAIL = API_HOST_ADDR
			+ "/article/get_article_detail";
	/**
	 * Note add, update, delete and list all sit under the customer path, next to the customer and
	 * policy calls.
	 */
	public static final String API_URL_ADD_NOTE = API_HOST_ADDR
			+ "/customer/add_customer_user_record";
	public static final String API_URL_UPDATE_NOTE = API_HOST_ADDR
			+ "/customer/update_customer_user_record";
	public static final String API_URL_DELETE_NOTE = API_HOST_ADDR
			+ "/customer/delete_customer_user_record";
	public static final String API_URL_GET_NOTE_LIST = API_HOST_ADDR
			+ "/customer/get_customer_user_record_list";
	public static final String API_URL_ARTICLE_GET_UINFO = API_HOST_ADDR
			+ "/user/get_user_detail";
	public static final String API_URL_UPDATE_UINFO = API_HOST_ADDR
			+ "/user/update_userinfo";
	public static final String API_URL_UPLOAD_AVATAR = API_HOST_ADDR
			+ "/user/update_avatar";
	public static final String API_URL_UPLOAD_QRCODE = API_HOST_ADDR
			+ "/user/update_weixin_qrcode";
	public static final String API_URL_ARTICLE_GET_CHANNEL_INFO = API_HOST_ADDR
			+ "/article/get_today_article_count";
	public static final String API_URL_ARTICLE_OPERATE = API_HOST_ADDR
			+ "/article/operate";
	public static final String API_URL_ARTICLE_GET_CHANNEL_LIST = API_HOST_ADDR
			+ "/article/get_channel_list";
	public static final String API_URL_CUSTOMER_CREATE = API_HOST_ADDR
			+ "/customer/add_customer";
	public static final String API_URL_CUSTOMER_UPDATE = API_HOST_ADDR
			+ "/customer/update_customer";
	public static final String API_URL_CUSTOMER_DELETE = API_HOST_ADDR
			+ "/customer/delete_customer";
	public static final String API_URL_CUSTOMER_GET_LIST = API_HOST_ADDR
			+ "/customer/get_customer_list";
	public static final String API_URL_CUSTOMER_QUALITY_TESTING_SET = API_HOST_ADDR
			+ "/customer/get_customer_quality_list";
	public static final String API_URL_POLICY_CREATE = API_HOST_ADDR
			+ "/customer/add_policy";
	public static final String API_URL_POLICY_UPDATE = API_HOST_ADDR
			+ "/customer/update_policy";
	public static final String API_URL_POLICY_DELETE = API_HOST_ADDR
			+ "/customer/delete_policy";
	public static final String API_URL_POLICY_GET_LIST = API_HOST_ADDR
			+ "/customer/get_policy_list";
	public static final String API_URL_FEEDBACK = API_HOST_ADDR
			+ "/system/feedback";
	public static final String API_URL_PUSH_MSG_SYS_LIST = API_HOST_ADDR
			+ "/system/get_notice_msg_list";
	public static final String API_URL_PUSH_MSG_ASKER_LIST = API_HOST_ADDR
			+ "/activity/z001/get_customer_msg_list";
	public static final String API_URL_POST_CONTACT_ASKER = API_HOST_ADDR
			+ "/activity/z001/contact_customer_msg";
	public static final String API_URL_REPORT_ASKER = API_HOST_ADDR
			+ "/activity/z001/report_customer_msg";
	public static final String API_URL_BATCH_SYNC_CONTACTS = API_HOST_ADDR
			+ "/customer/batch_add_customer";
	public static final String API_URL_USER_UPDATE_SCORE = API_HOST_ADDR
			+ "/customer/get_active_score";
	public static final String API_URL_ARTICLE_GET_COMPANY = API_HOST_ADDR
			+ "/user/get_company_list";
	public static final String API_URL_ARTICLE_GET_VERSION_INFO = API_HOST_ADDR
			+ "/system/update_app";
	/**
	 * Zero marks success; 101 and 102 are failures, each paired with the message constant that
	 * follows it.
	 */
	public static final int ERROR_CODE_SUCCESS = 0;
	public static final int ERROR_CODE_UNKNOWN = 101;
	public static final String ERROR_MSG_UNKNOWN = "未知错误，请稍候重试";
	/**
	 * Set by the response handlers when Jackson cannot read the body into the expected type,
	 * together with the message below.
	 */
	public static final int ERROR_CODE_RESPONSE_FORMAT_WRONG = 102;
	public static final String ERROR_MSG_RESPONSE_FORMAT_WRONG = "服务器错误，请稍候重试";
	/**
	 * Distinct values 0 and 1 for the captcha request, named after the register and reset-password
	 * flows.
	 */
	public static final int TYPE_GET_VCODE_REGISTER = 0;
	public static final int TYPE_GET_VCODE_RESET_PASSWD = 1;

}
