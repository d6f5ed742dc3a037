/*
 * Maps a channel-list reply onto a ChannelList in the protected resObject field.
 */
package com.jalsalin.utils.http;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.utils.http.HttpResponseData.ChannelList;

public class ChannelListHandler extends BaseHttpResponseHandler {

	protected ChannelList resObject;
	
	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		// The base onSuccess is not called here, so returnCode and msg are never read. errorCode
		// and message keep their constructor values unless the parse below fails and sets the
		// format-wrong pair.
		String response = responseInfo.result;

		resObject = null;
		JsonFactory fac = new JsonFactory();
		// 生成ObjectMapper对象，借助反射的方式解析JSON 
		ObjectMapper mapper = new ObjectMapper();
		try {
			// JsonParser的生成要借助JsonFactory对象
			JsonParser parser = fac.createParser(response);
			MappingIterator<ChannelList> iterator = mapper.readValues(parser, ChannelList.class);
	        // First JSON value only; resObject stays null when anything throws.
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
	}

}
