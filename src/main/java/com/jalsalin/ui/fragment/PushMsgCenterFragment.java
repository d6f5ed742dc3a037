/*
 * Shows one page of a push-message centre as a RecyclerView with pull-to-refresh and load-more on
 * scrolling down. The page number in the arguments picks the source: page 0 lists asker messages
 * and any other page lists system messages, each with its own request and reply handler. When the
 * view is built, the list is first filled from the JSON cached by the last refresh, and then the
 * server is asked. A refresh reply replaces dataList and rewrites that cache, while a load-more
 * reply appends using the last item's id as the paging key. The listeners and both handlers share
 * isLoadingMore and loadType, which keep list requests from overlapping.
 */
package com.jalsalin.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.PushMsgKeyInfo;
import com.jalsalin.module.User;
import com.jalsalin.ui.adapter.PushMsgAdapter;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.PushAskerMsgHandler;
import com.jalsalin.utils.http.PushSysMsgHandler;

import java.util.ArrayList;

public class PushMsgCenterFragment extends Fragment {
    /**
     * This is the argument key under which newInstance stores the page index.
     */
    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * A value of 0 selects asker messages and any other value selects system messages. The adapter
     * also receives it.
     */
    private int mPage;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private PushMsgAdapter mAdapter;
    private User user;

    private View loadingView;
    private View loadFailView;

    /**
     * Holds the user's open id only if the user was logged in when onCreate ran; otherwise it
     * stays empty.
     */
    private String agentOpenId = "";
    /**
     * This list is passed to the adapter when the adapter is built. Each change to it below is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<PushMsgKeyInfo> dataList;
    /**
     * True while a list request, a refresh or a page, is pending: no load-more or pull-to-refresh
     * starts then. Every reply, success or failure, sets it back to false.
     */
    private boolean isLoadingMore = false;
    /**
     * Both reply handlers read this field when the reply arrives, not when the request is sent, so
     * it must still hold the mode of the request in flight: isLoadingMore keeps requests from
     * overlapping.
     */
    private int loadType = Constants.LOAD_TYPE_REFRESH;  // 0: 刷新, 1: 加载更多

