package com.jalsalin.utils.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.http.HttpResponseData.DataResponse;

/**
 * Base callback. 101 means no response has been processed yet, 102 means the body could not be
 * parsed, and anything else is the server's returnCode.
 */
public class BaseHttpResponseHandler extends RequestCallBack<String> {
	
	private String message;
	private int errorCode;
	
	public BaseHttpResponseHandler () {
		this.message = "未知错误，请稍候重试";
		this.errorCode = 101;
	}

	public void onStart() {
        
    }

    public void onLoading(long total, long current, boolean isUploading) {
        
    }

    public void onSuccess(ResponseInfo<String> responseInfo) {
    	String res = responseInfo.result;
    	if (res != null) {
    		LogUtils.i("====http res====", res);
    	}
    	
    	try {
			ObjectMapper mapper = new ObjectMapper();
			DataResponse baseObj = mapper.readValue(res, DataResponse.class);
			// Stored even when it is 0, because subclasses test for 0 before parsing the body.
			this.setErrorCode(baseObj.returnCode);
			if (baseObj.returnCode != 0) {
				this.setErrorCode(baseObj.returnCode);
				// On returnCode 0 the message keeps its previous value.
				if (baseObj.msg != null && !baseObj.msg.equals("")) {
					this.setMessage(baseObj.msg);
				} else {
					this.setMessage("未知错误，请稍候重试");
				}
			}
			
		} catch (Exception e) {
			this.setMessage("服务器错误，请稍候重试");
			this.setErrorCode(102);
			e.printStackTrace();
		}
    }


    public void onFailure(HttpException error, String msg) {
    }
    
    public void setMessage (String message) {
    	this.message = message;
    }
    
    public String getMessage () {
    	return this.message;
    }
    
    public void setErrorCode (int errorCode) {
    	this.errorCode = errorCode;
    }
    
    public int getErrorCode () {
    	return this.errorCode;
    }

}
