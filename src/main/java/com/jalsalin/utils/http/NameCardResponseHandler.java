/*
 * Fetches name-card text over HTTP and hands the first vCard in it to an OnNameCardParseListener;
 * an HTTP failure hands null instead, so the listener must accept null.
 */
package com.jalsalin.utils.http;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.utils.LogUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;

public class NameCardResponseHandler extends RequestCallBack<String> {

	private MyInterface.OnNameCardParseListener mCallback;

	public NameCardResponseHandler(MyInterface.OnNameCardParseListener callback) {
		mCallback = callback;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		String res = responseInfo.result;
		if (res != null) {
			LogUtils.i("====http res====", res);
		}

		// Parses the body as vCard text with ez-vcard and keeps only the first card, dropping any
		// others.
		VCard vcard = Ezvcard.parse(res).first();

		mCallback.onNameCardParseFinished(vcard);
	}

	@Override
	public void onFailure(HttpException e, String msg) {
		e.printStackTrace();

		mCallback.onNameCardParseFinished(null);
	}

}
