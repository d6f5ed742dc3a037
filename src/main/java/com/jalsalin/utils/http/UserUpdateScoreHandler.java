/*
 * Applies a score update response to the application's user object. A non-zero error code ends
 * processing at once. Otherwise the body is parsed and, when it has data, the active and quality
 * values and ranks are copied onto the user and the callback's onFinished is invoked. The callback
 * hears only about success: error codes, parse failures and transport failures never reach it.
 */
package com.jalsalin.utils.http;

import android.content.ContentValues;
import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.module.User;

/**
 * update score handler
 */
public class UserUpdateScoreHandler extends BaseHttpResponseHandler {
    private ContentValues contentValues;
	public HttpResponseData.UserScoreRes resObject = null;
    private Context context;
	private MyInterface.OnQequestListener mCallback;

    public UserUpdateScoreHandler(Context context,MyInterface.OnQequestListener callback) {
    	this.context = context;
		mCallback=callback;
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {

        super.onSuccess(responseInfo);
		// Returning here leaves resObject and the user object unchanged.
		if (getErrorCode() != 0) {
			return;
		}
        String response = responseInfo.result;
        try {
            resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.UserScoreRes.class).next();
        } catch (Exception e) {
            resObject = null;
            setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
            setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
            e.printStackTrace();
        }
		// A parse exception nulls resObject, so this block and the callback are skipped.
		if (resObject != null && resObject.data != null) {
			// 更新user object的积分和排名信息
			User user = DaqubaoApplication.getInstance().getUserObject();
			user.setActiveValue(resObject.data.active);
			user.setActiveRank(resObject.data.activeRank);
			user.setQualityValue(resObject.data.quality);
			user.setQualityRank(resObject.data.qualityRank);
			mCallback.onFinished();
		}
    }

    @Override
    public void onFailure(HttpException e, String s) {
    }
}
