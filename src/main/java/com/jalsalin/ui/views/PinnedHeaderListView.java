/*
 * Draws the current section's header over the top of the list after the rows are drawn.
 * dispatchDraw finds the first visible row's section through the SectionedBaseAdapter, fetches and
 * measures a header view only when that section changes, and shifts it up when the next header row
 * reaches it. mHeaderSection caches which section is shown; the data observer, setAdapter and
 * setSideBarEmbassy reset it to force a refetch. The nested click listener turns raw positions
 * into section coordinates.
 */
package com.jalsalin.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalsalin.ui.adapter.SectionedBaseAdapter;

/**
 * 分组列表：当前分组的组头固定在顶部，下一组组头到达时把它推上去；
 * 点击换算成（组，组内序号），并让 SideBarEmbassy 高亮当前分组。
 */
public class PinnedHeaderListView extends ListView {

    private SectionedBaseAdapter mAdapter;
    private SideBarEmbassy mSideBar;
    /**
     * Header view drawn by hand and never added as a child of the list.
     */
    private View mHeader;
    /**
     * -1 means no header has been fetched for the current data, so the next draw fetches one.
     */
    private int mHeaderSection = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // 数据变了，组头需要重新取
            mHeaderSection = -1;
        }

        @Override
        public void onInvalidated() {
            mHeaderSection = -1;
        }
    };

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // Detaches from the old adapter so its later data changes no longer reset this list's
            // header.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        // With any other adapter, pinning and section clicks are off and the list draws normally.
        mAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mHeader = null;
        mHeaderSection = -1;
        super.setAdapter(adapter);
    }

    /**
     * 滚动时同步高亮的索引条。
     */
    public void setSideBarEmbassy(SideBarEmbassy sideBar) {
        mSideBar = sideBar;
        // 下次绘制时重新取组头，顺带把当前分组告诉索引条
        mHeaderSection = -1;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Adapter positions exclude list header views, so they are subtracted; while a list header
        // view is at the top, first is negative and nothing is pinned.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (mAdapter == null || getChildCount() == 0 || first < 0 || first >= mAdapter.getCount()) {
            return;
        }
        int section = mAdapter.getSectionForPosition(first);
        if (section != mHeaderSection) {
            // mHeader is handed back as convertView so the adapter can reuse the same view.
            mHeader = mAdapter.getSectionHeaderView(section, mHeader, this);
            if (mHeader.getLayoutParams() == null) {
                // 组头不在列表里，没有布局参数；复用时 TextView.setText 会用到它
                mHeader.setLayoutParams(generateDefaultLayoutParams());
            }
            int height = mHeader.getLayoutParams().height;
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(),
                    MeasureSpec.EXACTLY);
            // Width is the list's inner width exactly; a fixed layout height is used exactly,
            // while match or wrap heights, which are negative, are measured unconstrained.
            mHeader.measure(widthSpec, height >= 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
            mHeaderSection = section;
            if (mSideBar != null) {
                // The side bar hears about a section only when the pinned header changes, not on
                // every draw.
                mSideBar.setCurrentSection(section);
            }
        }
        // 下一组组头进入顶部组头的范围时，把顶部组头往上推
        int headerHeight = mHeader.getMeasuredHeight();
        int offset = 0;
        // Trace: a 40px header with row i's top at 25 and that row a header gives offset -15, so
        // the pinned header is drawn 15px higher. A row at or below 40px ends the search with
        // offset 0.
        for (int i = 1; i < getChildCount() && first + i < mAdapter.getCount(); i++) {
            int top = getChildAt(i).getTop();
            if (top >= headerHeight) {
                break;
            }
            if (mAdapter.isSectionHeader(first + i)) {
                offset = top - headerHeight;
                break;
            }
        }
        int save = canvas.save();
        // Padding moves the header into the content area, and the clip limits drawing to its
        // measured size.
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        canvas.clipRect(0, 0, mHeader.getMeasuredWidth(), headerHeight);
        mHeader.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * 点击回调：条目给出组号和组内序号（从 0 起），组头只给组号。
     */
    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

        public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
            // Meant only for a PinnedHeaderListView, since the parent is cast to one to read its
            // sectioned adapter.
            SectionedBaseAdapter adapter = ((PinnedHeaderListView) parent).mAdapter;
            int position = rawPosition - ((ListView) parent).getHeaderViewsCount();
            // Taps on list header or footer views, or on a list without a sectioned adapter, are
            // ignored.
            if (adapter == null || position < 0 || position >= adapter.getCount()) {
                return;
            }
            int section = adapter.getSectionForPosition(position);
            if (adapter.isSectionHeader(position)) {
                onSectionClick(parent, view, section, id);
            } else {
                // E.g. with sections of 3 and 2, adapter position 6 reports section 1, position 1.
                onItemClick(parent, view, section, adapter.getPositionInSectionForPosition(position), id);
            }
        }
    }
}
