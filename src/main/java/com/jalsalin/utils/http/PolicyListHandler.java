/*
 * Turns a policy list response into resObject. When the error code is already non-zero, it shows a
 * toast with the code and message and skips the parse.
 */
package com.jalsalin.utils.http;

import android.content.ContentValues;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.utils.ToastUtils;

/**
 * get policy list
 */
public class PolicyListHandler extends BaseHttpResponseHandler {
    private ContentValues contentValues;
    public HttpResponseData.PolicyListRes resObject = null;

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        super.onSuccess(responseInfo);
        // On this early return resObject keeps whatever value it had, which is null for a fresh
        // handler.
        if (getErrorCode() != 0) {
            ToastUtils.showToast(getErrorCode() + ": " + getMessage());
            return;
        }
        String response = responseInfo.result;
        try {
            resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.PolicyListRes.class).next();
        } catch (Exception e) {
            resObject = null;
            setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
            setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(HttpException e, String s) {

    }
}