    /**
     * The page is stored in the arguments rather than in a field, so onCreate can read it back
     * whenever the fragment is created.
     */
    public static PushMsgCenterFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        PushMsgCenterFragment fragment = new PushMsgCenterFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires creation through newInstance, since the arguments bundle must hold
        // ARG_PAGE.
        mPage = getArguments().getInt(ARG_PAGE);
        dataList = new ArrayList<>();
        user = DaqubaoApplication.getInstance().getUserObject();
        if(user.isLogined()){
            agentOpenId = user.getOpenId();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_msg_center, container, false);
        initView(view);
        return view;
    }
    private void initView(View view){
        final Activity parentActivity = getActivity();
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Sets the colours of the refresh spinner.
        swipeRefreshLayout.setColorSchemeResources(R.color.style_color_primary, R.color.style_color_accent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // a page is still loading: its reply must be read as a page
                if (isLoadingMore) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // loadType is set before the request because the reply handler reads it only when
                // the reply arrives.
                loadType = Constants.LOAD_TYPE_REFRESH;
                swipeRefreshLayout.setRefreshing(true);
                getServerData();
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recylerView);
        mLayoutManager = new LinearLayoutManager(parentActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        loadingView = view.findViewById(R.id.view_status_loading);
        loadFailView = view.findViewById(R.id.view_status_loadfail);

        //set view: loading and so on
        showLoadingView();

        // This replaces the layout manager set above. The scroll listener reads mLayoutManager,
        // which now refers to the manager actually attached.
        mLayoutManager = new LinearLayoutManager(parentActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PushMsgAdapter(getActivity(),dataList, mPage);
        mRecyclerView.setAdapter(mAdapter);

        // Cached items are shown while the first server request is pending. Refresh mode makes
        // that reply replace them instead of appending.
        loadType = Constants.LOAD_TYPE_REFRESH;
        getLocalData();
        getServerData();
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load-more starts only when the last item is visible while scrolling down. For
                // example, with 10 items totalItem - 2 is 8, so only position 9 passes the check.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItem = mLayoutManager.getItemCount();
                if (lastVisibleItem > (totalItem - 2) && dy > 0 && !isLoadingMore) {
                    // The flag is raised here, before getServerData, so further scroll events
                    // cannot start a second request.
                    isLoadingMore = true;
                    loadType = Constants.LOAD_TYPE_MORE;
                    getServerData();
                }
            }
        });
    }
    /**
     * Every server load goes through here. The flag stays raised until a reply handler or a catch
     * block below clears it.
     */
    private void getServerData(){
        isLoadingMore = true;
        if(mPage == 0) {
            getAskerMsgList();
        }
        else {
            getSysMsgList();
        }
    }

    /**
     * Fills the list from the cache of whichever source mPage selects.
     */
    private void getLocalData(){
        if(mPage == 0) {
            getLocalAskerMsg();
        }
        else {
            getLocalSysMsg();
        }
    }


    /**
     * In load-more mode the last item's id is sent as the paging key, while a refresh sends 0.
     * With 0 or 1 items, load-more turns into a refresh. For example, with one cached item
     * loadType becomes REFRESH, so the reply replaces the list instead of extending it. An
     * exception while sending clears the flag and the spinner, so later loads can still start.
     */
    private void getAskerMsgList() {
        if (loadType == Constants.LOAD_TYPE_MORE) {
            if (dataList.size() <= 1) {
                loadType = Constants.LOAD_TYPE_REFRESH;
                try {
                    APIClient.getPushAskerList(loadType, 0, askerPushAskerMsgHandler);
                } catch (Exception e) {
                    isLoadingMore = false;
                    swipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            } else {
                try {
                    PushMsgKeyInfo item = dataList.get(dataList.size() - 1);
                    APIClient.getPushAskerList(loadType, item.id, askerPushAskerMsgHandler);
                } catch (Exception e) {
                    isLoadingMore = false;
                    swipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            }
        } else {
            try {
                APIClient.getPushAskerList(loadType, 0, askerPushAskerMsgHandler);
            } catch (Exception e) {
                isLoadingMore = false;
                swipeRefreshLayout.setRefreshing(false);
                e.printStackTrace();
            }
        }

    }

    /**
     * This follows the same rules as getAskerMsgList, but uses the system-message request and
     * sysPushMsgHandler.
     */
    private void getSysMsgList() {
        if (loadType == Constants.LOAD_TYPE_MORE) {
            if (dataList.size() <= 1) {
                loadType = Constants.LOAD_TYPE_REFRESH;
                try {
                    APIClient.getPushSysMsgList(loadType, 0, sysPushMsgHandler);
                } catch (Exception e) {
                    isLoadingMore = false;
                    swipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            } else {
                try {
                    PushMsgKeyInfo item = dataList.get(dataList.size() - 1);
                    APIClient.getPushSysMsgList(loadType, item.id, sysPushMsgHandler);
                } catch (Exception e) {
                    isLoadingMore = false;
                    swipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            }
        } else {
            try {
                APIClient.getPushSysMsgList(loadType, 0, sysPushMsgHandler);
            } catch (Exception e) {
                isLoadingMore = false;
                swipeRefreshLayout.setRefreshing(false);
                e.printStackTrace();
            }

        }


    }

    /**
     * Reads the asker-list reply saved by the last refresh; an empty string means nothing is
     * cached. Jackson parses it into AskerListRes, and it is used only when returnCode is 0 and
     * data is present. Any parse error is printed and leaves the list as it was.
     */
    private void getLocalAskerMsg(){
        String cacheJson = DaqubaoApplication.getInstance().getCachePreference().getPushAskerListCache();
        if(cacheJson.equals("")) {
            return;
        }
        try{
            ObjectMapper mapper = new ObjectMapper();
            HttpResponseData.AskerListRes resObject = mapper.readValue(new JsonFactory().createParser(cacheJson), HttpResponseData.AskerListRes.class);
            if(resObject.returnCode == 0) {
                if(resObject.data != null){
                    // Fewer than 10 cached items means there is no further page to load. For
                    // example, 7 items mark the adapter as finished.
                    if(resObject.data.size() < 10){
                        mAdapter.setLoadFinished();
                    }
                    // The list is cleared first, so the cached entries replace whatever it held.
                    dataList.clear();
                    for(HttpResponseData.AskerListRes.Asker item : resObject.data){
                        StringBuilder name = new StringBuilder();
                        name.append(item.askerName);
                        // Gender 1 and gender 0 each append their own title to the name; any other
                        // value leaves the bare name.
                        if(item.askerGender == 1){
                            name.append("先生");
                        }
                        else if(item.askerGender == 0){
                            name.append("女士");
                        }
                        // Cached items use askerWantToKnow as their content text, while server
                        // replies use fixed text.
                        dataList.add(new PushMsgKeyInfo(item.z001Id,Constants.PUSH_TYPE_ASKER, name.toString(),item.askerWantToKnow, item.createTime,item.isContact, item));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Reads the cached system-message reply in the same way as getLocalAskerMsg and appends its
     * items to dataList.
     */
    private  void getLocalSysMsg(){
        String cacheJson = DaqubaoApplication.getInstance().getCachePreference().getPushSysMsgListCache();
        if(cacheJson.equals("")) {
            return;
        }
        try{
            ObjectMapper mapper = new ObjectMapper();
            HttpResponseData.SysMsgListRes resObject = mapper.readValue(new JsonFactory().createParser(cacheJson), HttpResponseData.SysMsgListRes.class);
            if(resObject.returnCode == 0) {
                if(resObject.data != null){
                    if(resObject.data.size() < 10){
                        mAdapter.setLoadFinished();
                    }
                    for(HttpResponseData.SysMsgListRes.SysMsgListData item : resObject.data){
                        // System messages take their type from noticeType and always pass 0 as the
                        // contact flag.
                        dataList.add(new PushMsgKeyInfo(item.noticeId, item.noticeType, item.noticeTitle, item.noticeContent, item.noticeTime, 0, item.noticeData));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Handles system-message list replies, for both refresh and load-more.
     */
    private PushSysMsgHandler sysPushMsgHandler = new PushSysMsgHandler(){
        @Override
        public void onFailure(HttpException error, String msg){
            super.onFailure(error, msg);
            // On failure the adapter's loading state is switched off and onListFailure decides
            // which status view remains.
            mAdapter.setloading(false);
            onListFailure();
        }
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo){
            // Loading and status views and isLoadingMore are cleared before the error code is
            // checked, so error replies also stop the indicators and let the next load start.
            super.onSuccess(responseInfo);
            mAdapter.setloading(false);
            isLoadingMore = false;
            swipeRefreshLayout.setRefreshing(false);
            hideStatusView();

            if(getErrorCode() == 0){

                // A missing reply object returns early; the indicators were already cleared above.
                if(resObject == null){
                    return;
                }

                // Load-more appends, and fewer than 10 items marks the last page.
                if(loadType == Constants.LOAD_TYPE_MORE){
                    if(resObject.data.size() < 10){
                        mAdapter.setLoadFinished();
                    }
                    for (HttpResponseData.SysMsgListRes.SysMsgListData item: resObject.data) {
                        dataList.add(new PushMsgKeyInfo(item.noticeId, item.noticeType, item.noticeTitle, item.noticeContent, item.noticeTime, 0, item.noticeData));
                    }
                }
                else{
                    if(resObject.data.size() < 10){
                        mAdapter.setLoadFinished();
                    }
                    // A refresh replaces the list and stores the raw reply string, so the next
                    // start can show it through getLocalSysMsg.
                    dataList.clear();
                    for (HttpResponseData.SysMsgListRes.SysMsgListData item: resObject.data) {
                        dataList.add(new PushMsgKeyInfo(item.noticeId, item.noticeType, item.noticeTitle, item.noticeContent, item.noticeTime, 0, item.noticeData));
                    }
                    DaqubaoApplication.getInstance().getCachePreference().setPushSysMsgListCache(responseInfo.result);
                }

                mAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Handles asker-list replies. It clears the indicators and the flag before checking the error
     * code, just as the system handler does.
     */
    private PushAskerMsgHandler askerPushAskerMsgHandler = new PushAskerMsgHandler(){
        @Override
        public void onFailure(HttpException error, String msg){
            super.onFailure(error, msg);
            mAdapter.setloading(false);
            onListFailure();
        }
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo){
            super.onSuccess(responseInfo);
            swipeRefreshLayout.setRefreshing(false);
            hideStatusView();
            mAdapter.setloading(false);
            isLoadingMore = false;
            if(getErrorCode() == 0){

                if(resObject == null){
                    return;
                }

                if(loadType == Constants.LOAD_TYPE_MORE){

                    if(resObject.data.size() < 10){
                        mAdapter.setLoadFinished();
                    }

                    for (HttpResponseData.AskerListRes.Asker item: resObject.data) {
                        StringBuilder name = new StringBuilder();
                        name.append(item.askerName);
                        if(item.askerGender == 1){
                            name.append("先生");
                        }
                        else if(item.askerGender == 0){
                            name.append("女士");
                        }
                        // Server items get fixed content text instead of askerWantToKnow.
                        dataList.add(new PushMsgKeyInfo(item.z001Id,Constants.PUSH_TYPE_ASKER, name.toString(),"向您发出了一个咨询", item.createTime,item.isContact, item));
                    }
                }
                else{
                    // A refresh clears the list before adding the new page.
                    dataList.clear();
                    if(resObject.data.size() < 10){
                        mAdapter.setLoadFinished();
                    }
                    for (HttpResponseData.AskerListRes.Asker item: resObject.data) {
                        StringBuilder name = new StringBuilder();
                        name.append(item.askerName);
                        if(item.askerGender == 1){
                            name.append("先生");
                        }
                        else if(item.askerGender == 0){
                            name.append("女士");
                        }
                        dataList.add(new PushMsgKeyInfo(item.z001Id,Constants.PUSH_TYPE_ASKER, name.toString(),"向您发出了一个咨询", item.createTime,item.isContact, item));
                    }
                    // The raw reply string becomes the cache that getLocalAskerMsg parses on the
                    // next start.
                    DaqubaoApplication.getInstance().getCachePreference().setPushAskerListCache(responseInfo.result);
                }

                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /*** loading and fail status views **/
    public void hideStatusView(){
        // Hides both status views so that only the list shows.
        loadingView.setVisibility(View.GONE);
        loadFailView.setVisibility(View.GONE);
    }

    public void showLoadingView(){

        // Shown from initView until the first reply or failure arrives.
        loadingView.setVisibility(View.VISIBLE);
        loadFailView.setVisibility(View.GONE);
    }

    public void showLoadFailView(){

        // Shown only when a request fails and there is nothing in the list.
        loadingView.setVisibility(View.GONE);
        loadFailView.setVisibility(View.VISIBLE);
    }

    /**
     * Either list request failed: the load-more flag and the spinner stop. With nothing to show,
     * the fail view asks for a pull to retry; else the list stays.
     */
    private void onListFailure(){
        isLoadingMore = false;
        swipeRefreshLayout.setRefreshing(false);
        // dataList may still hold cached or earlier items, so a failed request keeps them visible
        // instead of showing the fail view.
        if (dataList.isEmpty()) {
            showLoadFailView();
        } else {
            hideStatusView();
        }
    }
}
