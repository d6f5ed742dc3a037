/*
 * Maps a feedback reply onto a CommonResWithId in the public resObject field, after the base class
 * has recorded returnCode and msg.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.utils.http.HttpResponseData.CommonResWithId;

public class FeedbackHandler extends BaseHttpResponseHandler {

	private Context context;
	public CommonResWithId resObject = null;

	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		// Calling the base first lets the catch below override its code with the format-wrong code
		// when the body does not fit CommonResWithId.
		super.onSuccess(responseInfo);

		String response = responseInfo.result;

		JsonFactory fac = new JsonFactory();
		// 生成ObjectMapper对象，借助反射的方式解析JSON
		ObjectMapper mapper = new ObjectMapper();
		try {
			// JsonParser的生成要借助JsonFactory对象
			JsonParser parser = fac.createParser(response);
			MappingIterator<CommonResWithId> iterator = mapper.readValues(
					parser, CommonResWithId.class);
			// Only the first JSON value is read; resObject is null if that fails.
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
