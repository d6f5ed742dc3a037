/*
 * Lays out tag TextViews left to right and wraps them onto new rows, leaving an 8dp gap between
 * tags and between rows. setTags rebuilds the children, each with a rounded border. onMeasure runs
 * the flow to find the widest row and the total height. onLayout repeats the same wrap rule to
 * place each child. The two passes must keep the same gap and wrap test, or the measured size will
 * not match the placed rows.
 */
package com.jalsalin.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * 标签组：每个字符串一个带边框的标签，从左到右排列，放不下时换行。
 */
public class TagGroup extends ViewGroup {

    private static final int TAG_COLOR = 0xFF888888;

    /**
     * Screen density is read once and used by dp for all padding, radius and gap sizes.
     */
    private final float mDensity;

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * 用给定的字符串替换全部标签。
     */
    public void setTags(List<String> tags) {
        // Drops all existing tags first, so each call fully replaces the set.
        removeAllViews();
        for (String tag : tags) {
            TextView tv = new TextView(getContext());
            tv.setText(tag);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(TAG_COLOR);
            tv.setSingleLine(true);
            tv.setPadding(dp(8), dp(2), dp(8), dp(2));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10));
            // Math.max keeps the border at least one pixel wide even where dp(1) rounds to 0,
            // which happens at densities below 0.5.
            bg.setStroke(Math.max(1, dp(1)), TAG_COLOR);
            tv.setBackgroundDrawable(bg);
            addView(tv);
        }
    }

    private int dp(float v) {
        // Rounds to the nearest pixel; e.g. 10dp at density 1.5 is 15 + 0.5 = 15.5, truncated to
        // 15.
        return (int) (v * mDensity + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        // With an UNSPECIFIED width there is no row limit, so every tag fits on a single row.
        int maxLine = unbounded ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();
        int gap = dp(8);
        int x = 0, lineHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each tag is limited to the row width (AT_MOST), so a long tag cannot be measured
            // wider than the row; its height is left free.
            child.measure(MeasureSpec.makeMeasureSpec(maxLine, unbounded ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // The x > 0 test always places the first tag on a row even if it alone is too wide, so
            // no empty row is created. Example: row 100, gap 8, tags 40 wide: after two tags x =
            // 96, and 96 + 40 > 100 starts a new row.
            if (x > 0 && x + w > maxLine) {
                // 换行
                height += lineHeight + gap;
                x = 0;
                lineHeight = 0;
            }
            x += w + gap;
            // x includes a trailing gap after each tag, so the gap is subtracted to get the row's
            // real width (88 in the example above).
            widest = Math.max(widest, x - gap);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The last row is added here without a trailing gap, plus vertical padding.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this view's own coordinates, so the right limit is the width
        // minus right padding.
        int maxRight = r - l - getPaddingRight();
        int gap = dp(8);
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Same wrap rule as onMeasure, shifted by the left padding, so rows break at the same
            // tags that were measured.
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += lineHeight + gap;
                x = getPaddingLeft();
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
