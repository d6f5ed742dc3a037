/*
 * Uploads a signed-in user's unsynced local customer rows to the server, after starting a cloud
 * download and sending deletes for customers removed locally. onStartCommand reads the user id
 * and, if it is positive, runs syncContacts: loadCloudContacts, then syncDeletedCustomer, then a
 * query for unsynced rows that go up in one batch request. The batch handler writes server ids
 * back into contactsList by position and posts a message to handler, which retries a failed upload
 * or schedules stopSelf a minute later. The Session key "loadingCloudCustomer" stops a second
 * cloud download from starting while one is in flight.
 */
package com.jalsalin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.BatchAddContactsHandler;
import com.jalsalin.utils.http.CustomerListHandler;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * 同步客户数据的service
 *
 */
public class ContactsAsyncService extends Service {

	/**
	 * Message codes that the batch-upload handler posts to handler, which uses them to choose
	 * between retrying and stopping.
	 */
	private static final int SYNC_CUSTOMER_SUCCESS = 0;
	private static final int SYNC_CUSTOMER_FAIL = 1;
	
	/**
	 * Count of failed batch uploads, kept for the whole life of the service instance and not reset
	 * on a new start.
	 */
	private int trialCount = 0;
	/**
	 * Rows sent in the current batch; the success handler relies on their order matching the order
	 * of the server's reply items.
	 */
	private ArrayList<ContactsData> contactsList = new ArrayList<ContactsData>();
	private DatabaseUtils dbUtils = DaqubaoApplication.getInstance().getDbUtil();
	private int userId = -1;
	
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.i("contactsasyncservice", "contactsasyncserviceonbind");
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The user id is read again on every start so the queries below filter by the current
		// user; a value of 0 or below skips syncing, and nothing here stops the service in that
		// case.
		userId = DaqubaoApplication.getInstance().getUserObject().getUserId();
		if (userId > 0) {
			syncContacts();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 同步已经删除但是没有删除成功的客户
	 */
	private void syncDeletedCustomer() {
		// Rows with status 0 and a server cid above 0 were deleted locally but still exist on the
		// server; rows with no cid never reached the server, so no request is sent for them.
		ArrayList<ContactsData> delList = (ArrayList<ContactsData>) dbUtils.findAll(Selector.from(ContactsData.class)
				.where(WhereBuilder.b("user_id", "=", userId).and("status", "==", "0")
						.and("cid", ">", "0")));
		if (delList != null && delList.size() > 0) {
			for (ContactsData item : delList) {
				try {
					// Each deleted row gets its own request, and the handler is given the local
					// row id so that row can be removed once the server confirms.
					APIClient.customerDelete(item.getCid(), new DeleteCustomerHandler(item.getId()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 同步客户数据
	 */
	private void syncContacts() {

		// 先获取云端数据
		loadCloudContacts();
		
		// 再处理本地数据
		syncDeletedCustomer();
		
		// Live rows (status 1) not yet synced (synced 0) for this user; reassigning contactsList
		// here replaces the list the batch handler indexes into.
		contactsList = (ArrayList<ContactsData>) dbUtils.findAll(Selector
				.from(ContactsData.class)
				.where(WhereBuilder.b("user_id", "=", userId)
						.and("status", "==", "1")
						.and("synced", "==", "0")));

		if (contactsList != null && contactsList.size() > 0) {
			// 有需要上传的联系人
			try {
				APIClient.batchSyncContacts(contactsList,
						syncContactsResponseHandler);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// With nothing to upload, no batch request is made and the service only waits for the
			// delayed stop.
			destroySelf();
		}
	}

	/**
	 * 获取云端客户
	 */
	private void loadCloudContacts() {
		// The Session flag is the guard: a call made while a download is in flight returns at
		// once, and the flag is cleared when the HTTP part finishes or when the request can't be
		// built.
		if (!Session.getSession().hasKey("loadingCloudCustomer")) {
			Session.getSession().put("loadingCloudCustomer", true);
		} else {
			return;
		}

		// Asks the server only for customers changed since the latest update time stored locally.
		int start = dbUtils.customerGetLastUpdateTime();
		try {
			APIClient.customerGetList(start, new CustomerListHandler(ContactsAsyncService.this, new MyInterface.OnCustomerLoadListener() {
				@Override
				public void onHttpFinished() {
					Session.getSession().remove("loadingCloudCustomer");
				}

				@Override
				public void onDbUpdateFinished() {

				}
			}));
		} catch (JSONException e1) {
			Session.getSession().remove("loadingCloudCustomer");
			e1.printStackTrace();
		}
	}
	
	/**
	 * 同步联系人备注
	 */
	private void syncNotes() {

	}
	
	/**
	 * 停止service
	 */
	private void destroySelf() {
		// stopSelf runs 60 seconds after this call, on handler's thread; each call posts its own
		// runnable.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				stopSelf();
			}
		}, 60*1000);
		
	}
	
	class DeleteCustomerHandler extends BaseHttpResponseHandler {

		private int mLocalId;
		
		public DeleteCustomerHandler(int localId) {
			this.mLocalId = localId;
		}
		
		@Override
		public void onSuccess(ResponseInfo<String> info) {
			super.onSuccess(info);
			// Deletes by the local row id, not by the server cid, once the server confirms.
			if (getErrorCode() == 0) {
				dbUtils.deleteById(ContactsData.class, mLocalId);
			}
		}

		@Override
		public void onFailure(HttpException e, String msg) {
			
		}
	}
	
	private BatchAddContactsHandler syncContactsResponseHandler = new BatchAddContactsHandler() {

		@Override
		public void onFailure(HttpException e, String msg) {
			super.onFailure(e, msg);
			handler.sendEmptyMessage(SYNC_CUSTOMER_FAIL);
		}

		@Override
		public void onSuccess(ResponseInfo<String> info) {
			super.onSuccess(info);
			// 数据同步成功，更新数据库中的数据状态
			if (null != resObject && resObject.data.size() > 0) {
				int count = 0;
				for (HttpResponseData.BatchAddContactsRes.BatchAddContactsData item : resObject.data) {
					contactsList.get(count).setCid(item.cid);
					contactsList.get(count).setOpenCid(item.openCid);
					contactsList.get(count).setQualityScore(item.score);
					contactsList.get(count).setSynced(1);
					count++;
					LogUtils.i("cid = " + item.cid);
					LogUtils.i("openCid = " + item.openCid);
					LogUtils.i("score = " + item.score);
				}

				dbUtils.updateAll(contactsList);
			}
			
			// Sent even when the reply carries no data, so any successful reply ends in the
			// delayed stop.
			handler.sendEmptyMessage(SYNC_CUSTOMER_SUCCESS);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SYNC_CUSTOMER_FAIL:
				// The counter starts at 0, so failures one and two rerun the whole of syncContacts
				// (cloud load, deletes and the upload query), and the third failure stops the
				// service instead.
				trialCount++;
				if (trialCount < 3) {
					syncContacts();
				} else {
					destroySelf();
				}
				break;

			case SYNC_CUSTOMER_SUCCESS:
				destroySelf();
				break;

			}
		}
	};
}
