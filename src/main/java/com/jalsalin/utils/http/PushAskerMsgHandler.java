/*
 * Parses an asker list response into resObject after logging the raw body. Parse exceptions null
 * the field and record the format-wrong message and code, while transport failures are passed to
 * the base handler.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.utils.LogUtils;

/**
 * get asker list handler
 */
@SuppressWarnings("unused")
public class PushAskerMsgHandler extends BaseHttpResponseHandler {
    public HttpResponseData.AskerListRes resObject = null;
    private Context context;

    public PushAskerMsgHandler() {
        super();
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        super.onSuccess(responseInfo);
        String response = responseInfo.result;
        LogUtils.i("=====avatar=====", response);
        try {
            // The body is parsed even when the base handler has already left a non-zero error
            // code, so both the code and resObject need checking before use.
            resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.AskerListRes.class).next();
        } catch (Exception e) {
            resObject = null;
            setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
            setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(HttpException e, String s) {
        super.onFailure(e, s);
    }
}
