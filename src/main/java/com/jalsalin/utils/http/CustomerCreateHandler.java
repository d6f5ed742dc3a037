/*
 * Reads the server's reply to a customer create request and copies the server-assigned ids and
 * score onto the ContactsData given to the constructor. It then saves that record to the local
 * database and notifies the callback. The save and the callback happen on every path: a failed
 * request, an error returnCode or a bad body. The record is therefore kept locally whether or not
 * the server accepted it.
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
import com.jalsalin.module.User;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.http.HttpResponseData.CustomerCreateRes;

public class CustomerCreateHandler extends BaseHttpResponseHandler {
	
	private Context context;
	private ContactsData customer;
	public CustomerCreateRes resObject = null;
	private MyInterface.OnCustomerPostFinished mCallback;
	
	public CustomerCreateHandler (Context context, ContactsData customer, MyInterface.OnCustomerPostFinished callback) {
		this.context = context;
		this.customer = customer;
		this.mCallback = callback;
	}
	
	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		super.onSuccess(responseInfo);

		// Zero from the base class means the server reported success; any other code is shown as a
		// "code: message" toast and the body is not mapped.
		if (this.getErrorCode() == 0) {
			String response = responseInfo.result;
			JsonFactory fac = new JsonFactory();
			// 生成ObjectMapper对象，借助反射的方式解析JSON 
			ObjectMapper mapper = new ObjectMapper();
			try {
				// JsonParser的生成要借助JsonFactory对象
				JsonParser parser = fac.createParser(response);
				MappingIterator<CustomerCreateRes> iterator = mapper.readValues(parser, CustomerCreateRes.class);
	            resObject = iterator.next();
			} catch (Exception e) {
				resObject = null;
				this.setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
				this.setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
				ToastUtils.showToast(this.getErrorCode() + ": " + this.getMessage());
				e.printStackTrace();
			}
			
			// openCid, qualityScore and cid are copied only when the reply parsed and carried
			// data; otherwise the customer keeps whatever it had.
			if (resObject != null && resObject.data != null) {
				customer.setOpenCid(resObject.data.openCid);
				customer.setQualityScore(resObject.data.qualityScore);
				customer.setCid(resObject.data.cid);
			}
		} else {
			ToastUtils.showToast(this.getErrorCode() + ": " + this.getMessage());
		}
		
		insertData();
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		insertData();
	}
	
	private void insertData () {
		DatabaseUtils db = DaqubaoApplication.getInstance().getDbUtil();
		User user = DaqubaoApplication.getInstance().getUserObject();
		
		// The name must be non-null and at least one character long, or substring throws before
		// the save.
		customer.setFirstLetter(StringUtils.converterToPinyinSpell(customer.getName().substring(0,1)));
		// Seconds since the epoch truncated to int, e.g. 5,000,999 ms gives 5000; both timestamps
		// get the same value.
		int nowTime = (int)(System.currentTimeMillis() / 1000);
		customer.setUpdateTime(nowTime);
        customer.setCreateTime(nowTime);
        customer.setUid(user.getUserId());
        customer.setStatus(ContactsData.STATUS_VALIABLE);
        
        db.save(customer);
        
        mCallback.onPostFinished(customer);
	}

}
