/*
 * Lets the base class record returnCode and msg from a successful reply, then maps the same body
 * onto an ArticleList in the public resObject field. Callers check getErrorCode and resObject
 * after onSuccess returns. The onFailure override does nothing, so a transport failure leaves
 * resObject untouched and the error code at its constructor value.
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
import com.jalsalin.utils.http.HttpResponseData.ArticleList;

public class ArticleListHandler extends BaseHttpResponseHandler {

	private Context context;
	public ArticleList resObject = null;

	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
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
			MappingIterator<ArticleList> iterator = mapper.readValues(parser,
					ArticleList.class);
			// Reads the first value only; any exception replaces the code set by the base class
			// with the format-wrong code.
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
