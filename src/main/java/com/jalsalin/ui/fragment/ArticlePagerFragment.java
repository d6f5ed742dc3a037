/*
 * Hosts the article channels as pages of a ViewPager with a tab strip above them. The channel list
 * is fixed in onCreate: it is taken from the JSON stored in DataPreference, or from resource
 * arrays when nothing usable is stored, and is then handed to ArticleListFragmentAdapter. onResume
 * fetches a fresh channel list at most once a day, but only saves it, so a new list takes effect
 * the next time this fragment is created. A receiver registered from onCreate until onDestroy
 * switches the page when a push asks for a channel.
 */
package com.jalsalin.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.R;
import com.jalsalin.module.Channel;
import com.jalsalin.ui.adapter.ArticleListFragmentAdapter;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.ChannelListHandler;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class ArticlePagerFragment extends Fragment implements View.OnClickListener {
	private ArticleListFragmentAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	private DataPreference sp;

	int PRESS_TOP_STEP = 1000;
	long lastPressTopTime;

	private OpenModuleReceiver myReciver;

	private ArrayList<Channel> channelList = new ArrayList<Channel>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		filter.addAction("PUSH_OPEN_MODULE_ACTION_IN_PAGE");
		myReciver = new OpenModuleReceiver();
		// Registered in onCreate rather than onResume, so page switches still arrive while the
		// fragment is paused.
		getActivity().registerReceiver(myReciver, filter);
		lastPressTopTime = 0;
		sp = new DataPreference(getActivity());
		// The stored list is tried first; the defaults are used only when it yields no channels.
		parseChannelListInfo();
		if (channelList.size() == 0) {
			setDefaultChannel();
		}

		mSectionsPagerAdapter = new ArticleListFragmentAdapter(getActivity()
				.getSupportFragmentManager(), channelList);
	}

	@Override
	public void onDestroy() {
		try {
			getActivity().unregisterReceiver(myReciver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Builds channels from three parallel resource arrays read at the same index, so entry 0 is
	 * Channel(types[0], ids[0], names[0]). The names array sets the count, and the id and type
	 * arrays must be at least as long.
	 */
	private void setDefaultChannel() {
		channelList.clear();
		String[] channelNames = getResources().getStringArray(
				R.array.array_article_channelname);
		int[] channelIds = getResources().getIntArray(
				R.array.array_article_channelid);
		int[] channelTypes = getResources().getIntArray(
				R.array.array_article_channeltype);

		for (int i = 0; i < channelNames.length; i++) {
			Channel channelItem = new Channel(channelTypes[i], channelIds[i],
					channelNames[i]);
			channelList.add(channelItem);
		}
	}

	/**
	 * A null or empty stored string is skipped. A parse failure leaves resObject null, so the
	 * current channelList is left as it was.
	 */
	private void parseChannelListInfo() {
		String res = sp.getChannelList();
		if (res != null && !res.equals("")) {
			HttpResponseData.ChannelList resObject = null;
			try {
				resObject = new ObjectMapper().readValues(
						new JsonFactory().createParser(res), HttpResponseData.ChannelList.class)
						.next();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resObject != null && resObject.data != null) {
				channelList.clear();
				for (HttpResponseData.ChannelItem item : resObject.data) {
					Channel channelItem = new Channel(item.type,
							item.channelId, item.channelName);
					channelList.add(channelItem);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main, container, false);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view
				.findViewById(R.id.materialTabHost);
		// The tab strip is bound after the adapter is set, because it reads its tabs from the
		// pager's adapter.
		tabs.setViewPager(mViewPager);

		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

	}

	private class OpenModuleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String channelId = intent.getStringExtra("channelId");
			if (channelId != null && !channelId.equals("") && mViewPager != null) {
				// The extra is used as a 1-based page number: "3" selects page index 2. Any app can
				// send this action, so an extra that is no number is ignored.
				try {
					mViewPager.setCurrentItem(Integer.parseInt(channelId) - 1);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stores the raw reply only when the code is 0 and data is present. The in-memory channelList
	 * and the pager are not changed, so the new list is read by parseChannelListInfo on the next
	 * onCreate.
	 */
	private ChannelListHandler getChannelInfoCallback = new ChannelListHandler() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			if (getErrorCode() == 0) {
				if (resObject != null && resObject.data != null) {
					sp.saveChannelList(responseInfo.result);
				}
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

	@Override
	public void onResume() {
		super.onResume();

		long now = Calendar.getInstance().getTimeInMillis();
		long lastUpdate = sp.getLastUpdateChannelTime();

		// refresh the channel list at most once a day
		if (lastUpdate == 0 || now - lastUpdate > 24 * 3600 * 1000) {
			// The time is saved before the request, so a request that fails or throws also waits a
			// full day before it is retried; 24 * 3600 * 1000 is 86,400,000 ms.
			sp.saveLastUpdateChannelTime(now);
			try {
				APIClient.getChannelList(getChannelInfoCallback);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
