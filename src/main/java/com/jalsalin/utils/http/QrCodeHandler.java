/*
 * Handles the reply to a QR code upload. A non-zero error code or a parse exception shows the
 * upload-failed toast. Otherwise the returned url, when present, is stored on the application's
 * user object through setWxQrCodeUrl, and the upload-succeeded toast is shown.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.ToastUtils;

public class QrCodeHandler extends BaseHttpResponseHandler {
    public HttpResponseData.QrCodeInfo resObject = null;
    private Context context;
	private Context mContext;

	public QrCodeHandler(Context context) {
		mContext=context;
	}

	@Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        super.onSuccess(responseInfo);
        if(getErrorCode()!=0){
        	ToastUtils.showToast("上传失败，请重试");
        	return;
        }
        String response = responseInfo.result;
        LogUtils.i("=====avatar=====", response);
        try {
            resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.QrCodeInfo.class).next();
            // The success toast still appears when data or url is missing; only the storing of the
            // url is skipped.
            if(resObject.data!=null && resObject.data.url!=null){
            	DaqubaoApplication.getInstance().getUserObject().setWxQrCodeUrl(resObject.data.url);
            }
            ToastUtils.showToast("上传成功");
        } catch (Exception e) {
            // This catch also covers exceptions from the user object update, which then count as a
            // format error.
            resObject = null;
            setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
            setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
            ToastUtils.showToast("上传失败，请重试");
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(HttpException e, String s) {
    }
}
