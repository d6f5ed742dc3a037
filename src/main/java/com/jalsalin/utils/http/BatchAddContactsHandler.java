/*
 * Maps a batch-add-contacts reply onto a BatchAddContactsRes in the public resObject field, after
 * the base class has recorded returnCode and msg. Its onFailure only defers to the base, which
 * does nothing.
 */
package com.jalsalin.utils.http;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.utils.http.HttpResponseData.BatchAddContactsRes;

public class BatchAddContactsHandler extends BaseHttpResponseHandler {
	
	public BatchAddContactsRes resObject = null;
	
	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		// Must come first so that the catch below can override the returnCode-derived code when
		// the body does not fit BatchAddContactsRes.
		super.onSuccess(responseInfo);

		String response = responseInfo.result;
		
		JsonFactory fac = new JsonFactory();
		// 生成ObjectMapper对象，借助反射的方式解析JSON 
		ObjectMapper mapper = new ObjectMapper();
		try {
			// JsonParser的生成要借助JsonFactory对象
			        JsonParser parser = fac.createParser(response);
			        MappingIterator<BatchAddContactsRes> iterator = mapper.readValues(parser, BatchAddContactsRes.class);
			        // First JSON value only; on exception resObject becomes null.
			        resObject = iterator.next();
		} catch (Exception e) {
			resObject = null;
			this.setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
			this.setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		super.onFailure(error, msg);
	}

}
