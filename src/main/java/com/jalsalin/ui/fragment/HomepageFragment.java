/*
 * Shows a home list made of a daily question and hot articles in a RecyclerView. The list is
 * filled first from cached JSON and then from the server. onResume draws the cached responses
 * through loadLocalData, then requests the first article page and the daily question. The adapter
 * holds the same questionInfo object and articleList as the fragment, so the handlers change them
 * in place and then notify the adapter. Scrolling near the end switches loadType to LOAD_TYPE_MORE
 * and pages on from the last article's id, guarded by isLoadingMore. An activity check started in
 * onCreate can set a session flag; while it is set, a logged-out user is shown a dialog.
 */
package com.jalsalin.ui.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Article;
import com.jalsalin.module.Constants;
import com.jalsalin.module.Question;
import com.jalsalin.module.User;
import com.jalsalin.ui.activity.LoginActivity;
import com.jalsalin.ui.adapter.HomepageListAdapter;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.ArticleListHandler;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.QuestionHandler;

import java.util.ArrayList;

import org.json.JSONException;

public class HomepageFragment extends Fragment implements View.OnClickListener {

	private HomepageListAdapter mAdapter;
	/**
	 * Created once and handed to the adapter in initView. Later loads fill it through
	 * parseHttpInfo instead of replacing it, so the adapter keeps drawing the same object.
	 */
	private Question questionInfo = new Question();
	/**
	 * The same list instance the adapter draws. The code clears it and appends to it but never
	 * reassigns it, so the adapter's reference stays valid.
	 */
	private ArrayList<Article> articleList = new ArrayList<Article>();
	private LinearLayoutManager mLayoutManager;
	/**
	 * Tells getArticleList and getListCallback whether a reply is a first page, which replaces the
	 * list and is cached, or a further page, which is appended. The scroll listener sets it to
	 * LOAD_TYPE_MORE, and getArticleList sets it back when there is nothing to page from.
	 */
	private int loadType = Constants.LOAD_TYPE_REFRESH;	//0:首次加载 1：加载跟多

	public static HomepageFragment newInstance(String param1, String param2) {
		return new HomepageFragment();
	}

