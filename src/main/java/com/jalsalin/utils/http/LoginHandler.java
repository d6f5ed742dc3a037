/*
 * Handles the login reply: after the base handler's checks it binds the body to
 * HttpResponseData.LoginRes and exposes it in resObject, or sets resObject to null and records a
 * format error code when parsing fails.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public class LoginHandler extends BaseHttpResponseHandler {
	private Context context;
	public HttpResponseData.LoginRes resObject = null;

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		super.onSuccess(responseInfo);
		// Skips parsing when the base handler has already recorded an error, so resObject keeps
		// its current value.
		if (getErrorCode() != 0) {// not success
			return;
		}

		String response = responseInfo.result;
		try {
			// 解析http返回数据
			resObject = new ObjectMapper()
					.readValues(
							new JsonFactory().createParser(response),
							HttpResponseData.LoginRes.class).next();
		} catch (Exception e) {
			resObject = null;
			setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
			setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(HttpException error, String msg) {
	}
}
