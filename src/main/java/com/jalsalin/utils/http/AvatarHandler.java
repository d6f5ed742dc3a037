/*
 * Parses an avatar reply into an AvatarInfo stored in the public resObject field, after the base
 * class has set the error code and message from the body's returnCode and msg.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.http.HttpResponseData.AvatarInfo;

public class AvatarHandler extends BaseHttpResponseHandler {

	private Context context;
	public AvatarInfo resObject = null;

	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		// The base call comes first: its code is kept when the AvatarInfo mapping succeeds and
		// replaced by the format-wrong code when it throws.
		super.onSuccess(responseInfo);

		String response = responseInfo.result;

		LogUtils.i("=====avatar=====", response);

		JsonFactory fac = new JsonFactory();
		// 生成ObjectMapper对象，借助反射的方式解析JSON
		ObjectMapper mapper = new ObjectMapper();
		try {
			// JsonParser的生成要借助JsonFactory对象
			JsonParser parser = fac.createParser(response);
			MappingIterator<AvatarInfo> iterator = mapper.readValues(parser,
					AvatarInfo.class);
			// Takes only the first JSON value in the body.
			resObject = iterator.next();
		} catch (Exception e) {
			resObject = null;
			this.setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
			this.setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(HttpException e, String s) {
	}

}
