/*
 * Adds a second highlight source: the section at the top of the bound list, which the list reports
 * through setCurrentSection. The finger's slot still wins while the bar is pressed.
 */
package com.jalsalin.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 与 PinnedHeaderListView 联动的索引条：除按住时的索引外，还高亮列表顶部当前所在的分组。
 * 分组序号与 setIndexList 的索引序号一一对应。
 */
public class SideBarEmbassy extends SideBar {

    private int mCurrentSection = -1;

    public SideBarEmbassy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 由 PinnedHeaderListView 在顶部分组变化时调用。
     */
    void setCurrentSection(int section) {
        // Redraws only when the section really changes, because the caller may report the same
        // section many times while scrolling.
        if (section != mCurrentSection) {
            mCurrentSection = section;
            invalidate();
        }
    }

    @Override
    protected int getHighlightIndex() {
        int touched = super.getHighlightIndex();
        // A touched slot takes priority; when neither is set, -1 means no highlight.
        return touched >= 0 ? touched : mCurrentSection;
    }
}
