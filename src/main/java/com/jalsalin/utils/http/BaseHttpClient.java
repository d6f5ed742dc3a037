/*
 * Sends POST requests through one static HttpUtils instance shared by every caller, logging each
 * URL first.
 */
package com.jalsalin.utils.http;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalsalin.utils.LogUtils;

public class BaseHttpClient {

	protected static HttpUtils client = new HttpUtils();

	/**
	 * 封装的post请求用的
	 */
	public static void post(String url, RequestParams params,
			BaseHttpResponseHandler responseHandler) {
		// A null url throws NullPointerException here, before any request goes out.
		LogUtils.i("====http request url", url.toString());

		if (client == null) {
			client = new HttpUtils();
		}

		client.send(HttpRequest.HttpMethod.POST, url, params, responseHandler);
	}

	/**
	 * Overload for plain RequestCallBack listeners; a BaseHttpResponseHandler argument binds to
	 * the more specific overload above, and both send the same request.
	 */
	public static void post(String url, RequestParams params,
			RequestCallBack responseHandler) {
		LogUtils.i("====http request url", url.toString());

		if (client == null) {
			client = new HttpUtils();
		}

		client.send(HttpRequest.HttpMethod.POST, url, params, responseHandler);
	}

}
