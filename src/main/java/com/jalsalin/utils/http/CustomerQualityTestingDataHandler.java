/*
 * Loads the quality-testing question set. After the base class accepts the returnCode, the body is
 * mapped to CustomerQualityTestingDataRes, and the raw reply and fetch time are cached in
 * CachePreference. Each question's answer options are then put into the Session under the
 * question's field. An error returnCode only shows a toast, and a transport failure does nothing.
 */
package com.jalsalin.utils.http;

import android.content.ContentValues;
import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.module.QualityOptionItem;
import com.jalsalin.utils.CachePreference;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.HttpResponseData.AnswerOption;
import com.jalsalin.utils.http.HttpResponseData.CustomerQualityTestingDataRes;
import com.jalsalin.utils.http.HttpResponseData.QualityTestingDataItem;

import java.util.ArrayList;

public class CustomerQualityTestingDataHandler extends
		BaseHttpResponseHandler {

	private Context context;
	private ContentValues contentValues;
	public CustomerQualityTestingDataRes resObject = null;
	private CachePreference cacheSp;

	public CustomerQualityTestingDataHandler(Context context) {
		this.context = context;
	}

	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		super.onSuccess(responseInfo);

		if (this.getErrorCode() == 0) {
			String response = responseInfo.result;

			JsonFactory fac = new JsonFactory();
			// 生成ObjectMapper对象，借助反射的方式解析JSON
			ObjectMapper mapper = new ObjectMapper();
			try {
				// JsonParser的生成要借助JsonFactory对象
				JsonParser parser = fac.createParser(response);
				MappingIterator<CustomerQualityTestingDataRes> iterator = mapper.readValues(
						parser, CustomerQualityTestingDataRes.class);
				resObject = iterator.next();
			} catch (Exception e) {
				// A mapping failure shows no toast and leaves the cache and Session unchanged.
				resObject = null;
				this.setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
				this.setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
				e.printStackTrace();
			}

			if (resObject != null && resObject.data != null) {
				cacheSp = new CachePreference(context);
				// The fetch time, in seconds since the epoch, is written on every successful
				// parse, even when the body matches the cache.
				cacheSp.setLastGetQualityTestingDataTime((int)(System.currentTimeMillis() / 1000));
				// The whole raw body is cached, not just data, and it is written only when it
				// differs from the stored text.
				if (!responseInfo.result.equals(cacheSp.getQualityTestingData())) {
					cacheSp.setQualityTestingData(responseInfo.result);
				}
				for (QualityTestingDataItem item : resObject.data) {
					ArrayList<QualityOptionItem> list = new ArrayList<QualityOptionItem>();
					// Each answer option becomes a QualityOptionItem built from its aid and
					// content, in reply order; the list is then stored in the Session under
					// item.field.
					for (AnswerOption option : item.answer) {
						list.add(new QualityOptionItem(option.aid, option.content));
					}
					Session.getSession().put(item.field, list);
				}
			}
		} else {
			ToastUtils.showToast(getErrorCode() + ": " + getMessage());
		}
	}

	@Override
	public void onFailure(HttpException error, String msg) {
	}

}
