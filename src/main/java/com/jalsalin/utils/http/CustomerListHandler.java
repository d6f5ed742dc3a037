/*
 * Syncs the local customer table with the list the server returns: each server item is matched to
 * a local row by cid, then deleted, updated or inserted. The callback's onDbUpdateFinished fires
 * only after a parsed list has been applied. onHttpFinished fires last on every path, including
 * transport failure, error codes and unparseable bodies.
 */
package com.jalsalin.utils.http;

import android.content.ContentValues;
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
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.http.HttpResponseData.CustomerItem;
import com.jalsalin.utils.http.HttpResponseData.CustomerListRes;

public class CustomerListHandler extends BaseHttpResponseHandler {

	private Context context;
	private ContentValues contentValues;
	public CustomerListRes resObject = null;
	private final MyInterface.OnCustomerLoadListener mCallback;

	public CustomerListHandler(Context context, MyInterface.OnCustomerLoadListener callback) {
		this.context = context;
		this.mCallback = callback;
	}

	@Override
	public void onSuccess(final ResponseInfo<String> responseInfo) {
		super.onSuccess(responseInfo);

		if (this.getErrorCode() == 0) {
			String response = responseInfo.result;

			JsonFactory fac = new JsonFactory();
			// 生成ObjectMapper对象，借助反射的方式解析JSON
			ObjectMapper mapper = new ObjectMapper();
			try {
				// JsonParser的生成要借助JsonFactory对象
				JsonParser parser = fac.createParser(response);
				MappingIterator<CustomerListRes> iterator = mapper.readValues(
						parser, CustomerListRes.class);
				resObject = iterator.next();
			} catch (Exception e) {
				resObject = null;
				this.setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
				this.setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
				ToastUtils.showToast(getErrorCode() + ": " + getMessage());
				e.printStackTrace();
			}

			// A null list or failed parse skips the sync and onDbUpdateFinished; an empty list
			// still reaches it with nothing written.
			if (resObject != null && resObject.data != null
					&& resObject.data.size() >= 0) {
				User user = DaqubaoApplication.getInstance().getUserObject();
				DatabaseUtils db = DaqubaoApplication.getInstance().getDbUtil();

				for (CustomerItem item : resObject.data) {
					ContactsData serverCustomer = new ContactsData(item);
					serverCustomer.setUid(user.getUserId());
					// Every server item needs a name of at least one character, because
					// substring(0, 1) throws on an empty one.
					serverCustomer.setFirstLetter(StringUtils.converterToPinyinSpell(serverCustomer
							.getName().substring(0, 1)));
					ContactsData localCustomer = db.customerFetchByCid(item.cid);
					// There are four cases. A local row with isDelete 1 is deleted. A local row
					// with any other isDelete is updated from the item. With no local row,
					// isDelete 0 saves the server copy, and any other isDelete writes nothing.
					if (localCustomer != null) {
						LogUtils.i("====update====", item.cid + "");
						if (item.isDelete == 1) {
							db.delete(localCustomer);
						} else {
							// The row is reassigned to the current user from the application
							// object before the server fields are loaded onto it.
							localCustomer.setUid(user.getUserId());
							// The first letter comes from serverCustomer, which is built from the server
							// item, so it follows the server's name.
							localCustomer.setFirstLetter(StringUtils
									.converterToPinyinSpell(serverCustomer.getName()
											.substring(0, 1)));
							localCustomer.loadHttpData(item);
							db.update(localCustomer);
						}
					} else {
						if (item.isDelete == 0) {
							serverCustomer.setStatus(ContactsData.STATUS_VALIABLE);
							db.save(serverCustomer);
						}
					}
				}
				mCallback.onDbUpdateFinished();
			}
		}

		// Runs after onDbUpdateFinished when both fire, so listeners see the database finished
		// before the request.
		mCallback.onHttpFinished();
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		mCallback.onHttpFinished();
	}

}
