/*
 * Fetches the company list once on creation, groups it by each company's index key and feeds the
 * grouped map to a pinned-header list linked to the side index bar. The full grouping is kept in
 * totalDataMap. Each change in the filter field either reloads that map or starts a background
 * thread that builds a filtered copy and posts it back to the UI handler. The handler shows the
 * copy only if the filter text still matches. Every display goes through loadData, which rebuilds
 * the sorted section list, the adapter and the click listener together.
 */
package com.jalsalin.ui.activity;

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

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;
import com.jalsalin.ui.adapter.CompanyListAdapter;
import com.jalsalin.ui.views.PinnedHeaderListView;
import com.jalsalin.ui.views.SideBarEmbassy;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.GetCompanyListHandler;
import com.jalsalin.utils.http.HttpResponseData.Company;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Lists companies grouped under index headers, with a side index bar and a name filter. Picking
 * one writes its id and name into the application's user object and closes with RESULT_OK.
 */
public class SetConpanyActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private PinnedHeaderListView listView;

    private SideBarEmbassy indexBar;
    private TextView tvIndex;
    private CompanyListAdapter adapter;
    /**
     * Sorted section keys of the map on screen; each loadData clears and refills them, so a
     * section number from the list indexes the map loaded last.
     */
    private ArrayList<String> indexList = new ArrayList<>();
    private EditText search;
    private Button btnClear;

    /**
     * Grouping of the whole server list and the base for every search and for the empty-filter
     * reload; it stays null until the list request succeeds.
     */
    private HashMap<String, ArrayList<Company>> totalDataMap;
    private HashMap<String, ArrayList<Company>> dataMapSearch = new HashMap<>();
    /**
     * Message codes for handler: one marks a finished background search, the other an empty filter
     * that restores the full list.
     */
    private static final int SEARCH_FINISHED = 1;
    private static final int TEXT_IS_NULL = 2;

    private View searchArea;

    /**
     * Latest filter text, written on the UI thread in onTextChanged and read by the search thread
     * and by handler to spot stale results.
     */
    private String searchText;

    private GetCompanyListHandler callback = new GetCompanyListHandler(){
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            if(this.getErrorCode() == 0){
                // On error code 0 the response data goes to parseData; errors and request failures
                // only show a toast and leave the list empty.
                parseData(resObject.data);
            }else{
                ToastUtils.showToast(this.getErrorCode()+": "+this.getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            ToastUtils.showToast("获取公司列表失败，请返回重试");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_selector);
        setTitle("选择公司");
        initView();
        fetchCompanyList();
    }

    private void fetchCompanyList() {
        try {
            APIClient.getCompanyList(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are sorted in natural string order, so keys B and A become sections A then B. The
     * adapter, index bar and item listener are all rebound to this map, so a click resolves
     * against the data now shown.
     */
    private void loadData(final HashMap<String, ArrayList<Company>> dataMap){
        indexList.clear();
        indexList.addAll(dataMap.keySet());
        Collections.sort(indexList);

        adapter = new CompanyListAdapter(this, indexList, dataMap);
        listView.setAdapter(adapter);
        indexBar.setListView(listView);
        indexBar.setIndexList(indexList);
        indexBar.setTextView(tvIndex);
        tvIndex.bringToFront();
        listView.setSideBarEmbassy(indexBar);

        listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onSectionClick(AdapterView<?> parent, View view,
                                       int section, long id) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int section, int position, long id) {
                if(indexList.get(section) == null){
                    return;
                }
                // The section number selects a key, the key selects its company list, and the
                // position within that list selects the chosen company.
                Company selection = dataMap.get(indexList.get(section)).get(position);
                User user = DaqubaoApplication.getInstance().getUserObject();
                // The choice is written straight into the shared user object; the caller receives
                // only RESULT_OK, with no extras.
                user.setCompanyId(selection.id);
                user.setCompany(selection.companyName);
                setResult(RESULT_OK);
                // finish is posted to run 5 ms later instead of being called inside the click
                // callback.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        SetConpanyActivity.this.finish();
                    }
                }, 5L);
            }
        });
    }

    /**
     * Builds the key-to-list groups in server order, so companies keep their received order inside
     * each section. With an empty list the map stays empty, and the search area and index bar stay
     * hidden as initView left them.
     */
    private void parseData(ArrayList<Company> dataList) {
        HashMap<String, ArrayList<Company>> dataMap = new HashMap<>();
        if(dataList.size()>0){
            for (Company item : dataList) {
                if(dataMap.containsKey(item.index)){
                    dataMap.get(item.index).add(item);
                }else {
                    ArrayList<Company> list = new ArrayList<>();
                    list.add(item);
                    dataMap.put(item.index, list);
                }
            }
            searchArea.setVisibility(View.VISIBLE);
            indexBar.setVisibility(View.VISIBLE);
        }
        // HashMap.clone is shallow: totalDataMap gets its own key table but shares the same
        // company lists with the map on screen.
        totalDataMap = (HashMap<String, ArrayList<Company>>) dataMap.clone();
        loadData(dataMap);
    }

    private void initView() {
        search = (EditText) findViewById(R.id.et_city_list_search);
        search.setHint("输入公司名称查询");
        searchArea = findViewById(R.id.view_search_area);
        listView = (PinnedHeaderListView)findViewById(R.id.lv_city);
        tvIndex = (TextView) findViewById(R.id.tv_city_index);
        indexBar = (SideBarEmbassy) findViewById(R.id.sidebar_city);
        btnClear = (Button) findViewById(R.id.btn_city_list_clear);
        btnClear.setOnClickListener(this);

        search.addTextChangedListener(this);
        // Both stay hidden until parseData receives at least one company.
        searchArea.setVisibility(View.GONE);
        indexBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_city_list_clear:
                // Clearing the text fires onTextChanged with an empty string, which reloads the
                // full list.
                search.setText("");
                btnClear.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.searchText = s.toString();
        // An empty filter reloads the full grouping through the handler. Any other text starts a
        // new search thread for each change, and handler drops results whose text is out of date.
        if(searchText==null || searchText.equals("")){
            handler.sendEmptyMessage(TEXT_IS_NULL);
            btnClear.setVisibility(View.GONE);
        }else {
            new Thread(searchCompanies).start();
            btnClear.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEARCH_FINISHED:
                    // Each search hands over its own map here, on the UI thread. A search that
                    // ends after the text changed again is dropped.
                    if (!searchText.equals("") && searchText.equals(msg.getData().getString("text"))) {
                        dataMapSearch = (HashMap<String, ArrayList<Company>>) msg.obj;
                        loadData(dataMapSearch);
                    }
                    break;
                case TEXT_IS_NULL:
                    // Shows the full grouping again.
                    loadData(totalDataMap);
                    break;
            }
        }
    };
    Runnable searchCompanies = new Runnable() {
        @Override
        public void run() {
            // Each search fills a map of its own, so searches running at once do not share one.
            String text = searchText;
            HashMap<String, ArrayList<Company>> dataMapSearch = new HashMap<>();
            if(text==null || text.equals("")){

            }else{
                for (ArrayList<Company> tempList : totalDataMap.values()) {
                    for (Company item : tempList) {
                        // Plain case-sensitive substring match on the name: the filter ab matches
                        // cab but not Ab.
                        if(item.companyName.contains(text)){
                            if(dataMapSearch.containsKey(item.index)){
                                dataMapSearch.get(item.index).add(item);
                            }else {
                                ArrayList<Company> list = new ArrayList<>();
                                list.add(item);
                                dataMapSearch.put(item.index, list);
                            }
                        }
                    }
                }
            }
            // The map travels as msg.obj, and the text it was built for goes in the message's data
            // bundle, which handler compares against searchText.
            Message msg = handler.obtainMessage(SEARCH_FINISHED, dataMapSearch);
            msg.getData().putString("text", text);
            handler.sendMessage(msg);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reports each resume and pause of this screen to MobclickAgent analytics.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