	public HomepageFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// The check starts before the view exists, so checkCallback may run while mAdapter is
			// still null. Its try around notifyDataSetChanged catches that case.
			APIClient.activityCheck(checkCallback);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_homepage, container, false);
		initView(view);
		return view;
	}

	private void initView(View view){
		RecyclerView mRecyclerView = (RecyclerView)view.findViewById(R.id.recylerView);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// The adapter gets references to questionInfo and articleList, so filling those fields and
		// notifying the adapter is all a load needs.
		mAdapter = new HomepageListAdapter(getActivity(), questionInfo, articleList);
		mRecyclerView.setAdapter(mAdapter);

		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
				int totalItem = mLayoutManager.getItemCount();
				// Fires only while scrolling down and only when the last visible position is the
				// final item. With 12 items, position 11 passes (11 > 10) and position 10 does
				// not. isLoadingMore holds back further scroll events until the request is
				// answered, so requests do not overlap.
				if ( lastVisibleItem > (totalItem - 2) && dy >0 && !isLoadingMore) {
					isLoadingMore = true;
					loadType = Constants.LOAD_TYPE_MORE;
					getArticleList();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){

		}
	}

	/**
	 * Set by the scroll listener before a load-more request. Cleared by getListCallback on success
	 * or failure, and by getArticleList when building the request throws.
	 */
	private boolean isLoadingMore = false;
	@Override
	public void onResume() {
		super.onResume();
		// Cached data is drawn first, so the list has content while the requests started below are
		// pending.
		loadLocalData();
		getArticleList();
		try {
			APIClient.getDailyQuestionInfo(Constants.LOAD_TYPE_REFRESH, 0, getQuestionHandler);
		}catch (JSONException e){
			e.printStackTrace();
		}

		User user = DaqubaoApplication.getInstance().getUserObject();
		// checkCallback puts this key when the server reports an activity. Only a logged-out user
		// gets the dialog.
		if(Session.getSession().hasKey("isNewestActivityValiable") && !user.isLogined()){
			showNewestActivity();
		}

		try{
			mAdapter.notifyDataSetChanged();
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	private void loadLocalData(){
		String questionCache = DaqubaoApplication.getInstance().getCachePreference().getDailyQuestionCache();
		// -1 is the same key argument getListCallback passes to setArticleListCache when it saves
		// a first page, so this reads that page back.
		String articleCache = DaqubaoApplication.getInstance().getCachePreference().getArticleListCache(-1);

		// An empty string means nothing was cached. Parse errors are only printed, and the network
		// replies fill the list later.
		if(!questionCache.equals("")){
			try {
				ObjectMapper mapper = new ObjectMapper();
				// The cache holds the raw response body saved by getQuestionHandler. Only the
				// first JSON value in it is read.
				MappingIterator<HttpResponseData.QuestionRes> it = mapper.readValues(new JsonFactory().createParser(questionCache), HttpResponseData.QuestionRes.class);
				HttpResponseData.QuestionRes localQuestion = it.next();
				if(localQuestion.returnCode == 0 && localQuestion.data != null ){
					questionInfo.parseHttpInfo(localQuestion.data);
					mAdapter.setLoadQuestionSuccess();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		if(!articleCache.equals("")){
			try {
				ObjectMapper mapper = new ObjectMapper();
				MappingIterator<HttpResponseData.ArticleList> it = mapper.readValues(new JsonFactory().createParser(articleCache), HttpResponseData.ArticleList.class);
				HttpResponseData.ArticleList localArticle = it.next();
				// The list is replaced only by a cached reply that has returnCode 0 and a data
				// array.
				if(localArticle.returnCode == 0 && localArticle.data != null ){
					articleList.clear();
					for (HttpResponseData.ArticleItem item : localArticle.data) {
						articleList.add(new Article(item));
					}
					mAdapter.notifyDataSetChanged();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private void getArticleList(){
		if (loadType == Constants.LOAD_TYPE_MORE) {//如果是加载跟多
			// With one article or none there is no useful last id to page from. A first-page
			// request with cursor 0 is sent instead, and loadType is switched back so the reply
			// replaces the list.
			if(articleList.size() <= 1){        //如果没有listContent的数据，改为首次加载
				loadType = Constants.LOAD_TYPE_REFRESH;
				try{
					APIClient.getArticleList(1, 0, loadType,Constants.ARTICLE_LIST_TYPE_HOT, getListCallback);
				}catch (JSONException e){
					isLoadingMore = false;
					e.printStackTrace();
				}
			}else{
				// Paging is capped at 50 articles. With 50 or more loaded, no request is sent and
				// the adapter is marked finished.
				if(articleList.size() >= 50){//如果加载超过50条，就停止
					mAdapter.setLoadArticleFinished();
				}else{
					// The id of the last loaded article is the cursor for the next page. The
					// loading row is shown before the request goes out.
					Article lastItem = articleList.get(articleList.size() - 1);
					mAdapter.showLoadMore();
					try{
						APIClient.getArticleList(1, lastItem.id, loadType,Constants.ARTICLE_LIST_TYPE_HOT, getListCallback);
					}catch (JSONException e){
						isLoadingMore = false;
						e.printStackTrace();
					}
				}
			}
		} else {
			try{
				// First page with cursor 0. getListCallback replaces the list with the reply and
				// caches it.
				APIClient.getArticleList(1, 0, loadType, Constants.ARTICLE_LIST_TYPE_HOT,getListCallback);
			}catch (JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Answers the activity check from onCreate. When data.isValiable is 1, it records the session
	 * flag that onResume tests, redraws the list and shows the dialog at once.
	 */
	private BaseHttpResponseHandler checkCallback = new BaseHttpResponseHandler(){
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			String res = responseInfo.result;
			try{
				ObjectMapper mapper = new ObjectMapper();
				HttpResponseData.ActivityCheckerRes resObj = mapper.readValue(res, HttpResponseData.ActivityCheckerRes.class);
				if(resObj != null && resObj.data != null && resObj.data.isValiable == 1){
					Session.getSession().put("isNewestActivityValiable", true);
					try{
						mAdapter.notifyDataSetChanged();
					}catch (Exception e){
						e.printStackTrace();
					}
					showNewestActivity();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	private QuestionHandler getQuestionHandler = new QuestionHandler(){
		public void onStart() {
		}

		public void onLoading(long count, long current,boolean isUploading) {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			// Code 0 with a parsed body fills questionInfo, saves the raw reply for the next
			// loadLocalData and tells the adapter. Any other code is shown as code and message.
			if( getErrorCode() == 0){
				if (resObject != null) {
					questionInfo.parseHttpInfo(resObject.data);
					DaqubaoApplication.getInstance().getCachePreference().setDailyQuestionCache(responseInfo.result);
					mAdapter.setLoadQuestionSuccess();
				}
			}else{
				ToastUtils.showToast(getErrorCode() + ": " + getMessage());
			}
		}

		public void onFailure(HttpException error, String msg) {
		}
	};


	private ArticleListHandler getListCallback = new ArticleListHandler(){
		public void onStart() {
		}
		public void onLoading(long count, long current,boolean isUploading) {
		}
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			// The loading indicator and isLoadingMore are cleared before any branch, whatever the
			// outcome, so a first-page reply or an error lets the next load-more start.
			mAdapter.setloadingArticle(false);
			isLoadingMore = false;
			if( getErrorCode() == 0){
				if (resObject != null && resObject.data != null) {
					if( loadType == Constants.LOAD_TYPE_MORE){
						// A further page that is empty, or has fewer than 10 items, ends paging
						// and returns before the notifyDataSetChanged below. For example, 7 new
						// items are appended and the adapter is marked finished.
						if( resObject.data.size() == 0 ){
							mAdapter.setLoadArticleFinished();
							return;
						}else{
							for (HttpResponseData.ArticleItem item : resObject.data){
								articleList.add(new Article(item));
							}
							if( resObject.data.size() < 10 ){//如果小于10条不再继续
								mAdapter.setLoadArticleFinished();
								return;
							}
						}

					}else{
						// A first page replaces the whole list, and its raw body becomes the cache
						// that loadLocalData reads with key -1.
						articleList.clear();
						for (HttpResponseData.ArticleItem item : resObject.data){
							articleList.add(new Article(item));
						}
						DaqubaoApplication.getInstance().getCachePreference().setArticleListCache(responseInfo.result, - 1);
					}
					mAdapter.notifyDataSetChanged();
				}else{
					ToastUtils.showToast("加载文章失败，请重试");
				}
			}else{
				ToastUtils.showToast(getErrorCode() + ": " + getMessage());
			}
		}

		public void onFailure(HttpException error, String msg) {
			mAdapter.setloadingArticle(false);
			mAdapter.removeLoadMore();
			// allow another load-more attempt after a failure, also of a first page that a
			// load-more asked for
			isLoadingMore = false;
			// A failed first-page load gives no toast.
			if (loadType == Constants.LOAD_TYPE_MORE) {
				ToastUtils.showToast("加载失败，请重试");
			}
		}
	};

	/**
	 * One dialog is reused across calls. The isShowing check keeps a second show from happening
	 * when both onResume and checkCallback ask for it.
	 */
	private android.app.AlertDialog ad = null;
	private void showNewestActivity(){
		User user = DaqubaoApplication.getInstance().getUserObject();
		if(!user.isLogined()){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());      //dibuat builder
			if(ad == null)
				ad = builder.create();
			ad.setCanceledOnTouchOutside(true);
			ad.setCancelable(true);
			if(!ad.isShowing()){
				ad.show();
				// The custom layout is set on the dialog window, and the cover image is looked up
				// in that layout.
				ad.getWindow().setContentView(R.layout.dialog_adsense_newest);
				ImageView cover = (ImageView)ad.getWindow().findViewById(R.id.iv_dialog_cover);
				cover.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the cover opens LoginActivity with fromSpecialEntrance set to
						// true and closes the dialog if it is still up.
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.putExtra("fromSpecialEntrance", true);
						startActivity(intent);
						if( ad.isShowing() )
							ad.cancel();
					}
				});
			}
		}
	}
}
