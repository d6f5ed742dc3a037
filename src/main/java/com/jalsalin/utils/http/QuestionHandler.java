/*
 * Parses a question response into resObject, logging the body only when it is non-null. A parse
 * exception nulls resObject and records the format-wrong message and code.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.utils.LogUtils;

/**
 * question
 */
public class QuestionHandler extends BaseHttpResponseHandler {
    public HttpResponseData.QuestionRes resObject = null;
    private Context context;
    
    public QuestionHandler() {
        super();
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        super.onSuccess(responseInfo);
        String response = responseInfo.result;
        if (response != null) {
            LogUtils.i("====http res====", response);
        }
        try {
            // Parsing is attempted whether or not the body was logged, and whatever the error code
            // set by the base handler.
            resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.QuestionRes.class).next();
        } catch (Exception e) {
            resObject = null;
            setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
            setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
            e.printStackTrace();
        }
        
    }

    /**
     * Failures are ignored here, and super.onFailure is not called.
     */
    @Override
    public void onFailure(HttpException e, String s) {
    }
}
