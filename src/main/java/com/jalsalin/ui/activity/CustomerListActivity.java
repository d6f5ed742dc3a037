/*
 * Lists the current user's customers from the local database, grouped into sections by first
 * letter, with a side index bar, a name search box and a long-press delete. Each onResume shows
 * the local data at once, then starts a cloud sync guarded by a session key, and loads the
 * quality-test options from a one-day cache or from the server. The activity is the load listener:
 * onHttpFinished hides the progress bar and releases the guard, and onDbUpdateFinished rebuilds
 * the sections from the database. The action and the add button open AddSectionFragment, whose
 * three choices start NameCardScanRes, CustomerCreate or ImportContactsActivity.
 */
package com.jalsalin.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.module.QualityOptionItem;
import com.jalsalin.ui.adapter.CustomerListAdapter;
import com.jalsalin.ui.views.PinnedHeaderListView;
import com.jalsalin.ui.views.SideBarEmbassy;
import com.jalsalin.utils.CachePreference;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.CustomerListHandler;
import com.jalsalin.utils.http.CustomerQualityTestingDataHandler;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;

public class CustomerListActivity extends BaseActivity implements View.OnClickListener, TextWatcher
		,MyInterface.OnCustomerLoadListener{
	private CustomerListAdapter adapter;
	private EditText search;
    private TextView tvIndex;
	private Button btnClear;
	private View emptyView;
	
	private View pb;
	
	/**
	 * Holds the whole grouping from the last database read, keyed by first letter. filter derives
	 * the displayed map from it, so a search never re-queries the database.
	 */
	private HashMap<String, ArrayList<ContactsData>> totalDataMap;
	
	/**
	 * Sorted section keys. A section index from the list or the index bar is a position in this
	 * list, which is shared with the adapter.
	 */
	private ArrayList<String> indexList=new ArrayList<String>();
	
	private PinnedHeaderListView listView;
	private SideBarEmbassy indexBar;
	
	/**
	 * Current search text, set in afterTextChanged; null or empty means no filtering.
	 */
	private String searchText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_list);
		setTitle("全部客户");
		setAction("新增");
		initView();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		totalDataMap=getCustomerMap();
		this.loadData(filter(totalDataMap));
        // loadData has just hidden the progress bar, so it is shown again while the local database
        // holds no customers and the sync is still running.
        if (totalDataMap.size() == 0) {
            pb.setVisibility(View.VISIBLE);
        }
		loadCloudData();
	}
	
	@Override
	protected void onActionClick(){
		FragmentManager fm=getSupportFragmentManager();
		AddSectionFragment dialog = new AddSectionFragment();
	    dialog.show(fm, "fragment_add");
	}
	
	private void loadData(final HashMap<String, ArrayList<ContactsData>> dataMap){

		// The key list is refilled in place because the adapter and the index bar are given this
		// same instance. For example, keys {C, A, B} become [A, B, C], so section 0 is A.
		indexList.clear();
		indexList.addAll(dataMap.keySet());
		Collections.sort(indexList);
		
		// A new adapter and new click listeners are built on every call, each capturing the
		// dataMap passed in, so clicks resolve against the map that is shown.
		adapter= new CustomerListAdapter(this, indexList, dataMap);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);
		indexBar.setIndexList(indexList);
		indexBar.setTextView(tvIndex);
		tvIndex.bringToFront();
		listView.setSideBarEmbassy(indexBar);
		
		listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
				
			}

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
				// Taps in sections whose key is null or one of the two fixed header names are
				// ignored. Elsewhere, the position indexes into that section's own list.
				if(indexList.get(section)==null||indexList.get(section).equals("热门")||indexList.get(section).equals("定位")){
					return;
				}else{
					ContactsData customer= dataMap.get(indexList.get(section)).get(position);
					Intent intent=new Intent(CustomerListActivity.this, CustomerDetailActivity.class);
                    intent.putExtra("customer", customer);
                    startActivity(intent);
				}
				
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// tag format: section_position_localCid_cid
				String tag=(String) view.getTag();
				if(tag==null||tag.equals("")){
					
				}else{
					String[] parts=tag.split("_");
					if(parts.length!=4){
						
					}else{
						// Each part is parsed as an int. The second part is the row within its
						// section, and the last two are the local row id and the server cid used
						// for deletion.
						int section=Integer.parseInt(parts[0]);
						int pos=Integer.parseInt(parts[1]);
						int localCid=Integer.parseInt(parts[2]);
						int cid=Integer.parseInt(parts[3]);
						showPopup(section, pos, localCid, cid, view);
					}
				}
				// Returns true in every branch, so a long press is consumed even when the tag is
				// missing or malformed and no menu appears.
				return true;
			}
		});

		pb.setVisibility(View.GONE);
	}
	
	private void showPopup(int section,int pos,int localCid,int cid,View v){
		PopupMenu popup=new PopupMenu(this, v);
		MenuInflater inflater=popup.getMenuInflater();
		inflater.inflate(R.menu.menu_customer_list, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_delete:
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomerListActivity.this);
					alertDialogBuilder.setMessage("确定删除吗？");
					alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// A JSONException while building the request is only logged, and
								// the dialog is dismissed either way without any message to the
								// user.
								APIClient.customerDelete(cid, new DeleteCustomerHandler(localCid));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					});

					alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialogBuilder.create();
					alertDialogBuilder.show();
                    // Returning true marks the delete item as handled; any other item falls
                    // through to false.
                    return true;
				default:
					break;
				}
				return false;
			}
		});
		popup.show();
	}
	
	private void initView(){
		search=(EditText)findViewById(R.id.et_list_search);
		listView=(PinnedHeaderListView)findViewById(R.id.lv_customer);
		tvIndex=(TextView)findViewById(R.id.tv_customer_index);
		indexBar=(SideBarEmbassy)findViewById(R.id.sidebar);
		
		btnClear=(Button)findViewById(R.id.btn_list_clear);
		emptyView=findViewById(R.id.view_list_empty);
		btnClear.setOnClickListener(this);
		search.addTextChangedListener(this);
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm=getSupportFragmentManager();
				AddSectionFragment dialog = new AddSectionFragment();
			    dialog.show(fm, "fragment_add");
			}
		});
		
		pb=findViewById(R.id.pb);
		// Visible from the start; loadData, onHttpFinished and onDbUpdateFinished hide it.
		pb.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Reads every customer of the current user id and buckets them by getFirstLetter, keeping
	 * database order within a bucket. An exception while reading is logged and yields an empty
	 * map, as does an empty table.
	 */
	public HashMap<String, ArrayList<ContactsData>> getCustomerMap() {
		HashMap<String, ArrayList<ContactsData>> dataMap=new HashMap<String, ArrayList<ContactsData>>();
		ArrayList<ContactsData> dataList = null;
		DatabaseUtils db = DatabaseUtils.getInstance(getApplicationContext());
		int uid=DaqubaoApplication.getInstance().getUserObject().getUserId();
		try {
			dataList=(ArrayList<ContactsData>) db.customerFetchAllByUid(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(dataList!=null){
			for(ContactsData item:dataList){
				if(dataMap.containsKey(item.getFirstLetter())){
					dataMap.get(item.getFirstLetter()).add(item);
				}else{
					ArrayList<ContactsData> list=new ArrayList<ContactsData>();
					list.add(item);
					dataMap.put(item.getFirstLetter(), list);
				}
			}
		}
		return dataMap;
	}

    /**
     * 同步客户列表
     */
	private void loadCloudData() {
        // The newest update time stored locally is passed as the start of the list request.
        int start = DaqubaoApplication.getInstance().getDbUtil().
                customerGetLastUpdateTime();
        // The session key marks a sync in flight, so resuming again before onHttpFinished removes
        // it starts no second request. The key is also removed when building the request throws.
        if (!Session.getSession().hasKey("loadingCloudCustomer")) {
            Session.getSession().put("loadingCloudCustomer", true);
            try {
                APIClient.customerGetList(start, new CustomerListHandler(this, this));
            } catch (JSONException e) {
                Session.getSession().remove("loadingCloudCustomer");
                e.printStackTrace();
            }
        }
        CachePreference cacheSp = new CachePreference(this);
        String testingData = cacheSp.getQualityTestingData();
        LogUtils.i("====testing====", testingData);
        // Current time in seconds. With a stored fetch time T, the cache is still used at now = T
        // + 86400, and the server is asked again from T + 86401. The cached text must also be at
        // least 20 characters long.
        int now = (int) (System.currentTimeMillis() / 1000);
        LogUtils.i("==now==testing=time===", now + " " + cacheSp.getLastGetQualityTestingDataTime());
        // use the cached testing data if it is present and at most one day old
        if (testingData.length() >= 20 &&
                now - cacheSp.getLastGetQualityTestingDataTime() <= 86400) {
            HttpResponseData.CustomerQualityTestingDataRes resObject = null;
            try {
                JsonParser jp = new JsonFactory().createParser(testingData);
                // Only the first value in the text is read. If parsing fails, resObject stays null
                // and nothing is put in the session; because the cache branch was taken, no server
                // request is made either.
                resObject = new ObjectMapper().readValues(jp, HttpResponseData.CustomerQualityTestingDataRes.class).next();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (resObject != null && resObject.data != null) {
                for (HttpResponseData.QualityTestingDataItem item : resObject.data) {
                    ArrayList<QualityOptionItem> list = new ArrayList<QualityOptionItem>();
                    for (HttpResponseData.AnswerOption option : item.answer) {
                        list.add(new QualityOptionItem(option.aid, option.content));
                    }
                    // Each testing item's answer options become QualityOptionItem pairs of aid and
                    // content, stored in the session under the item's field name.
                    Session.getSession().put(item.field, list);
                }
            }
        } else {
            try {
                APIClient.customerQualityTestingData(
                        new CustomerQualityTestingDataHandler(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_list_clear:
			// Clearing the text triggers afterTextChanged, which also hides this button and
			// reloads the unfiltered list.
			search.setText("");
			btnClear.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit rebuilds the list from totalDataMap, so results reflect the last database
		// read, not a fresh query.
		searchText=s.toString();
		if (searchText != null && !searchText.equals("")) {
			btnClear.setVisibility(View.VISIBLE);
			
		} else {
			btnClear.setVisibility(View.GONE);
		}
		loadData(filter(totalDataMap));
	}

	/**
	 * The customers whose name contains the search text, grouped as in dataMap; all of them while
	 * the search box is empty.
	 */
	private HashMap<String, ArrayList<ContactsData>> filter(HashMap<String, ArrayList<ContactsData>> dataMap){
		if(searchText == null || searchText.equals("")){
			return dataMap;
		}
		HashMap<String, ArrayList<ContactsData>> dataMapSearch=new HashMap<String, ArrayList<ContactsData>>();
		for(ArrayList<ContactsData> tempList:dataMap.values()){
			for(ContactsData item:tempList){
				// Matching is a case-sensitive substring test on the name: "an" matches "Dan" but
				// not "Anna", and customers without a name never match.
				if(item.getName()!=null&&item.getName().contains(searchText)){
					if(!dataMapSearch.containsKey(item.getFirstLetter())){
						dataMapSearch.put(item.getFirstLetter(), new ArrayList<ContactsData>());
					}
					dataMapSearch.get(item.getFirstLetter()).add(item);
				}
			}
		}
		// Only letters with at least one match appear, so the index bar shrinks to those sections.
		return dataMapSearch;
	}
    @Override
    public void onHttpFinished() {
        pb.setVisibility(View.GONE);
        // Releasing the key lets the next onResume start another sync.
        Session.getSession().remove("loadingCloudCustomer");
    }
    @Override
    public void onDbUpdateFinished() {
        // Reapplies the current search to the reloaded data. The empty view appears only when the
        // user has no customers at all, whatever the search text is.
        totalDataMap=getCustomerMap();
        this.loadData(filter(totalDataMap));
        pb.setVisibility(View.GONE);
        if (totalDataMap.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

	/**
	 * Static, as the support library requires of a shown fragment; the screens it opens are
	 * started from its activity.
	 */
	public static class AddSectionFragment extends DialogFragment implements View.OnClickListener {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.dialog_add_customer, container, false);

			rootView.findViewById(R.id.menu_scan).setOnClickListener(this);
			rootView.findViewById(R.id.menu_input).setOnClickListener(this);
            rootView.findViewById(R.id.menu_import).setOnClickListener(this);

			// Anchors the dialog at the top right, with no title and a fully transparent
			// background (color 0).
			getDialog().getWindow().setGravity(android.view.Gravity.TOP|android.view.Gravity.RIGHT);  
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
			return rootView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
                case R.id.menu_scan:
                    // Each choice dismisses the dialog before starting its screen from the hosting
                    // activity.
                    dismiss();
                    Intent scanIntent=new Intent(getActivity(),NameCardScanRes.class);
                    startActivity(scanIntent);
                    break;
                case R.id.menu_input:
                    dismiss();
                    Intent intent=new Intent(getActivity(), CustomerCreate.class);
                    startActivity(intent);
                    break;
                case R.id.menu_import:
                    dismiss();
                    Intent intentImport = new Intent(getActivity(), ImportContactsActivity.class);
                    startActivity(intentImport);
                    break;
                default:
                    break;
			}
		}
	}
	/**
	 * 删除客户的请求
	 *
	 */
    class DeleteCustomerHandler extends BaseHttpResponseHandler{

        /**
         * Local row id, read from the item tag, that is deleted from ContactsData once the server
         * confirms.
         */
        private int mLocalCid ;
        public DeleteCustomerHandler(int localCid)
        {
            mLocalCid=localCid;

        }
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // getErrorCode and getMessage are read after the base handler has processed the
            // response.
            super.onSuccess(responseInfo);
            DatabaseUtils dbUtils = DaqubaoApplication.getInstance().getDbUtil();
            // The local row is deleted only once the server has deleted the customer, and then
            // the list is rebuilt.
            if (getErrorCode() == 0) {
                dbUtils.deleteById(ContactsData.class,mLocalCid);
                // This call works because the handler is an inner class, not a static one, and so
                // holds the enclosing activity.
                onDbUpdateFinished();
            } else {
                ToastUtils.showToast("删除失败：" + getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            // A failed request keeps the local row, as the server still has the customer.
            ToastUtils.showToast("删除失败，请重试");
        }
    }
}
