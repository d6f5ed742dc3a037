/*
 * Maps a successful reply body onto an ArticleDetail kept in the public resObject field, which
 * callers read once onSuccess returns.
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
import com.jalsalin.utils.http.HttpResponseData.ArticleDetail;

/**
 * Sets the error code from returnCode through super.onSuccess, then parses the body into
 * ArticleDetail; a parse failure sets 102.
 */
public class ArticleDetailHandler extends BaseHttpResponseHandler {

	private Context context;
	public ArticleDetail resObject = null;

	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		// Runs before the local parse, so a body that fails to map to ArticleDetail ends with the
		// format-wrong code, overriding whatever returnCode set.
		super.onSuccess(responseInfo);

		String response = responseInfo.result;

		if (response != null) {
			LogUtils.i("====http res====", response);
		}

		JsonFactory fac = new JsonFactory();
		// 生成ObjectMapper对象，借助反射的方式解析JSON
		ObjectMapper mapper = new ObjectMapper();
		try {
			// JsonParser的生成要借助JsonFactory对象
			JsonParser parser = fac.createParser(response);
			MappingIterator<ArticleDetail> iterator = mapper.readValues(parser,
					ArticleDetail.class);
			// Only the first JSON value is taken; an exception from the parser or the mapping
			// leaves resObject null.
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
