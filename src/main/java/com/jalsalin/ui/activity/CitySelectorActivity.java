/*
 * Lets the user pick a city. The chosen city's id and name are written onto the application's User
 * object, and the screen finishes with RESULT_OK; pressing back finishes with RESULT_CANCELED. In
 * onCreate, every CityData row is grouped by letter index into totalDataMap. loadData turns that
 * map into a sorted section list for the pinned-header list and the side index bar. Each change to
 * the search text runs a name search on a new thread, which posts its own grouped map back through
 * handler; clearing the text reloads the full map. While the screen is resumed, an
 * ACTION_SELECT_CITY broadcast can also set the city and finish.
 */
package com.jalsalin.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;
import com.jalsalin.ui.adapter.CityListAdapter;
import com.jalsalin.ui.views.PinnedHeaderListView;
import com.jalsalin.ui.views.SideBarEmbassy;
import com.jalsalin.utils.db.CityData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CitySelectorActivity extends BaseActivity implements View.OnClickListener, TextWatcher{

	private TextView tvIndex;
	private PinnedHeaderListView listView;

	private CityListAdapter adapter;
	private SideBarEmbassy indexBar;
	private DatabaseUtils db;

	private TextView locationCity, locationFail;

	/**
	 * Every CityData row, grouped by letter index and built once in onCreate; the search thread
	 * reads it and TEXT_IS_NULL reloads it.
	 */
	private HashMap<String, ArrayList<CityData>> totalDataMap;
	/**
	 * Section titles in display order, shared by loadData, the adapter, the index bar and the
	 * click listener, which maps a section number back to a map key through it.
	 */
	private ArrayList<String> indexList = new ArrayList<String>();
	private HashMap<String, ArrayList<CityData>> dataMapSearch = new HashMap<String, ArrayList<CityData>>();
	
	private EditText search;
	private Button btnClear;
	/**
	 * Latest text seen by onTextChanged; handler compares it with each search's text to drop stale
	 * results.
	 */
	private String searchText;
	private static final int SEARCH_FINISHED = 1;
	private static final int TEXT_IS_NULL = 2;
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		// The receiver is registered on every resume and unregistered on pause, so a selection
		// broadcast is handled only while this screen is in front; any exception from
		// unregistering is ignored.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_SELECT_CITY");
		myReciver = new MsgReciver();
		registerReceiver(myReciver,filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		try{
			unregisterReceiver(myReciver);
		}
		catch(Exception exception){
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_selector);
		setTitle("选择地区");
		initView();
		db=DatabaseUtils.getInstance(this);
		// getCityMap runs on the UI thread here, and the map it returns stays the source for every
		// later search.
		totalDataMap=getCityMap();
		loadData(totalDataMap);
	}


	/**
	 * 初始化UI
	 */
	private void initView(){
		 search = (EditText) findViewById(R.id.et_city_list_search);
		 listView = (PinnedHeaderListView) findViewById(R.id.lv_city);
		 tvIndex = (TextView) findViewById(R.id.tv_city_index);
		 indexBar = (SideBarEmbassy) findViewById(R.id.sidebar_city);
		 btnClear = (Button) findViewById(R.id.btn_city_list_clear);

		btnClear.setOnClickListener(this);
		search.addTextChangedListener(this);
	}

	@SuppressWarnings("unchecked")
	private void loadData(HashMap<String, ArrayList<CityData>> dataMap){
		
		// Keys are sorted in natural string order, and with no search text the "热门" section is put
		// first. Example: keys {B, A} with empty text give [热门, A, B].
		indexList.clear();
		indexList.addAll(dataMap.keySet());
		Collections.sort(indexList);
		if(searchText == null || searchText.equals("")){
			indexList.add(0, "热门");
		}
		// A new adapter is built on each load, so the list shows only the map passed in.
		adapter=new CityListAdapter(this, indexList, dataMap);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);
		indexBar.setIndexList(indexList);
		indexBar.setTextView(tvIndex);
		tvIndex.bringToFront();
		listView.setSideBarEmbassy(indexBar);
		
		listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view,
					int section, long id) {
			}
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
				// Taps in the "热门" or "定位" sections select nothing. Otherwise the section picks
				// the key and the position picks the city: with [热门, A, B], section 2 and position
				// 0 take the first city under B from the map this load was given.
				if(indexList.get(section) == null || indexList.get(section).equals("热门") || indexList.get(section).equals("定位")){
					return;
				}
				
				CityData selection = dataMap.get(indexList.get(section)).get(position);
				// The choice is stored on the shared User object, not in the result intent; the
				// caller only receives RESULT_OK.
				User user = DaqubaoApplication.getInstance().getUserObject();
				user.setCityId(selection.getId());
				user.setCityName(selection.getName());
				CitySelectorActivity.this.setResult(RESULT_OK);
				CitySelectorActivity.this.finish();
			}
		});
		
	}

	/**
	 * 获取城市列表数据
	 * @return 返回城市列表数据的hashmap
	 * 其中
	 *  key 为列表索引
	 *  value 为索引下的城市列表
	 */
	public HashMap<String, ArrayList<CityData>> getCityMap(){
		HashMap<String, ArrayList<CityData>> dataMap = new HashMap<String, ArrayList<CityData>>();
		
		ArrayList<CityData> dataList = null;
		DatabaseUtils db= DatabaseUtils.getInstance(getApplicationContext()); 
		try {
			dataList = (ArrayList<CityData>)db.findAll(CityData.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If findAll throws, the error is printed and an empty map is returned. Within each
		// letter, cities keep findAll's order.
		if (dataList != null) {
			for( CityData item : dataList){
				if (dataMap.containsKey(item.getLetterIndex())) {
					dataMap.get(item.getLetterIndex()).add(item);
				} else {
					ArrayList<CityData> list = new ArrayList<CityData>();
					list.add(item);
					dataMap.put(item.getLetterIndex(), list);
				}
			}
		}
		
		return dataMap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_city_list_clear:
				// Emptying the text fires onTextChanged, which reloads the full list.
				search.setText("");
				btnClear.setVisibility(View.GONE);
				break;
		}
	}
	
	@Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
	
	/**
	 * Created with the activity on the UI thread, so handleMessage can update views; both message
	 * kinds end in loadData.
	 */
	Handler handler = new Handler(){
		@Override
		/*
		 * 在handler中更新UI
		 */
		public void handleMessage(Message msg){
			switch(msg.what){
			//搜索结果反馈
			case SEARCH_FINISHED:
				// Each search hands over its own map here, on the UI thread. A search that ends
				// after the text changed again is dropped.
				if(!searchText.equals("") && searchText.equals(msg.getData().getString("text"))){
					dataMapSearch = (HashMap<String, ArrayList<CityData>>) msg.obj;
					loadData(dataMapSearch);
				}
				break;
			case TEXT_IS_NULL:
				loadData(totalDataMap);
				break;
			}
		}
	};
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every non-empty change starts a new search thread and leaves earlier ones running; the
		// text check in handler discards their late results.
		searchText = s.toString();
		if(searchText != null && !searchText.equals("")){
			new Thread(searchCities).start();
			btnClear.setVisibility(View.VISIBLE);
		}else{
			handler.sendEmptyMessage(TEXT_IS_NULL);
			btnClear.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Matches any city whose name contains the text, in a map of its own, so searches running at
	 * once do not share one. SEARCH_FINISHED is always sent, so no match shows an empty list.
	 */
	Runnable searchCities = new Runnable() {
		public void run() {
			// The text is read once, so this run searches for, and reports, the text current when
			// it started, even if typing continues. Matching is a plain substring test on the
			// name, e.g. "hai" matches "Shanghai".
			String text = searchText;
			HashMap<String, ArrayList<CityData>> dataMapSearch = new HashMap<String, ArrayList<CityData>>();
			if (text != null && !text.equals("")) {
					for(ArrayList<CityData> tempList:totalDataMap.values()){
						for(CityData item:tempList){
							if(item.getName().contains(text)){
								if(dataMapSearch.containsKey(item.getLetterIndex())){
									dataMapSearch.get(item.getLetterIndex()).add(item);
								}else{
									ArrayList<CityData> list = new ArrayList<CityData>();
									list.add(item);
									dataMapSearch.put(item.getLetterIndex(),
											list);
								}
							}
						}
					}
				}
			Message msg = handler.obtainMessage(SEARCH_FINISHED, dataMapSearch);
			// Attaching the text lets handleMessage tell this result apart from one for newer
			// input.
			msg.getData().putString("text", text);
			handler.sendMessage(msg);
		}
	};

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	private class MsgReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a positive id together with a non-null name changes the city; any other
			// broadcast with this action is ignored and the screen stays open.
			if(intent.getAction().equals("ACTION_SELECT_CITY")){
				String name=intent.getExtras().getString("name");
				int id=intent.getExtras().getInt("id");
				
				if(id>0&&name!=null){
					User user = DaqubaoApplication.getInstance().getUserObject();
					user.setCityId(id);
					user.setCityName(name);
					CitySelectorActivity.this.setResult(RESULT_OK);
					CitySelectorActivity.this.finish();
				}
			}
			
		}
	}
	private MsgReciver myReciver;
}
