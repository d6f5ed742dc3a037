/*
 * Serves getHelpCount help pages followed by one blank page; getItem returns a help page for
 * positions below the count and the blank page at the end. CirclePageIndicator treats selecting
 * that blank page as the end of the help.
 */
package com.jalsalin.ui.views.pagerindicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 引导页适配器：前 getHelpCount() 页为引导页，最后追加一页空白页。
 * 翻到空白页即表示看完了引导（见 CirclePageIndicator）。
 */
public abstract class HelpFragmentPagerAdapter extends FragmentPagerAdapter implements EventOnLastPage {

    public HelpFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getBlankPage() {
        return new Fragment();
    }

    @Override
    public Fragment getItem(int position) {
        // Position equal to getHelpCount, the last one, gets the blank page.
        return position < getHelpCount() ? getHelpItem(position) : getBlankPage();
    }

    @Override
    public int getCount() {
        // One extra page for the trailing blank page.
        return getHelpCount() + 1;
    }
}
