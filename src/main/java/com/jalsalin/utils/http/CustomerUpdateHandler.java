/*
 * Handles the reply to a customer update request, which may supply a new qualityScore for the
 * ContactsData given to the constructor. The record is then written back to the local database and
 * passed to the callback. That write and the callback run on every path: a failed request, a
 * nonzero code or a bad body. Local edits are therefore stored whether or not the server accepted
 * them.
 */
package com.jalsalin.utils.http;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.http.HttpResponseData.CustomerCreateRes;

public class CustomerUpdateHandler extends BaseHttpResponseHandler {
	
	private Context context;
	private ContactsData customer;
	public CustomerCreateRes resObject = null;
	private MyInterface.OnCustomerPostFinished mCallback;
	
	public CustomerUpdateHandler (Context context, ContactsData customer, MyInterface.OnCustomerPostFinished callback) {
		this.context = context;
		this.customer = customer;
		this.mCallback = callback;
	}
	
	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		super.onSuccess(responseInfo);
		LogUtils.i(responseInfo.result);
		// A nonzero code from the base class skips the mapping and is shown as a "code: message"
		// toast.
		if (this.getErrorCode() == 0) {
			String response = responseInfo.result;

			JsonFactory fac = new JsonFactory();
			// 生成ObjectMapper对象，借助反射的方式解析JSON
			ObjectMapper mapper = new ObjectMapper();
			try {
				// JsonParser的生成要借助JsonFactory对象
				JsonParser parser = fac.createParser(response);
				MappingIterator<CustomerCreateRes> iterator = mapper.readValues(
						parser, CustomerCreateRes.class);
				resObject = iterator.next();
			} catch (Exception e) {
				resObject = null;
				this.setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
				this.setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
				ToastUtils.showToast(this.getErrorCode() + ": "
						+ this.getMessage());
				e.printStackTrace();
			}

			// Only qualityScore is copied; ids are left as they are, unlike the create path.
			if (resObject != null && resObject.data != null) {
				customer.setQualityScore(resObject.data.qualityScore);
			}
		} else {
			ToastUtils.showToast(this.getErrorCode() + ": " + this.getMessage());
		}

		insertData();
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		// A transport failure gets a fixed toast before the same local update.
		error.printStackTrace();
		ToastUtils.showToast("更新失败");
		insertData();
	}
	
	private void insertData () {
		DatabaseUtils db = DaqubaoApplication.getInstance().getDbUtil();
        
        // Needs a non-empty name, as substring(0, 1) throws otherwise; createTime is left
        // untouched and only updateTime moves to the current time in seconds.
        customer.setFirstLetter(StringUtils.converterToPinyinSpell(customer.getName().substring(0,1)));
        int nowTime = (int)(System.currentTimeMillis() / 1000);
        customer.setUpdateTime(nowTime);
        db.update(customer);
        
        mCallback.onPostFinished(customer);
	}

}
