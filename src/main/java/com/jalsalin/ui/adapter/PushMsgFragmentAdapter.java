/*
 * Pager adapter for the message center's two pages: the page count and titles come from TITLES,
 * and each page is a PushMsgCenterFragment created with its position.
 */
package com.jalsalin.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalsalin.ui.fragment.PushMsgCenterFragment;

/**
 * 消息中心的两页：第 0 页为咨询消息，第 1 页为系统通知。
 */
public class PushMsgFragmentAdapter extends FragmentPagerAdapter {

	private static final String[] TITLES = {"咨询", "通知"};

	public PushMsgFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when no fragment exists yet for the position, so a
		// new instance is not made on every swipe.
		return PushMsgCenterFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position];
	}
}
