/*
 * Turns a successful response body into one GetNoteListRes in resObject; a body that fails to
 * parse leaves resObject null and records the response-format error code and message.
 */
package com.jalsalin.utils.http;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.utils.http.HttpResponseData.GetNoteListRes;

public class GetNoteListHandler extends BaseHttpResponseHandler {
	
	public GetNoteListRes resObject = null;

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		super.onSuccess(responseInfo);
		String response = responseInfo.result;
		try {
			JsonFactory jsonFactory = new JsonFactory();
			JsonParser jp = jsonFactory.createParser(response);
			ObjectMapper mapper = new ObjectMapper();
			MappingIterator<GetNoteListRes> mi = mapper.readValues(jp,
					GetNoteListRes.class);
			// Only the first JSON value is taken; an empty body makes next() throw, and that
			// exception lands in the catch below.
			resObject = mi.next();
		} catch (Exception e) {
			this.resObject = null;
			this.setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
			this.setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
			e.printStackTrace();
		}
	}

	/**
	 * Adds nothing to the base class failure handling.
	 */
	@Override
	public void onFailure(HttpException error,
			String msg) {
		super.onFailure(error, msg);
	}
}
