/*
 * Supplies the four fixed tabs of a host ViewPager, creating a new fragment for each position
 * asked for: 0 home, 1 article pager, 2 record and 3 mine, with any other position falling back to
 * home. Titles and icon ids come from caller arrays indexed by the same position, so each must
 * hold at least four entries.
 */
package com.jalsalin.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalsalin.ui.fragment.ArticlePagerFragment;
import com.jalsalin.ui.fragment.HomepageFragment;
import com.jalsalin.ui.fragment.MineFragment;
import com.jalsalin.ui.fragment.RecordFragment;

public class HostPagerAdapter extends FragmentPagerAdapter {
    private final String[] titles;
    private final int[] iconIds;
    public HostPagerAdapter(FragmentManager fm, String[] titles, int[] iconIds) {
        super(fm);
        this.titles = titles;
        this.iconIds = iconIds;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new HomepageFragment();
                break;
            case 1:
                fragment = new ArticlePagerFragment();
                break;
            case 2:
                fragment = new RecordFragment();
                break;
            case 3:
                fragment = new MineFragment();
                break;
            default:
                fragment = new HomepageFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Not part of FragmentPagerAdapter; returns the icon id for a tab position from the caller's
     * array.
     */
    public int getIcons(int position){
        return iconIds[position];
    }
}
