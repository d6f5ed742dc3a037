/*
 * Draws a vertical strip of index labels, giving each label an equal-height slot between the top
 * and bottom padding. Touch handling maps the finger's Y to a slot with the same arithmetic, so
 * what is drawn and what is hit stay aligned. On down or move, the slot under the finger becomes
 * mTouchIndex and onIndexTouched shows its label in the hint TextView. If a list is bound and its
 * adapter is a SectionIndexer, the list also jumps to that section. On up or cancel the touch
 * highlight is cleared and the hint is hidden. onDraw asks getHighlightIndex on every frame, so
 * subclasses can choose which slot is highlighted.
 */
package com.jalsalin.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直索引条：从上到下画出索引（如 "#"、A–Z），按住时在提示文本中显示当前索引，
 * 并把列表滚到该索引的分组（适配器的 getPositionForSection 以索引首字符的字符码查找）。
 */
public class SideBar extends View {

    private static final int TEXT_COLOR = 0xFF666666;
    private static final int HIGHLIGHT_COLOR = 0xFF3F9FE0;

    /**
     * Holds its own copy of the labels: setIndexList clears it and adds the caller's items, so
     * later changes to the caller's list do not show here.
     */
    private final List<String> mIndexList = new ArrayList<String>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PinnedHeaderListView mListView;
    private TextView mTextView;
    /**
     * Slot under the finger, or -1 when nothing is pressed; only onTouchEvent changes it, which
     * lets onIndexTouched run once per slot change.
     */
    private int mTouchIndex = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListView(PinnedHeaderListView listView) {
        mListView = listView;
    }

    public void setIndexList(ArrayList<String> indexList) {
        mIndexList.clear();
        mIndexList.addAll(indexList);
        invalidate();
    }

    /**
     * 按住索引条时显示当前索引的提示文本。
     */
    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    /**
     * 要高亮的索引序号，-1 表示不高亮。
     */
    protected int getHighlightIndex() {
        // The base class highlights only the touched slot; SideBarEmbassy overrides this to fall
        // back to the list's current section.
        return mTouchIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mIndexList.size();
        // With no labels nothing is drawn, which also avoids dividing by a zero count below.
        if (count == 0) {
            return;
        }
        // Example: height 520, padding 10 top and 10 bottom, 25 labels gives 500 / 25 = 20 px per
        // slot.
        float slot = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / count;
        // Text takes 80% of a slot but never more than 12sp; with a 20 px slot and scaledDensity 2
        // this is min(16, 24) = 16 px.
        mPaint.setTextSize(Math.min(slot * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
        // Horizontal centre of the content area, matching the CENTER text alignment set in the
        // constructor.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        int highlight = getHighlightIndex();
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == highlight ? HIGHLIGHT_COLOR : TEXT_COLOR);
            mPaint.setFakeBoldText(i == highlight);
            // 文字在所在格子里竖直居中
            float baseline = getPaddingTop() + slot * i + slot / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(mIndexList.get(i), x, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = mIndexList.size();
        if (count == 0) {
            // Returning false with no labels lets the touch pass on to other views.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float slot = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / count;
                // Same slot size as onDraw; e.g. slot 20, paddingTop 10, y = 75 gives (75 - 10) /
                // 20 = 3.
                int index = (int) ((event.getY() - getPaddingTop()) / slot);
                // Dragging above or below the strip gives a negative index or one past the end, so
                // it is clamped to the first or last label.
                index = Math.max(0, Math.min(count - 1, index));
                // Acts only when the slot changes, so the list is not scrolled again on every move
                // event inside the same slot.
                if (index != mTouchIndex) {
                    mTouchIndex = index;
                    onIndexTouched(mIndexList.get(index));
                    invalidate();
                }
                // Consuming DOWN makes the later MOVE and UP events of the gesture arrive here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // -1 removes the touch highlight.
                mTouchIndex = -1;
                if (mTextView != null) {
                    mTextView.setVisibility(View.GONE);
                }
                invalidate();
                return true;
            default:
                // Other actions are consumed without any change.
                return true;
        }
    }

    private void onIndexTouched(String entry) {
        if (mTextView != null) {
            mTextView.setText(entry);
            mTextView.setVisibility(View.VISIBLE);
        }
        // An empty label has no first character to look up, so only the hint is updated.
        if (mListView == null || entry.length() == 0) {
            return;
        }
        ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof SectionIndexer) {
            int position = ((SectionIndexer) adapter).getPositionForSection(entry.toUpperCase().charAt(0));
            // A negative position means the adapter has no matching section, and the list stays
            // where it is.
            if (position >= 0) {
                // Adapter positions do not count list header views, so the header count is added
                // to get the list row.
                mListView.setSelection(position + mListView.getHeaderViewsCount());
            }
        }
    }
}
