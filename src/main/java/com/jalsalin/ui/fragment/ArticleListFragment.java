/*
 * Shows one channel's articles in a RecyclerView with pull-to-refresh and paging on scroll, for
 * the channel id, type and name given to newInstance. initView draws the list from this channel's
 * cached JSON first, then asks the server for the first page and the channel's article count.
 * Scrolling near the end asks for the page after the last shown article. A refresh replaces the
 * list and rewrites the cache. The scroll listener, the refresh listener and getListCallback share
 * isLoadingMore and loadType, so only one list request is pending at a time and its reply is read
 * in the right mode. While the fragment is resumed, a broadcast scrolls the shown list back to the
 * top.
 */
package com.jalsalin.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.jalsalin.module.Article;
import com.jalsalin.module.ArticleChannelInfo;
import com.jalsalin.module.Constants;
import com.jalsalin.ui.adapter.ArticleListAdapter;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.ArticleListHandler;
import com.jalsalin.utils.http.ChannelInfoHandler;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.ArrayList;

import org.json.JSONException;

public class ArticleListFragment extends Fragment {
	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private ArticleListAdapter mAdapter;
	/**
	 * The same list object is handed to ArticleListAdapter in initView; every change made to it
	 * here is followed by notifyDataSetChanged so the adapter redraws.
	 */
	private ArrayList<Article> dataList = new ArrayList<>();
	/**
	 * True while a list request is pending, a refresh or a page: no second one starts then, so
	 * loadType still holds the mode of the request in flight when its reply arrives.
	 */
	private boolean isLoadingMore;
	// 0 = refresh from the top, 1 = load more after the last item
	private int loadType = Constants.LOAD_TYPE_REFRESH;
	/**
	 * Also handed to the adapter: name is set in onCreate and counts is filled in by
	 * getChannelInfoCallback.
	 */
	private ArticleChannelInfo channelInfo = new ArticleChannelInfo();
	private View loadingView;
	private View loadFailView;
	/**
	 * These defaults stay in force when the fragment is built without an arguments bundle.
	 */
	private int channelType = 0;
	private int channelId = 0;
	private String channelName = "";
	private static final String ARG_CHANNEL_TYPE = "CHANNEL_TYPE";
	private static final String ARG_CHANNEL_ID = "CHANNEL_ID";
	private static final String ARG_CHANNEL_NAME = "CHANNEL_NAME";

