/*
 * Binds a registration response to a LoginRes object in resObject, taking the first JSON value of
 * the body. On any parse exception resObject becomes null and the format-wrong message and error
 * code are set.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * register
 */
public class RegisterHandler extends BaseHttpResponseHandler {
    public HttpResponseData.LoginRes resObject = null;
    private Context context;
    
    public RegisterHandler() {
        super();
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        super.onSuccess(responseInfo);
        String response = responseInfo.result;
        try {
            resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.LoginRes.class).next();
        } catch (Exception e) {
            resObject = null;
            setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
            setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
            e.printStackTrace();
        }
        
    }

    /**
     * Transport failures change nothing in this handler, and the base onFailure is not invoked.
     */
    @Override
    public void onFailure(HttpException e, String s) {
    }
}
