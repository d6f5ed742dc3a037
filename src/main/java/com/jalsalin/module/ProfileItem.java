/*
 * Describes one row of a profile screen: a display name, a value and a type code. The type code
 * tells section headers apart from editable fields. String constants give the key for each
 * editable field; phone and section have none.
 */
package com.jalsalin.module;

public class ProfileItem {
	/**
	 * Section is 17, placed numerically between DESC (16) and QQ (18), so the type codes are not
	 * ordered the way the rows are listed.
	 */
	public static final int PROFILE_TYPE_SECTION = 17;
	
	public static final int PROFILE_TYPE_AVATAR = 10;
	public static final int PROFILE_TYPE_TRUENAME = 11;
	public static final int PROFILE_TYPE_PHONE = 12;
	public static final int PROFILE_TYPE_GENDER = 13;
	public static final int PROFILE_TYPE_CITY = 14;
	public static final int PROFILE_TYPE_COMPANY = 15;
	public static final int PROFILE_TYPE_DESC = 16;
	public static final int PROFILE_TYPE_QQ = 18;
	public static final int PROFILE_TYPE_WX = 19;
	
	/**
	 * The QQ and WX values match their JSON key names. The remaining keys differ from the field
	 * names, for example "realname" for TRUENAME and "intro" for DESC.
	 */
	public static final String PROFILE_ARG_AVATAR = "avatar";
	public static final String PROFILE_ARG_TRUENAME = "realname";
	public static final String PROFILE_ARG_GENDER = "gender";
	public static final String PROFILE_ARG_CITY = "city_id";
	public static final String PROFILE_ARG_COMPANY = "company_id";
	public static final String PROFILE_ARG_DESC = "intro";
	public static final String PROFILE_ARG_QQ = "qq";
	public static final String PROFILE_ARG_WX = "weixin";
	public String value;
	public String name;
	/**
	 * Defaults to a section header, so the no-argument constructor yields a section row unless
	 * type is set later.
	 */
	public int type = PROFILE_TYPE_SECTION;

	public ProfileItem() {

	}

	public ProfileItem(String name, String value, int type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
