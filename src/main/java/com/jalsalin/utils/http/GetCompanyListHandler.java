/*
 * Maps a company-list reply onto a CompanyListRes in the public resObject field after the base
 * class has set the error code from returnCode; transport failures are ignored.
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
import com.jalsalin.utils.http.HttpResponseData.CompanyListRes;

public class GetCompanyListHandler extends BaseHttpResponseHandler {

	private Context context;
	public CompanyListRes resObject = null;

	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		super.onSuccess(responseInfo);

		String response = responseInfo.result;
		// Logs the raw body at error level on every success.
		LogUtils.e(response);

		JsonFactory fac = new JsonFactory();
		// 生成ObjectMapper对象，借助反射的方式解析JSON
		ObjectMapper mapper = new ObjectMapper();
		try {
			// JsonParser的生成要借助JsonFactory对象
			JsonParser parser = fac.createParser(response);
			MappingIterator<CompanyListRes> iterator = mapper.readValues(
					parser, CompanyListRes.class);
			// Takes the first JSON value; any exception clears resObject and replaces the base
			// class's code with the format-wrong code.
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
