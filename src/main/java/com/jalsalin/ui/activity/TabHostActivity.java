/*
 * Main screen with four tabs in a ViewPager whose tab bar is built by hand from HostPagerAdapter's
 * titles and icons. Page changes and tab taps keep the highlighted tab in step. A channelId in the
 * launch intent, a new intent or a PUSH_OPEN_MODULE_ACTION broadcast switches to the article tab
 * and rebroadcasts the id so that page can open the channel. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.jalsalin.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.ui.adapter.HostPagerAdapter;

/**
 * 主界面：首页、文章、业绩、我的 四个标签页
 */
public class TabHostActivity extends FragmentActivity {

	/**
	 * Position of the article tab, matching the second entry of the icon array.
	 */
	private static final int TAB_ARTICLE = 1;

	private ViewPager mViewPager;
	private LinearLayout llTabs;
	private OpenModuleReceiver openModuleReceiver = new OpenModuleReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_host);

		String[] titles = getResources().getStringArray(R.array.array_tab_title);
		int[] icons = { R.drawable.ic_tab_home, R.drawable.ic_tab_article, R.drawable.ic_tab_record, R.drawable.ic_tab_mine };
		final HostPagerAdapter adapter = new HostPagerAdapter(getSupportFragmentManager(), titles, icons);
		mViewPager = (ViewPager) findViewById(R.id.vp_host);
		// Keeps every page created: with four pages the limit is 3, so switching tabs never
		// destroys a page's fragment.
		mViewPager.setOffscreenPageLimit(adapter.getCount() - 1);
		mViewPager.setAdapter(adapter);

		llTabs = (LinearLayout) findViewById(R.id.ll_tabs);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(this);
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setCompoundDrawablesWithIntrinsicBounds(0, adapter.getIcons(i), 0, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a tap on the article tab while it is already selected sends the
					// broadcast; an ordered broadcast reaches receivers one at a time in priority
					// order.
					if (position == TAB_ARTICLE && mViewPager.getCurrentItem() == TAB_ARTICLE) {
						// 再次点击文章标签：当前列表回到顶部
						sendOrderedBroadcast(new Intent(Constants.ACTION_SCRLL_TO_TOP), null);
					}
					// false switches pages without the scroll animation.
					mViewPager.setCurrentItem(position, false);
				}
			});
			// Zero width with weight 1 splits the bar equally among the tabs.
			llTabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// The first highlight is set by hand because the pager starts on page 0 without a
		// selection callback.
		selectTab(0);

		registerReceiver(openModuleReceiver, new IntentFilter("PUSH_OPEN_MODULE_ACTION"));
		openChannel(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openChannel(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(openModuleReceiver);
		super.onDestroy();
	}

	private void selectTab(int position) {
		for (int i = 0; i < llTabs.getChildCount(); i++) {
			llTabs.getChildAt(i).setSelected(i == position);
		}
	}

	/**
	 * 推送打开某个频道：切换到文章标签并通知其翻到该频道
	 */
	private void openChannel(Intent intent) {
		final String channelId = intent.getStringExtra("channelId");
		// Intents without a channelId, such as a plain launch, leave the current tab as it is.
		if (channelId == null || channelId.equals("")) {
			return;
		}
		mViewPager.setCurrentItem(TAB_ARTICLE, false);
		// Posted to the pager's message queue so the broadcast goes out after the tab switch has
		// been handled.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				Intent inPage = new Intent("PUSH_OPEN_MODULE_ACTION_IN_PAGE");
				inPage.putExtra("channelId", channelId);
				sendBroadcast(inPage);
			}
		});
	}

	private class OpenModuleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast intent itself must carry the channelId extra; without one, openChannel
			// returns at once.
			openChannel(intent);
		}
	}
}
