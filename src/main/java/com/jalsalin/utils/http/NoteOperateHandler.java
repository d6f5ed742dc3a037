/*
 * Parses the body of a note operation response into resObject, logging the whole ResponseInfo
 * first. On any parse exception resObject is set to null and the format-wrong message and error
 * code are recorded.
 */
package com.jalsalin.utils.http;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.utils.LogUtils;

/**
 * note operate report
 */
@SuppressWarnings("unused")
public class NoteOperateHandler extends BaseHttpResponseHandler {
    public HttpResponseData.NoteOperateRes resObject = null;

    public NoteOperateHandler() {
        super();
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        super.onSuccess(responseInfo);
        LogUtils.i("responseInfo====" + responseInfo);
        String response = responseInfo.result;
        try {
            // Only the first JSON value of the body is bound, and anything after it in the same
            // body is ignored.
            resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.NoteOperateRes.class).next();
        } catch (Exception e) {
            resObject = null;
            setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
            setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(HttpException e, String s) {
        // Failures go straight to the base handler, and nothing here touches resObject.
        super.onFailure(e, s);
    }
}
