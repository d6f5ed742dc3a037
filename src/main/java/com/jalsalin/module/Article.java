/*
 * Holds one article for display, either built empty or copied field by field from an HTTP response
 * item, with layoutType choosing how its row is drawn.
 */
package com.jalsalin.module;

import com.jalsalin.utils.http.HttpResponseData;

public class Article {
	/**
	 * Codes 0 to 2 pick the picture layout, and codes 4 and 5 mark header and load-more rows.
	 */
	public static final int LAYOUT_TYPE_LARGE_PIC = 0;
	public static final int LAYOUT_TYPE_SMALL_PIC = 1;
	public static final int LAYOUT_TYPE_NO_PIC = 2;

	public static final int LAYOUT_TYPE_HEADER = 4;
	public static final int LAYOUT_TYPE_LOADMORE = 5;

	public int layoutType;

	public int id;
	public String title;
	public int publishTime;
	public String sourceName;
	public int isCommend;
	public String cover;
	public int forwards;
	public String preview;
	public String displayUrl;
	public String forwardUrl;

	public Article() {
	}

	/**
	 * Every field is copied directly from the response item, with no null checks or conversions.
	 */
	public Article(HttpResponseData.ArticleItem httpItem) {
		// The server's viewStyle value is used as the layout code as it arrives, so it must match
		// the LAYOUT_TYPE_ constants above.
		this.layoutType = httpItem.viewStyle;
		this.id = httpItem.id;
		this.title = httpItem.title;
		this.publishTime = httpItem.publishTime;
		this.sourceName = httpItem.sourceName;
		this.isCommend = httpItem.isCommend;
		this.cover = httpItem.cover;
		this.forwards = httpItem.forwards;
		this.preview = httpItem.preview;
		this.displayUrl = httpItem.display_url;
		this.forwardUrl = httpItem.forward_url;
	}

	public int getLayoutType() {
		return layoutType;
	}

	public void setLayoutType(int layoutType) {
		this.layoutType = layoutType;
	}
}