	/**
	 * A new receiver is registered in each onResume and removed in onPause, so broadcasts are
	 * handled only while this page is resumed.
	 */
	private MsgReciver myReciver;

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_SCRLL_TO_TOP);
		myReciver = new MsgReciver();
		getActivity().registerReceiver(myReciver, filter);

		// Redraws rows in case the shared dataList or channelInfo changed while the fragment was
		// paused.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws if the receiver is not registered; that exception is swallowed
		// here.
		try {
			getActivity().unregisterReceiver(myReciver);
		} catch (Exception e) {

		}
	}

	/**
	 * The values go into the arguments bundle rather than fields, because the framework keeps a
	 * fragment's arguments when it recreates the fragment through the empty constructor.
	 */
	public static ArticleListFragment newInstance(int channelId,
			int channelType, String channelName) {
		ArticleListFragment fragment = new ArticleListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_CHANNEL_ID, channelId);
		args.putString(ARG_CHANNEL_NAME, channelName);
		args.putInt(ARG_CHANNEL_TYPE, channelType);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework needs this public no-argument constructor to recreate the fragment.
	 */
	public ArticleListFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			channelType = getArguments().getInt(ARG_CHANNEL_TYPE);
			channelId = getArguments().getInt(ARG_CHANNEL_ID);
			channelName = getArguments().getString(ARG_CHANNEL_NAME);
			channelInfo.name = channelName;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_article_list, container,
				false);
		initView(view);
		return view;
	}

	/**
	 * Fills in the channel header count: a reply whose data.count is 12 sets channelInfo.counts to
	 * "12" and redraws. A failed request changes nothing.
	 */
	private ChannelInfoHandler getChannelInfoCallback = new ChannelInfoHandler() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			if (getErrorCode() == 0) {
				if (resObject != null) {
					channelInfo.counts = "" + resObject.data.count;
					mAdapter.notifyDataSetChanged();
				}
			} else {
				ToastUtils.showToast(getErrorCode() + ": " + getMessage());
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
		}
	};

	/**
	 * Reads loadType to decide whether the reply is appended as a page or replaces the list.
	 */
	private ArticleListHandler getListCallback = new ArticleListHandler() {
		@Override
		public void onStart() {

		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// The spinner is stopped first, whatever the reply holds.
			swipeRefreshLayout.setRefreshing(false);
			super.onSuccess(responseInfo);
			hideStatusView();
			super.onSuccess(responseInfo);
			if (getErrorCode() == 0 && resObject == null) {
				ToastUtils.showToast("加载失败，请稍后重试");
			} else if (getErrorCode() == 0) {
				// Page reply: the footer added by showLoadMore is removed, then the items are
				// appended after the existing ones.
				if (loadType == Constants.LOAD_TYPE_MORE) {
					mAdapter.removeLoadMore();
					for (HttpResponseData.ArticleItem item : resObject.data) {
						dataList.add(new Article(item));
					}
					isLoadingMore = false;
				} else {
					isLoadingMore = false;
					// Refresh reply: the list is replaced, and the raw JSON is stored as this
					// channel's cache, which loadLocalData reads on the next start.
					dataList.clear();
					for (HttpResponseData.ArticleItem item : resObject.data) {
						dataList.add(new Article(item));
					}
					DaqubaoApplication.getInstance().getCachePreference()
							.setArticleListCache(responseInfo.result, channelId);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// A non-zero error code ends the request the same way for both modes and shows the
				// server's code and message.
				isLoadingMore = false;
				mAdapter.removeLoadMore();
				ToastUtils.showToast(getErrorCode() + ": " + getMessage());
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			isLoadingMore = false;
			swipeRefreshLayout.setRefreshing(false);
			mAdapter.removeLoadMore();
			// A failed page keeps the current list and only shows a toast. A failed refresh swaps
			// in the load-fail view.
			if (loadType == Constants.LOAD_TYPE_MORE) {
				ToastUtils.showToast("加载失败，请重试");
			} else {
				showLoadFailView();
			}
		}
	};

	/**
	 * Sets isLoadingMore and sends one list request in the mode held by loadType. A refresh asks
	 * from id 0 and also requests the channel count. A page passes the last article's id instead.
	 */
	private void getArticleList() {
		isLoadingMore = true;
		if (loadType == Constants.LOAD_TYPE_MORE) {
			// With 0 or 1 articles there is no page to follow, so the request is sent as a
			// refresh.
			if (dataList.size() <= 1) {
				// loadType is switched as well, so the callback replaces the list instead of
				// appending.
				loadType = Constants.LOAD_TYPE_REFRESH;
				try {
					APIClient.getArticleList(channelId, 0, loadType,
							channelType, getListCallback);
					APIClient.getChannelUpdate(channelId, channelType,
							getChannelInfoCallback);
				} catch (JSONException e) {
					// The request was not sent, so the flag and the spinner are cleared and a
					// later scroll or pull can try again.
					isLoadingMore = false;
					swipeRefreshLayout.setRefreshing(false);
					e.printStackTrace();
				}
			} else {
				// For example, with 20 articles this is dataList.get(19), whose id is sent as the
				// request's starting point.
				Article lastItem = dataList.get(dataList.size() - 1);
				// Shows the footer row before the request goes out; every outcome in
				// getListCallback removes it.
				mAdapter.showLoadMore();
				try {
					APIClient.getArticleList(channelId, lastItem.id, loadType,
							channelType, getListCallback);
				} catch (JSONException e) {
					isLoadingMore = false;
					swipeRefreshLayout.setRefreshing(false);
					e.printStackTrace();
				}
			}
		} else {
			try {
				APIClient.getArticleList(channelId, 0, loadType, channelType,
						getListCallback);
				APIClient.getChannelUpdate(channelId, channelType,
						getChannelInfoCallback);
			} catch (JSONException e) {
				isLoadingMore = false;
				swipeRefreshLayout.setRefreshing(false);
				e.printStackTrace();
			}
		}
	}

	/**
	 * These three methods switch between three states: the list shown, loading, and load failed.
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

	/**
	 * The adapter is set before loadLocalData runs, because loadLocalData calls
	 * mAdapter.notifyDataSetChanged.
	 */
	private void initView(View rootView) {
		Activity parentActivity = getActivity();
		swipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.style_color_primary,
				R.color.style_color_accent);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// a page is still loading: its reply must be read as a page
						if (isLoadingMore) {
							swipeRefreshLayout.setRefreshing(false);
							return;
						}
						loadType = Constants.LOAD_TYPE_REFRESH;
						swipeRefreshLayout.setRefreshing(true);

						getArticleList();
					}
				});
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recylerView);
		mLayoutManager = new LinearLayoutManager(parentActivity);
		mRecyclerView.setLayoutManager(mLayoutManager);

		loadingView = rootView.findViewById(R.id.view_status_loading);
		loadFailView = rootView.findViewById(R.id.view_status_loadfail);
		// The loading view stays up until getListCallback hides it or replaces it with the fail
		// view.
		showLoadingView();
		mLayoutManager = new LinearLayoutManager(parentActivity);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new ArticleListAdapter(getActivity(), dataList, channelInfo);
		mRecyclerView.setAdapter(mAdapter);

		// The first request of a new view is always a refresh.
		loadType = Constants.LOAD_TYPE_REFRESH;

		// Cached articles are drawn at once, and the network reply replaces them when it arrives.
		loadLocalData();
		getArticleList();

		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);

			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int lastVisibleItem = mLayoutManager
						.findLastVisibleItemPosition();
				int totalItem = mLayoutManager.getItemCount();

				// With 20 items this fires once the last visible position passes 18, only while
				// scrolling down and only when no refresh or page load is pending.
				if (lastVisibleItem > (totalItem - 2) && dy > 0
						&& isLoadingMore == false) {
					// Set before the request so that the next scroll events, which arrive before
					// the reply, do not start another page.
					isLoadingMore = true;
					loadType = Constants.LOAD_TYPE_MORE;
					getArticleList();
				}

			}
		});
	}

	/**
	 * Fills dataList from this channel's cached reply. An empty cache is skipped. The cache is
	 * used only if the first JSON value parses with returnCode 0 and non-null data. Any parse
	 * error is printed and the list is left untouched.
	 */
	private void loadLocalData() {
		String articleCache = DaqubaoApplication.getInstance()
				.getCachePreference().getArticleListCache(channelId);

		if (!articleCache.equals("")) {

			try {
				HttpResponseData.ArticleList localArticle = new ObjectMapper().readValues(
						new JsonFactory().createParser(articleCache),
						HttpResponseData.ArticleList.class).next();

				if (localArticle.returnCode == 0 && localArticle.data != null) {
					dataList.clear();
					for (HttpResponseData.ArticleItem item : localArticle.data) {
						dataList.add(new Article(item));
					}
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private class MsgReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// the neighbouring channels' lists are resumed too: only the shown one takes it
			if (intent.getAction().equals(Constants.ACTION_SCRLL_TO_TOP) && getUserVisibleHint()) {
				abortBroadcast();

				// Guards against a broadcast that arrives before initView has run.
				if (mRecyclerView != null) {
					mRecyclerView.scrollToPosition(0);
				}
			}

		}
	}
}
