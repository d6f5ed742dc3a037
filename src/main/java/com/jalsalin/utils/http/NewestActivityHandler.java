/*
 * Receives the newest-activity entrance reply and binds it to NewestActivityRes. When the reply
 * differs from the cached copy, it stores the new raw text, clears the article-page banner closed
 * flag and puts the parsed entrances into the shared Session. The Context passed to the
 * constructor opens both preference stores.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jalsalin.utils.CachePreference;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.Session;

import java.io.File;

public class NewestActivityHandler extends BaseHttpResponseHandler {
	public HttpResponseData.NewestActivityRes resObject = null;
	private Context context;

	public NewestActivityHandler(Context context) {
		this.context = context;
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		super.onSuccess(responseInfo);
		String response = responseInfo.result;
		try {
			// Parses even when the base handler reported an error, unlike LoginHandler; a parse
			// failure overrides the code with the format error, which then blocks the caching step
			// below.
			resObject = new ObjectMapper()
					.readValues(
							new JsonFactory().createParser(response),
							HttpResponseData.NewestActivityRes.class)
					.next();
		} catch (Exception e) {
			resObject = null;
			setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
			setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
			e.printStackTrace();
		}

		if (getErrorCode() == 0 && resObject != null
				&& resObject.data != null) {
			CachePreference cacheSp = new CachePreference(context);
			DataPreference sp = new DataPreference(context);
			String cacheData = cacheSp.getNewestActivityEntrance();
			// only refresh when the entrance data has changed since the last cache
			if (!cacheData.equals(responseInfo.result)) {
				// The comparison covers the whole raw body, including msg: with cached A, a new A
				// does nothing, while a new B clears the flag and stores B.
				sp.setArticlePageBannerClosed(false);
				cacheSp.setNewestActivityEntrance(responseInfo.result);

				// The Session is updated only on a change, so an unchanged reply leaves whatever
				// entrance data it already holds.
				Session session = Session.getSession();
				session.put("activityEntrance", resObject.data);
			}
		}
	}

	@Override
	public void onFailure(HttpException e, String msg) {

	}

	private void downloadFile(String url, String path) {
		APIClient.download(url, path, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {

			}

			@Override
			public void onFailure(HttpException e, String msg) {

			}
		});
	}
}
