/*
 * Parses a share response as a CommonResWithId. When the error code is zero and data is present,
 * it puts data.id into the session under Constants.SHARE_LOG_ID.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.module.Constants;
import com.jalsalin.utils.Session;

/**
 * share article handler, keeps the returned share log id in the session
 */
@SuppressWarnings("unused")
public class ShareArticleHandler extends BaseHttpResponseHandler {
    public HttpResponseData.LoginRes resObject = null;
    private Context context;
    
    public ShareArticleHandler() {
        super();
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        super.onSuccess(responseInfo);
        String response = responseInfo.result;
        // This local shadows the resObject field, so this method never assigns the field and the
        // parsed result reaches only the session.
        HttpResponseData.CommonResWithId resObject;
        try {
            resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.CommonResWithId.class).next();
        } catch (Exception e) {
            resObject = null;
            setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
            setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
            e.printStackTrace();
        }
        // After a parse exception the local is null, so nothing is written and any id already in
        // the session stays.
        if (getErrorCode()==0 && resObject!=null && resObject.data!=null) {
            Session.getSession().put(Constants.SHARE_LOG_ID, resObject.data.id);
        }
    }

    @Override
    public void onFailure(HttpException e, String s) {
    }
}
