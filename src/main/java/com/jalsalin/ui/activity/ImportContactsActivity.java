/*
 * Lists the device's contacts that have phone numbers, grouped by the first letter of the name's
 * pinyin, and saves the ones the user checks into the local database for the current user.
 * onCreate loads this user's saved contacts and then starts a background thread that reads the
 * contacts provider. That thread joins each contact with its numbers from parsePhones and fills
 * contactsList, then messages the handler, which builds the sorted index and the adapter on the UI
 * thread. Import walks the groups in index order alongside the adapter's position-keyed check map.
 * A createTime above zero marks a contact as already stored.
 */
package com.jalsalin.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.jalsalin.ContactsAsyncService;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.ui.adapter.ImportContactsAdapter;
import com.jalsalin.ui.views.PinnedHeaderListView;
import com.jalsalin.ui.views.SideBar;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 导入联系人
 * 
 */
public class ImportContactsActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView checkAll,importContacts;
	private SideBar indexBar;
	private TextView tvIndex;
	private PinnedHeaderListView listView;
	private ImportContactsAdapter adapter;
	/**
	 * Read by genCreateTime to find device contacts whose numbers are already saved, so it must be
	 * loaded before the fetch thread starts.
	 */
	private ArrayList<ContactsData> importedContactsList = new ArrayList<ContactsData>();//本地已有联系人
	/**
	 * Keyed by "#" or one uppercase letter; each list keeps cursor order. The fetch thread writes
	 * it and the handler reads it only after FETCH_CONTACT_DONE.
	 */
	private HashMap<String, ArrayList<ContactsData>> contactsList = new HashMap<String, ArrayList<ContactsData>>();
	/**
	 * Sorted group keys. The list's flat positions are each group's members in this key order,
	 * which is the numbering importContacts uses for the check map.
	 */
	private ArrayList<String> indexList = new ArrayList<String>();
	private RelativeLayout layoutPb;
	private TextView tvPb;
	private TextView noData;
	
	/**
	 * The handler acts on FETCH_CONTACT_DONE, which fetchContacts sends when the provider read
	 * ends.
	 */
	final int FETCH_CONTACT_DONE =0;
	final int IMPORT_CONTACT_DONE =1;
	final int IMPORT_CONTACT_NO_SELECTED =2;
	
	private Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI; //联系人Uri
	private String _ID = ContactsContract.Contacts._ID; //联系人的ID索引值
	private String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME; //联系人的姓名
	private String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER; //联系人是否有电话号码
	private String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID; //获得联系人的ID
	private String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER; //获得联系人的电话号码
	//查询字段
	private String mimetype = ContactsContract.Data.MIMETYPE;
	//数据表Uri
	private Uri DATA_URI = ContactsContract.Data.CONTENT_URI;
	//手机类型
	private String PHONE_MIME = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	
	/**
	 * Both are read when the activity is constructed, so a logged-in user object must already be
	 * set on the application.
	 */
	private DatabaseUtils dbUtils = DaqubaoApplication.getInstance().getDbUtil();
	private int userId = DaqubaoApplication.getInstance().getUserObject().getUserId();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_contacts);
		setTitle("导入联系人");
		checkAll = (TextView)findViewById(R.id.tv_check_all);
		importContacts = (TextView)findViewById(R.id.tv_import);
		indexBar = (SideBar)findViewById(R.id.sidebar_contacts);
		tvIndex = (TextView)findViewById(R.id.tv_contacts_index);
		listView = (PinnedHeaderListView)findViewById(R.id.lv_contacts);
		layoutPb = (RelativeLayout)findViewById(R.id.layout_pb);
		tvPb = (TextView)findViewById(R.id.tv_pb);
		noData = (TextView)findViewById(R.id.tv_no_data);
		
		checkAll.setOnClickListener(this);
		importContacts.setOnClickListener(this);
		
		// Loaded on the UI thread before the fetch thread starts, so genCreateTime sees the saved
		// contacts.
		importedContactsList = (ArrayList<ContactsData>)dbUtils.findAll(Selector.from(ContactsData.class).where(WhereBuilder.b("user_id", "=", userId)));
		
		// Provider queries run off the UI thread; results reach the UI only through the handler
		// message.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				fetchContacts();
			}
		}).start();
	}
	
	@Override
	public void onResume(){
		super.onResume();

	}

	//异步获取联系人
	private void fetchContacts(){
		// Reads every contact row and keeps only those with phone rows, giving each a pinyin group
		// key and up to five numbers.
		ContentResolver cr = getContentResolver();
		// 获得联系人的Cursor
		Cursor cur = cr.query(CONTENT_URI, new String[] { _ID, DISPLAY_NAME, HAS_PHONE_NUMBER }, null, null, null);
		// 获得联系人的ID值所在列的索引值
		int columnID = cur.getColumnIndex(_ID);
		// 获得联系人的姓名所在列的索引值
		int columnDisplayName = cur.getColumnIndex(DISPLAY_NAME);
		// 获得联系人是否有电话号码所在列的索引值
		int columnHasPhoneNumber = cur.getColumnIndex(HAS_PHONE_NUMBER);
		
		//手机信息CaseMap
		HashMap<String, ArrayList<String>> phoneMap = parsePhones();
		//运用Cursor对象遍历联系人
		try {
			if (cur.getCount() > 0){
				while (cur.moveToNext()){
					ArrayList<ContactsData> contactItemList = new ArrayList<ContactsData>();
					// 获得联系人ID值，并转换为String型
					String contactId = cur.getString(columnID);
					// 获得联系人的姓名
					String name = cur.getString(columnDisplayName);
					// 获得联系人是否有电话号码，有返回1，没有返回0 
					int hasPhoneNumber = Integer.parseInt(cur.getString(columnHasPhoneNumber));
					
					// "#" is the fallback when pinyin conversion throws, for example on a name it
					// cannot handle.
					String pinyin = "#";
					try {
						pinyin = StringUtils.converterToPinyinSpell(name).substring(0, 1);
					} catch (Exception e) {
					}
					// Any first character other than A–Z, such as a digit or a lowercase letter,
					// also goes to the "#" group.
					if(!pinyin.equals("#") && !pinyin.matches("[A-Z]")){
						pinyin = "#";
					}
					// 如果联系人有电话号码
					if(hasPhoneNumber > 0 && phoneMap.containsKey(""+contactId)){
						ArrayList<String> phoneList = phoneMap.get(""+contactId);
						String phone1 = "";
						String phone2 = "";
						String phone3 = "";
						String phone4 = "";
						String phone5 = "";
						// Only the first five numbers are kept and empty slots stay "". With two
						// numbers, phone1 and phone2 are filled and phone3 to phone5 are "".
						if(phoneList.size()>0){
							phone1 = phoneList.get(0);
						}
						if(phoneList.size()>1){
							phone2 = phoneList.get(1);
						}
						if(phoneList.size()>2){
							phone3 = phoneList.get(2);
						}
						if(phoneList.size()>3){
							phone4 = phoneList.get(3);
						}
						if(phoneList.size()>4){
							phone5 = phoneList.get(4);
						}
						
						// Both time fields get genCreateTime's value, so a contact already saved
						// carries its stored time and a new one carries 0.
						if(contactsList.containsKey(pinyin)){
							contactsList.get(pinyin).add(new ContactsData("",userId,name,pinyin,phone1,phone2,phone3,phone4,phone5,
									0,genCreateTime(phoneList),genCreateTime(phoneList)));
						}else{
							contactItemList.add(new ContactsData("",userId,name,pinyin,phone1,phone2,phone3,phone4,phone5,
									0,genCreateTime(phoneList),genCreateTime(phoneList)));
							contactsList.put(pinyin, contactItemList);
						}
					}
				}
			}
		} finally{
			// The finally block closes the cursor and notifies the handler even if a row throws,
			// so the progress layout is still hidden and the groups built so far are shown.
			cur.close();
			handler.sendEmptyMessage(FETCH_CONTACT_DONE);
		}
	}
	
	/**
	 * Returns the createTime of the first saved contact, in list order, that shares any number
	 * with this device contact, and 0 otherwise. Example: if a saved contact has phone2 "123" and
	 * createTime 1500, the numbers ["999","123"] give 1500.
	 */
	private int genCreateTime(ArrayList<String> phoneList){
		int createTime = 0;
		if(importedContactsList != null && importedContactsList.size()>=1){
			for(ContactsData contacts : importedContactsList){
				for(String phone : phoneList){
					if(contacts.getPhone1() != null && contacts.getPhone1().equals(phone)
							|| contacts.getPhone2() != null && contacts.getPhone2().equals(phone)
							|| contacts.getPhone3() != null && contacts.getPhone3().equals(phone)
							|| contacts.getPhone4() != null && contacts.getPhone4().equals(phone)
							|| contacts.getPhone5() != null && contacts.getPhone5().equals(phone)){
						return contacts.getCreateTime();
					}
				}
			}
		}
		return createTime;
	}
	
	//查询全部手机
	private HashMap<String,ArrayList<String>> parsePhones(){
		ContentResolver cr = getContentResolver();
		// 获得联系人的Cursor
		Cursor phoneCur = cr.query(DATA_URI, new String[] { Phone_CONTACT_ID, NUMBER, mimetype }, null, null, null);
		HashMap<String,ArrayList<String>> phonesMap = new HashMap<String , ArrayList<String>>();
		try {
			int phoneCnt = 0;
	        //调用moveToFirst()函数将游标移动第一行位置，这样cursor才开始有效，调用moveToFirst()函数之前，无法使用游标
	        if(phoneCur.moveToFirst()) {
	            do{
	            	String mime = phoneCur.getString(phoneCur.getColumnIndex(mimetype));
	            	String contactId = phoneCur.getString(phoneCur.getColumnIndex(Phone_CONTACT_ID));
	            	ArrayList<String> phonesList;
	            	if(phonesMap.containsKey(""+contactId)){
	            		phonesList = phonesMap.get(""+contactId);
	            	}else{
	            		phonesList = new ArrayList<String>();
	            		phonesMap.put(contactId+"", phonesList);
	            	}
	                if(mime.equals(PHONE_MIME)) {
	                	String number = phoneCur.getString(phoneCur.getColumnIndex(NUMBER));
	                    phonesList.add(number);
	                    phoneCnt++;
	                }
	            }while (phoneCur.moveToNext());
	        }
		} finally {
			phoneCur.close();
		}
		// A timestamp is logged in debug mode only.
		if (Constants.DEBUG_MODE) {
			Log.i("===time2", ""+System.currentTimeMillis());
		}
        return phonesMap;
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_import:
			// The import runs on a worker thread because it writes to the database.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					importContacts();
						
				}
			}).start();
			break;
		case R.id.tv_check_all:
			//全选  or 全不选
			if(adapter == null){
				break;
			}
			// If any row is unchecked, every row is checked; otherwise every row is cleared. This
			// relies on the map keys being 0 to size-1.
			if(adapter.getIsCheckedMap().containsValue(false)){
				for(int i = 0 ; i < adapter.getIsCheckedMap().size() ; i++){
					adapter.getIsCheckedMap().put(i, true);
				}
			}else{
				for(int i = 0 ; i < adapter.getIsCheckedMap().size() ; i++){
					adapter.getIsCheckedMap().put(i, false);
				}
			}
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Synchronized on the activity, so runs from repeated taps happen one after another rather
	 * than interleaved.
	 */
	private synchronized void importContacts(){
		// Each run imports only what it picks itself; a second tap before the screen closes finds
		// the contacts already imported and adds none of them again.
		final ArrayList<ContactsData> selectedContactsList = new ArrayList<ContactsData>();
		// k is the flat list position. Example: with groups "A" holding two contacts and "B"
		// holding one, A's contacts are 0 and 1 and B's is 2.
		int k = 0;
		for(int i = 0 ; adapter != null && i < indexList.size() && k < adapter.getIsCheckedMap().size() ; i++){
			ArrayList<ContactsData> tempList = contactsList.get(indexList.get(i));
			for(ContactsData item: tempList){
				// Only checked contacts with createTime ≤ 0, meaning not yet stored, are picked.
				// Stamping them with the time in epoch seconds marks them as stored.
				if(adapter.getIsCheckedMap().get(k) && item.getCreateTime() <= 0){
					item.setCreateTime((int)(System.currentTimeMillis()/1000));
					selectedContactsList.add(item);
				}
				k++;
			}
		}
		if(selectedContactsList != null && selectedContactsList.size()>=1){
			// View changes are posted to the UI thread because this method runs on a worker
			// thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvPb.setText("本次导入"+selectedContactsList.size()+"个客户");
					layoutPb.setVisibility(View.VISIBLE);
				}
			});
			
			dbUtils.saveAll(selectedContactsList);
			
			Intent intent = new Intent(getApplicationContext(), ContactsAsyncService.class);
			startService(intent);
			
			// handler belongs to the main thread, so finish runs there, 1.2 s later, which leaves
			// the count message visible.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			}, 1200);
		}else{
			// Also reached when every checked contact was already imported.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ToastUtils.showToast("没有选取需要导入的联系人哦！");
				}
			});
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case FETCH_CONTACT_DONE:
				layoutPb.setVisibility(View.GONE);
				if(contactsList != null && contactsList.size()>=1){
					indexList.addAll(contactsList.keySet());
					// Natural string order puts "#" before "A", because '#' sorts lower, so the
					// catch-all group is listed first.
					Collections.sort(indexList);
					adapter = new ImportContactsAdapter(ImportContactsActivity.this, indexList, contactsList);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					// The side bar gets the same sorted keys as the adapter, so a tapped letter
					// matches a group header.
					indexBar.setListView(listView);
					indexBar.setIndexList(indexList);
					indexBar.setTextView(tvIndex);
					indexBar.setVisibility(View.VISIBLE);
					noData.setVisibility(View.GONE);
				}else{
					noData.setVisibility(View.VISIBLE);
					indexBar.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		}
	};

}
