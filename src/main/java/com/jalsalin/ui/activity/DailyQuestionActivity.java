/*
 * Shows a pull-to-refresh list of articles held in a single Question model that the adapter
 * displays. Loads start from onCreate, from pull-to-refresh and from scrolling to the bottom, and
 * each goes through getQuestionInfo, which picks a start cursor from loadType and the last
 * article's id. The shared getQuestionHandler then replaces or appends articles. loadType and
 * isLoadingMore link a request to its reply, so they are set before getQuestionInfo is called. A
 * full load's raw reply is cached, and onResume shows that cache while the list is still empty.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.Article;
import com.jalsalin.module.Question;
import com.jalsalin.ui.adapter.DailyQuestionAdapter;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.QuestionHandler;

import org.json.JSONException;

/**
 * 圆桌智汇
 */

public class DailyQuestionActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private DailyQuestionAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Passed to the adapter once at construction. Later loads change this object in place through
     * parseHttpInfo or addArticleItem and then notify the adapter.
     */
    private Question questionInfo = new Question();
    /**
     * The handler reads this when a reply arrives to decide between replacing and appending, so it
     * must still hold the value used for that request.
     */
    private int loadType = Constants.LOAD_TYPE_REFRESH;  //0默认数据， 1加载更多
    private View loadingView;
    private View loadFailView;
    /**
     * Set true when a bottom-scroll load starts and cleared in both handler callbacks.
     */
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_question);
        setTitle("圆桌智汇");
        initView();
        // Starts a full load with the default loadType. onResume runs after this, so it can fill
        // the list from cache before the reply arrives.
        getQuestionInfo();
    }

    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.style_color_primary, R.color.style_color_accent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always requests the full list from the start (cursor 0). It waits
                // for a pending load-more, whose reply is handled by the loadType it set.
                if (isLoadingMore) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                loadType = Constants.LOAD_TYPE_REFRESH;
                swipeRefreshLayout.setRefreshing(true);
                getQuestionInfo();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recylerView);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        loadingView = findViewById(R.id.view_status_loading);
        loadFailView = findViewById(R.id.view_status_loadfail);
        // The loading view stays up until the first reply, success or failure, calls
        // hideStatusView.
        showLoadingView();
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new DailyQuestionAdapter(this, questionInfo);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load more fires only when the last item is visible and the list is scrolling
                // down. For example, with 10 items, position 9 > 8 triggers it. isLoadingMore
                // blocks repeat requests while scroll events keep coming, and a pending refresh
                // blocks it too, as its reply is handled by loadType.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItem = mLayoutManager.getItemCount();

                //判断是否到达底部
                if (lastVisibleItem > totalItem - 2 && dy > 0) {
                    if (!isLoadingMore && !swipeRefreshLayout.isRefreshing()) {
                        isLoadingMore = true;
                        loadType = Constants.LOAD_TYPE_MORE;
                        getQuestionInfo();
                    }

                }
            }
        });
    }

    /**
     * 获取圆桌智汇数据
     */
    private void getQuestionInfo() {
        if (loadType == Constants.LOAD_TYPE_MORE) {
            // With 0 or 1 articles there is no usable cursor, so this becomes a full load.
            // loadType is switched to LOAD_TYPE_REFRESH so the reply replaces the data instead of
            // appending.
            if (questionInfo.articleList.size() <= 1) {
                //articleList不足两条时，改为请求全部
                loadType = Constants.LOAD_TYPE_REFRESH;
                try {
                    APIClient.getDailyQuestionInfo(loadType, 0, getQuestionHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The last article's id is sent as the cursor, while the full-load paths send 0.
                Article lastItem = questionInfo.articleList.get(questionInfo.articleList.size() - 1);
                // The footer is shown only on this path, and onFailure removes it again through
                // removeLoadMore.
                mAdapter.showLoadMore();
                try {
                    APIClient.getDailyQuestionInfo(loadType, lastItem.id, getQuestionHandler);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                APIClient.getDailyQuestionInfo(loadType, 0, getQuestionHandler);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private QuestionHandler getQuestionHandler = new QuestionHandler() {
        @Override
        public void onStart() {

        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // super.onSuccess runs first, and getErrorCode and resObject are only read after it.
            super.onSuccess(responseInfo);
            // The spinner, footer flag, status views and isLoadingMore are reset before the
            // error-code check, so even an error reply ends the pending load.
            swipeRefreshLayout.setRefreshing(false);
            mAdapter.setloadingArticle(false);
            hideStatusView();
            isLoadingMore = false;
            if (getErrorCode() == 0) {
                LogUtils.i("====success", "yes");
                if (resObject != null && resObject.data != null) {
                    if (loadType == Constants.LOAD_TYPE_MORE) {    // 加载更多
                        if (resObject.data.articleList.size() == 0) {  //如果加载更多数据长度为0，则说明没有更多数据
                            // Returns before the notifyDataSetChanged below, so the list rows are
                            // left as they were.
                            mAdapter.setLoadArticleFinished();
                            return;
                        } else {
                            // Each item is wrapped in a new Article and appended after the
                            // existing ones, in reply order.
                            for (HttpResponseData.ArticleItem item : resObject.data.articleList) {
                                questionInfo.addArticleItem(new Article(item));
                            }

                        }
                    } else {
                        // A refresh replaces the model's data, and the raw response text is saved
                        // for loadLocalData. Load-more pages are not saved, so the cache only
                        // holds full-load replies.
                        questionInfo.parseHttpInfo(resObject.data);

                        DaqubaoApplication.getInstance().getCachePreference().setDailyQuestionCache(responseInfo.result);
                    }
                    mAdapter.notifyDataSetChanged();
                }

            } else {
                // A nonzero code shows the code and message as a toast and keeps the current list.
                ToastUtils.showToast(getErrorCode() + ": " + getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String msg) {
            // Resets the same state as onSuccess and also removes the load-more footer. Only a
            // failed load-more shows a toast, while a failed refresh keeps the current list
            // without a message.
            mAdapter.setloadingArticle(false);
            hideStatusView();
            swipeRefreshLayout.setRefreshing(false);
            mAdapter.removeLoadMore();
            isLoadingMore = false;
            //如果是加载更多的时候，加载失败，显示提示一下
            if (loadType == Constants.LOAD_TYPE_MORE) {
                ToastUtils.showToast("加载失败，请重试");
            }
        }
    };

    /**
     * Called from both handler callbacks, so the status views are gone after any reply.
     */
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

    @Override
    public void onResume() {
        super.onResume();
        // Only while the list is still empty, as on the first resume after onCreate, so cached data
        // can appear before the network reply without replacing pages loaded later. Otherwise the
        // rows are bound again so articles read meanwhile show as read.
        if (questionInfo.articleList.isEmpty()) {
            loadLocalData();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载保存到本地的数据
     */
    private void loadLocalData() {
        // Reads the raw response text that onSuccess saved after a full load.
        String questionCache = DaqubaoApplication.getInstance().getCachePreference().getDailyQuestionCache();
        if (!questionCache.equals("")) {
            HttpResponseData.QuestionRes localQuestion = null;
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonFactory factory = new JsonFactory();
                JsonParser parser = factory.createParser(questionCache);
                // Reads the text as a sequence of QuestionRes values, and only the first one is
                // used.
                MappingIterator<HttpResponseData.QuestionRes> iterator = mapper.readValues(parser, HttpResponseData.QuestionRes.class);
                localQuestion = iterator.next();
                // The cache is applied like a refresh only for return code 0 with data. Anything
                // else leaves the list empty until the network reply.
                if (localQuestion.returnCode == 0 && localQuestion.data!=null){
                    questionInfo.parseHttpInfo(localQuestion.data);
                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Any parse error, including an empty sequence on next, is only printed, and the
                // screen waits for the network reply.
                e.printStackTrace();
            }
        }
    }


}
