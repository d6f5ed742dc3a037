/*
 * Mutable bean holding everything one share needs. The image can be given as a URL or as an
 * in-memory Bitmap, and nothing here forces one choice or checks that either is set.
 */
package com.jalsalin.module;

import android.graphics.Bitmap;

/**
 * 分享内容：标题、正文、链接，以及图片地址或图片数据。
 */
public class ShareModel {

	private String title;
	private String text;
	private String url;
	private String imageUrl;
	/**
	 * Holds a reference to the decoded Bitmap, so the image stays in memory as long as this model
	 * is kept.
	 */
	private Bitmap imageData;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Bitmap getImageData() {
		return imageData;
	}

	public void setImageData(Bitmap imageData) {
		this.imageData = imageData;
	}
}
