/*
 * Lists one customer's insurance policies and opens PolicyDetailActivity to add a new policy. A
 * cached JSON response stored under the customer's cid is shown at start. The list is then fetched
 * again on every onResume and on every pull-to-refresh, which also updates it after returning from
 * the detail screen. A successful fetch replaces dataList in place, notifies the adapter and
 * stores the raw response as the new cache.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Policy;
import com.jalsalin.ui.adapter.PolicyListAdapter;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.PolicyListHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

public class PolicyListActivity extends BaseActivity {
    /**
     * The adapter holds this same list, so it is cleared and refilled in place, and
     * notifyDataSetChanged follows every change.
     */
    private ArrayList<Policy> dataList = new ArrayList<Policy>();
    private RecyclerView mRecyclerView;
    private PolicyListAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ContactsData customer;
    private View loadingView;
    private View loadFailView;
    private View emptyTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_list);

        // The customer extra is required: its name forms the title, and its cid keys both the
        // requests and the cache.
        customer = (ContactsData) getIntent().getSerializableExtra("customer");

        setTitle(customer.getName() + "的保单");
        setAction("添加");
        initView();
    }

    @Override
    protected void onActionClick() {
        // Same as the add button: starts the detail screen with only a cid, which that screen
        // treats as a new policy.
        Intent intent = new Intent(PolicyListActivity.this, PolicyDetailActivity.class);
        intent.putExtra("cid", customer.getCid());
        startActivity(intent);
    }

    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.style_color_primary, R.color.style_color_accent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                getPolicyList();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recylerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        loadingView = findViewById(R.id.view_status_loading);
        loadFailView = findViewById(R.id.view_status_loadfail);
        // The loading view stays up even while cached data is shown; only a network response hides
        // it.
        showLoadingView();
        // use a linear layout manager
        LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager1);

        // specify an adapter
        mAdapter = new PolicyListAdapter(this, dataList);
        mRecyclerView.setAdapter(mAdapter);
        loadLocalData();

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PolicyListActivity.this, PolicyDetailActivity.class);
                intent.putExtra("cid", customer.getCid());
                startActivity(intent);
            }
        });
        emptyTips = findViewById(R.id.view_list_empty);
        emptyTips.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPolicyList();
    }

    private PolicyListHandler httpCallback = new PolicyListHandler() {
        @Override
        public void onStart() {

        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            swipeRefreshLayout.setRefreshing(false);
            hideStatusView();
            super.onSuccess(responseInfo);
            // A zero code with no parsed result is treated as a load failure, and the current list
            // is kept.
            if (getErrorCode() == 0 && resObject == null) {
                ToastUtils.showToast("加载失败，请稍后重试");
            } else if (getErrorCode() == 0) {
                dataList.clear();
                for (Policy item : resObject.data) {
                    dataList.add(item);
                }

                // The raw response body is cached per customer cid and is read back by
                // loadLocalData the next time this screen opens.
                DaqubaoApplication.getInstance().getCachePreference()
                        .setPolicyListCache(responseInfo.result, customer.getCid());
                mAdapter.notifyDataSetChanged();
                // The empty tip is decided only after a successful fetch; cached and failed loads
                // leave it hidden.
                if (dataList.size() == 0) {
                    emptyTips.setVisibility(View.VISIBLE);
                } else {
                    emptyTips.setVisibility(View.GONE);
                }
            } else {
                ToastUtils.showToast(getErrorCode() + ": " + getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            swipeRefreshLayout.setRefreshing(false);
            // The cached list stays in view; with nothing to show the fail view asks for a pull
            // to retry.
            if (dataList.size() == 0) {
                showLoadFailView();
            } else {
                hideStatusView();
            }
            ToastUtils.showToast("加载失败，请重试");
        }
    };

    private void getPolicyList() {
        try {
            // A JSONException while building the request is only printed, and no callback runs.
            APIClient.policyGetList(customer.getCid(), httpCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void hideStatusView() {
        loadingView.setVisibility(View.GONE);
        loadFailView.setVisibility(View.GONE);
    }

    public void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        loadFailView.setVisibility(View.GONE);
    }

    public void showLoadFailView() {
        loadingView.setVisibility(View.GONE);
        loadFailView.setVisibility(View.VISIBLE);
    }

    private void loadLocalData() {
        String policyCache = DaqubaoApplication.getInstance().getCachePreference().getPolicyListCache(customer.getCid());
        // The cache is parsed only when it has text, and only the first value from readValues is
        // used. The list is replaced only when returnCode is 0 and data is non-null. Any parse
        // error is printed and the list is left unchanged.
        if (!policyCache.equals("")) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonParser parser = new JsonFactory().createParser(policyCache);
                Iterator<HttpResponseData.PolicyListRes> iterator = mapper.readValues(parser, HttpResponseData.PolicyListRes.class);

                HttpResponseData.PolicyListRes respJsonData = iterator.next();
                if (respJsonData.returnCode == 0 && respJsonData.data != null) {
                    dataList.clear();
                    for (Policy item : respJsonData.data) {
                        dataList.add(item);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
