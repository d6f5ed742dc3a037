/*
 * Holds the Jackson data classes that JSON replies from the HTTP API are bound to, all as public
 * fields with explicit @JsonProperty keys. Most reply types extend DataResponse, which carries the
 * shared return_code and msg, and each redeclares data with its concrete payload type, such as an
 * article list, a user profile or a customer record. Handlers such as LoginHandler and
 * NewestActivityHandler read a body with ObjectMapper into one of these classes and then read its
 * typed data field. Every class ignores unknown keys, and keys absent from the JSON leave int
 * fields at 0 and object fields null.
 */
package com.jalsalin.utils.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsalin.module.CloudNewestInfo;
import com.jalsalin.module.Policy;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serves only as a namespace: it has no members of its own, and every type is a nested class
 * referred to as HttpResponseData.X.
 */
public class HttpResponseData {

	/**
	 * Common envelope of the API replies; data is typed as Object so a plain DataResponse can hold
	 * any payload, while subclasses hide it with a typed field of the same name.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class DataResponse {
		/**
		 * Subclasses declare their own data field under this same key; through a DataResponse
		 * reference this Object field is the one read, so code must use the subclass type to reach
		 * the typed payload.
		 */
		@JsonProperty("data")
		public Object data;
		@JsonProperty("msg")
		public String msg;
		/**
		 * Kept as an int rather than Integer, so a reply without return_code reads as 0.
		 */
		@JsonProperty("return_code")
		public int returnCode;
	}

	/**
	 * The payload is a JSON array of ArticleItem; a missing data key leaves the list null rather
	 * than empty.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ArticleList extends DataResponse {
		@JsonProperty("data")
		public ArrayList<ArticleItem> data;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ChannelInfo extends DataResponse {
		@JsonProperty("data")
		public Info data;

		/**
		 * Declared as an inner (non-static) class, so each instance belongs to an enclosing
		 * ChannelInfo object; only article_count is kept, under the shorter name count.
		 */
		@JsonIgnoreProperties(ignoreUnknown = true)
		public class Info {
			@JsonProperty("article_count")
			public int count;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ActivityCheckerRes extends DataResponse {
		@JsonProperty("data")
		public Info data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public class Info {
			/**
			 * The JSON key is_start is bound to isValiable and kept as the raw int the server
			 * sends.
			 */
			@JsonProperty("is_start")
			public int isValiable;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ChannelList extends DataResponse {
		@JsonProperty("data")
		public ArrayList<ChannelItem> data;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ChannelItem {
		@JsonProperty("channel_id")
		public int channelId;
		@JsonProperty("channel_name")
		public String channelName;
		/**
		 * Bound from the key type1, so a JSON key named type is dropped by ignoreUnknown.
		 */
		@JsonProperty("type1")
		public int type;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AvatarInfo extends DataResponse {
		@JsonProperty("data")
		public Info data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public class Info {
			@JsonProperty("avatar")
			public String avatar;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class QrCodeInfo extends DataResponse {
		@JsonProperty("data")
		public Info data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public class Info {
			/**
			 * The weixin_qrcode key is stored in url.
			 */
			@JsonProperty("weixin_qrcode")
			public String url;
		}
	}

	/**
	 * One article row, shared by ArticleList and QuestionInfo.articleList, so both lists bind the
	 * same keys.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ArticleItem {
		@JsonProperty("id")
		public int id;
		@JsonProperty("title")
		public String title;
		/**
		 * The key summary is bound to preview; search by JSON key when tracing where a value comes
		 * from.
		 */
		@JsonProperty("summary")
		public String preview;
		@JsonProperty("news_source_name")
		public String sourceName;
		@JsonProperty("forward")
		public int forwards;
		@JsonProperty("author")
		public String author;
		@JsonProperty("forward_url")
		public String forward_url;
		@JsonProperty("display_url")
		public String display_url;
		@JsonProperty("is_commend")
		public int isCommend;
		@JsonProperty("article_cover")
		public String cover;
		@JsonProperty("publish_time")
		public int publishTime;
		/**
		 * The key view_type is bound to viewStyle.
		 */
		@JsonProperty("view_type")
		public int viewStyle;
	}

	/**
	 * Unlike ArticleItem, the detail carries content plus the source weixin id and QR code, and
	 * binds forward_url to url instead of forward_url.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ArticleDetail extends DataResponse {
		@JsonProperty("data")
		public Data data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public class Data {
			@JsonProperty("id")
			public int id;
			@JsonProperty("title")
			public String title;
			@JsonProperty("content")
			public String content;
			@JsonProperty("forward")
			public int forward;
			@JsonProperty("publish_time")
			public int publishTime;
			@JsonProperty("news_source_name")
			public String sourceName;
			@JsonProperty("news_source_weixin_id")
			public String sourceWxId;
			@JsonProperty("news_source_qrcode")
			public String sourceQrCode;
			@JsonProperty("author")
			public String author;
			@JsonProperty("forward_url")
			public String url;
		}
	}

	/**
	 * Not a DataResponse itself, so it has no return_code or msg; it arrives as the data of
	 * LoginRes.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class UserInfo {
		@JsonProperty("uid")
		public int uid;
		@JsonProperty("open_id")
		public String openId;
		@JsonProperty("username")
		public String username;
		@JsonProperty("mobile")
		public String mobile;
		/**
		 * The key login_total is bound to login_counts.
		 */
		@JsonProperty("login_total")
		public int login_counts;
		/**
		 * A separate int from certifiedStatus below; each is filled only from its own key.
		 */
		@JsonProperty("is_certified_qualification")
		public int isCertified;
		/**
		 * 认证状态：0 未认证，1 已认证，2 审核中，3 认证失败
		 */
		@JsonProperty("certified_status")
		public int certifiedStatus;
		@JsonProperty("nickname")
		public String nickname;
		/**
		 * The key realname is bound to trueName.
		 */
		@JsonProperty("realname")
		public String trueName;
		@JsonProperty("gender")
		public int gender;
		@JsonProperty("avatar")
		public String avatar;
		@JsonProperty("session")
		public String session;
		@JsonProperty("qq")
		public String qq;
		@JsonProperty("weixin")
		public String weixin;
		@JsonProperty("weixin_qrcode")
		public String wxQrCode;
		@JsonProperty("city")
		public String city;
		@JsonProperty("city_id")
		public int city_id;
		@JsonProperty("province_id")
		public int province_id;
		@JsonProperty("intro")
		public String intro;
		@JsonProperty("id_card")
		public String idCard;
		/**
		 * The keys registration and qualification map to registrationId and qualificationId, the
		 * same keys CertificateInfo binds.
		 */
		@JsonProperty("registration")
		public String registrationId;
		@JsonProperty("qualification")
		public String qualificationId;
		@JsonProperty("forward")
		public int forward;
		@JsonProperty("forward_views")
		public int forwardViews;
		@JsonProperty("yesterday_forward")
		public int yesterdayForward;
		@JsonProperty("yesterday_forward_views")
		public int yesterdayforwardViews;
		@JsonProperty("newpm")
		public int newpm;
		/**
		 * company_shortname goes to company and company_fullname to companyFullName, while Company
		 * binds the same shortname key as companyName.
		 */
		@JsonProperty("company_shortname")
		public String company;
		@JsonProperty("company_fullname")
		public String companyFullName;
		@JsonProperty("company_id")
		public int company_id;
		@JsonProperty("company_attribute")
		public int company_attribute;
		@JsonProperty("birthday")
		public String birthday;
		@JsonProperty("encourage")
		public String encourage;
		@JsonProperty("user_avatar_state")
		public int user_avatar_state;
	}

	/**
	 * Parsed by LoginHandler; data is the full UserInfo, including the session string.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class LoginRes extends DataResponse {
		@JsonProperty("data")
		public UserInfo data;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RegisterRes extends DataResponse {
		@JsonProperty("data")
		public Data data;

		/**
		 * Another inner class; only uid is kept from the data object.
		 */
		@JsonIgnoreProperties(ignoreUnknown = true)
		public class Data {
			@JsonProperty("uid")
			public int uid;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class UpdateInfoRes extends DataResponse {
		@JsonProperty("data")
		public VersionInfo data;

		/**
		 * Declared static, unlike the Info classes above, so it can be created without an
		 * enclosing UpdateInfoRes instance.
		 */
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class VersionInfo {
			@JsonProperty("id")
			public int id;
			@JsonProperty("name")
			public String name;
			@JsonProperty("url")
			public String url;
			@JsonProperty("version_desc")
			public String version_desc;
			@JsonProperty("create_time")
			public int create_time;
			@JsonProperty("version_code")
			public int version_code;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CompanyListRes extends DataResponse {
		@JsonProperty("data")
		public ArrayList<Company> data;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Company {
		@JsonProperty("id")
		public int id;
		@JsonProperty("company_shortname")
		public String companyName;
		/**
		 * index is bound from company_shortpinyin_firstinitials, not from a key named index.
		 */
		@JsonProperty("company_shortpinyin_firstinitials")
		public String index;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class QuestionRes extends DataResponse {
		@JsonProperty("data")
		public QuestionInfo data;
	}

	/**
	 * Nests a tag list and an article list; either is null when its key is missing.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class QuestionInfo {
		@JsonProperty("id")
		public int id;
		@JsonProperty("title")
		public String title;
		@JsonProperty("publish_time")
		public int publishTime;
		@JsonProperty("tag_list")
		public ArrayList<TagInfo> tagList;
		@JsonProperty("article_list")
		public ArrayList<ArticleItem> articleList;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class TagInfo {
		@JsonProperty("id")
		public int id;
		@JsonProperty("name")
		public String name;
	}

	/**
	 * Shape for any reply whose data object holds just an id.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CommonResWithId extends DataResponse {
		@JsonProperty("data")
		public CommonDataWithId data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class CommonDataWithId {
			@JsonProperty("id")
			public int id;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SysMsgListRes extends DataResponse {
		@JsonProperty("data")
		public ArrayList<SysMsgListData> data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class SysMsgListData {
			@JsonProperty("notice_id")
			public int noticeId;
			@JsonProperty("notice_title")
			public String noticeTitle;
			@JsonProperty("notice_content")
			public String noticeContent;
			@JsonProperty("notice_type")
			public int noticeType;
			/**
			 * notice_data is kept as a raw String rather than bound to a nested type.
			 */
			@JsonProperty("notice_data")
			public String noticeData;
			@JsonProperty("notice_time")
			public int noticeTime;
		}
	}

	/**
	 * Neither this nor NoticeDataHtml5 extends DataResponse, so each maps a bare object with no
	 * return_code or msg.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NoticeDataModule {
		/**
		 * channel_id is a String here, while ChannelItem binds the same key as an int.
		 */
		@JsonProperty("channel_id")
		public String channelId;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NoticeDataHtml5 {
		@JsonProperty("html5_url")
		public String html5Url;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AskerListRes extends DataResponse {
		@JsonProperty("data")
		public ArrayList<Asker> data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Asker implements Serializable {
			@JsonProperty("is_contact")
			public int isContact;
			@JsonProperty("is_report")
			public int isReport;
			@JsonProperty("z001_id")
			public int z001Id;
			@JsonProperty("create_time")
			public int createTime;
			@JsonProperty("asker_gender")
			public int askerGender;
			@JsonProperty("asker_name")
			public String askerName;
			@JsonProperty("asker_mobile")
			public String askerMobile;
			@JsonProperty("asker_age_generation")
			public String askerAgeGeneration;
			@JsonProperty("asker_want_to_know")
			public String askerWantToKnow;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CustomerCreateRes extends DataResponse {
		@JsonProperty("data")
		public Customer data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Customer {
			@JsonProperty("cid")
			public int cid;
			@JsonProperty("open_cid")
			public String openCid;
			/**
			 * customer_quality_score is named qualityScore here but score in BatchAddContactsData,
			 * though both bind the same key.
			 */
			@JsonProperty("customer_quality_score")
			public int qualityScore;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CertificateRes extends DataResponse {
		@JsonProperty("data")
		public CertificateInfo data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class CertificateInfo implements Serializable {
			@JsonProperty("true_name")
			public String trueName;
			@JsonProperty("qualification")
			public String qualificationId;
			@JsonProperty("registration")
			public String registrationId;
			@JsonProperty("gender")
			public int gender;
			@JsonProperty("company_id")
			public int companyId;
			@JsonProperty("company_shortname")
			public String companyShortname;
			@JsonProperty("company_fullname")
			public String companyFullname;
			@JsonProperty("city_id")
			public int cityId;
			@JsonProperty("city")
			public String city;
		}
	}

	/**
	 * One element per entry in the data array, each with the same cid, open_cid and score keys as
	 * CustomerCreateRes.Customer.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class BatchAddContactsRes extends DataResponse {
		@JsonProperty("data")
		public ArrayList<BatchAddContactsData> data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class BatchAddContactsData {
			@JsonProperty("cid")
			public int cid;
			@JsonProperty("open_cid")
			public String openCid;
			@JsonProperty("customer_quality_score")
			public int score;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class GetNoteListRes extends DataResponse {
		@JsonProperty("data")
		public ArrayList<NoteData> data;
	}

	/**
	 * Shares NoteData with GetNoteListRes, here as a single object rather than a list.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NoteOperateRes extends DataResponse {
		@JsonProperty("data")
		public NoteData data;
	}

	/**
	 * Holds up to three images, each as a URL, a thumbnail URL and an id, plus one audio record;
	 * slots whose keys are absent stay null or 0.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NoteData implements Serializable {
		@JsonProperty("id")
		public int id;
		@JsonProperty("cid")
		public int cid;
		@JsonProperty("customer_name")
		public String customerName;
		@JsonProperty("create_time")
		public int createTime;
		/**
		 * The key update_time is bound to updataTime.
		 */
		@JsonProperty("update_time")
		public int updataTime;

		@JsonProperty("record_content")
		public String content;

		@JsonProperty("record_img_url_1")
		public String imgUrl1;
		@JsonProperty("record_img_url_2")
		public String imgUrl2;
		@JsonProperty("record_img_url_3")
		public String imgUrl3;

		@JsonProperty("record_img_url_1_thumb")
		public String imgThumb1;
		@JsonProperty("record_img_url_2_thumb")
		public String imgThumb2;
		@JsonProperty("record_img_url_3_thumb")
		public String imgThumb3;

		@JsonProperty("record_img_id_1")
		public int imgId1;
		@JsonProperty("record_img_id_2")
		public int imgId2;
		@JsonProperty("record_img_id_3")
		public int imgId3;

		@JsonProperty("record_audio_url")
		public String audioUrl;
		@JsonProperty("record_audio_id")
		public int audioId;
		/**
		 * The key record_audio_second is bound to recordSecond.
		 */
		@JsonProperty("record_audio_second")
		public int recordSecond;
		@JsonProperty("record_audio_text")
		public String audioText;

		/**
		 * Builds a NoteData without JSON, setting only id, createTime and updataTime, so every
		 * content, image and audio field stays null or 0; newInstance(5, 100, 200) gives id 5,
		 * createTime 100, updataTime 200 and content null.
		 */
		public static NoteData newInstance(int id, int createTime,
				int updataTime) {
			NoteData noteData = new NoteData();
			noteData.id = id;
			noteData.createTime = createTime;
			noteData.updataTime = updataTime;
			return noteData;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CustomerQualityTestingDataRes extends DataResponse {
		@JsonProperty("data")
		public ArrayList<QualityTestingDataItem> data;
	}

	/**
	 * One quality-check question; answer lists its AnswerOption choices, each identified by aid.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class QualityTestingDataItem {
		@JsonProperty("quality_field")
		public String field;
		@JsonProperty("quality_option_title")
		public String title;
		@JsonProperty("quality_question")
		public String question;
		@JsonProperty("cqid")
		public int cqid;
		@JsonProperty("quality_answer")
		public ArrayList<AnswerOption> answer;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AnswerOption {
		@JsonProperty("aid")
		public int aid;
		@JsonProperty("content")
		public String content;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CustomerListRes extends DataResponse {
		@JsonProperty("data")
		public ArrayList<CustomerItem> data;
	}

	/**
	 * Phone numbers arrive as five flat keys customer_phone_1 to customer_phone_5 rather than an
	 * array, so each slot is a separate field.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CustomerItem {
		@JsonProperty("cid")
		public int cid;
		@JsonProperty("open_cid")
		public String openCid;
		@JsonProperty("customer_name")
		public String name;
		@JsonProperty("customer_phone_1")
		public String phone1;
		@JsonProperty("customer_phone_2")
		public String phone2;
		@JsonProperty("customer_phone_3")
		public String phone3;
		@JsonProperty("customer_phone_4")
		public String phone4;
		@JsonProperty("customer_phone_5")
		public String phone5;
		@JsonProperty("customer_email")
		public String email;
		@JsonProperty("customer_remark")
		public String remark;
		@JsonProperty("create_time")
		public int createTime;
		/**
		 * The key is_del is bound to isDelete as a raw int.
		 */
		@JsonProperty("is_del")
		public int isDelete;
		@JsonProperty("update_time")
		public int updateTime;

		/**
		 * customer_is_quality is bound to qualityIsDone; the quality result below is kept as a
		 * plain String, not parsed into QualityTestingDataItem objects.
		 */
		@JsonProperty("customer_is_quality")
		public int qualityIsDone;
		@JsonProperty("customer_quality_score")
		public int qualityScore;
		@JsonProperty("customer_quality_result_json")
		public String qualityData;
		@JsonProperty("customer_company")
		public String company;
		/**
		 * The key customer_position is bound to title.
		 */
		@JsonProperty("customer_position")
		public String title;
		@JsonProperty("customer_company_address")
		public String companyAddr;
		@JsonProperty("customer_home_address")
		public String homeAddr;
		@JsonProperty("customer_gender")
		public int gender;
		@JsonProperty("last_note")
		public String lastNote;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class UserScoreRes extends DataResponse {
		@JsonProperty("data")
		public ScoreInfo data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class ScoreInfo {
			@JsonProperty("customer_average")
			public int quality;
			@JsonProperty("customer_average_ranking")
			public int qualityRank;
			@JsonProperty("customer_active")
			public int active;
			@JsonProperty("customer_active_ranking")
			public int activeRank;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NewestActivityRes extends DataResponse {
		@JsonProperty("data")
		public Entrance data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Entrance {
			@JsonProperty("banner")
			public EntranceInfo banner;
			@JsonProperty("article")
			public EntranceInfo article;
			@JsonProperty("ucenter")
			public EntranceInfo ucenter;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class EntranceInfo {
		@JsonProperty("url")
		public String url;
		@JsonProperty("title")
		public String title;
		@JsonProperty("hint")
		public String hint;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NewestAdsenseRes extends DataResponse {
		@JsonProperty("data")
		public AdsenseContent data;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class AdsenseContent {
			@JsonProperty("start_page")
			public CloudNewestInfo.Adsense startPage;
			@JsonProperty("in_app")
			public CloudNewestInfo.Adsense inApp;
		}
	}

	/**
	 * The payload is an array of Policy objects, whose keys are defined in that class.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PolicyListRes extends DataResponse {
		@JsonProperty("data")
		public ArrayList<Policy> data;
	}
}
