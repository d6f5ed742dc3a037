/*
 * Base callback for string replies. Its onSuccess reads the common envelope, returnCode and msg,
 * into errorCode and message, and subclasses call it before mapping the same body to their own
 * type.
 */
package com.jalsalin.utils.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.http.HttpResponseData.DataResponse;

public class BaseHttpResponseHandler extends RequestCallBack<String> {
	
	private String message;
	private int errorCode;
	
	/**
	 * Both fields start at the unknown values, so a handler whose onSuccess never runs or never
	 * sets them reports unknown.
	 */
	public BaseHttpResponseHandler () {
		this.message = HttpConstants.ERROR_MSG_UNKNOWN;
		this.errorCode = HttpConstants.ERROR_CODE_UNKNOWN;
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
			// A returnCode of 0 sets errorCode to 0 but leaves message unchanged, so message still
			// holds its earlier value, by default the unknown message.
			this.setErrorCode(baseObj.returnCode);
			if (baseObj.returnCode != 0) {
				this.setErrorCode(baseObj.returnCode);
				// A null or empty msg falls back to the unknown message, so getMessage has text
				// for any nonzero code.
				if (baseObj.msg != null && !baseObj.msg.equals("")) {
					this.setMessage(baseObj.msg);
				} else {
					this.setMessage(HttpConstants.ERROR_MSG_UNKNOWN);
				}
			}
			
		} catch (Exception e) {
			// Any read failure, including a body that is not JSON, yields the format-wrong pair.
			this.setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
			this.setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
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
