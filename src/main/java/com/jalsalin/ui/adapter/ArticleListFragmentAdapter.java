/*
 * Gives a view pager one ArticleListFragment page per channel, titled with the channel name.
 */
package com.jalsalin.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalsalin.module.Channel;
import com.jalsalin.ui.fragment.ArticleListFragment;

import java.util.ArrayList;

public class ArticleListFragmentAdapter extends FragmentPagerAdapter {

	private ArrayList<Channel> channelList = new ArrayList<Channel>();
	
	public ArticleListFragmentAdapter(FragmentManager fm, ArrayList<Channel> channelList) {
		super(fm);
		this.channelList = channelList;
	}

	@Override
	public Fragment getItem(int position) {
		// Builds a fresh fragment from the channel's id, type and name; FragmentPagerAdapter calls
		// this only when its FragmentManager holds no fragment for that position yet.
		Channel item = channelList.get(position);
		return ArticleListFragment.newInstance(item.id, item.type, item.name);
	}

	@Override
	public int getCount() {
		return channelList.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		Channel item = channelList.get(position);
		return item.name;
	}
	
	
}
