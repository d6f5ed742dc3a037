/*
 * Draws one dot per page and fills the dot of the current page. setViewPager registers the
 * indicator as the pager's page change listener, and page events update mCurrentPage before being
 * forwarded to the optional mListener. getDotCount decides how many dots onMeasure and onDraw use.
 * For an EventOnLastPage adapter, pages from getHelpCount onward get no dot and trigger the last
 * page callback when selected. setCurrentItem requires a pager to be bound first.
 */
package com.jalsalin.ui.views.pagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆点页码指示器：每页一个圆点，当前页实心高亮。
 * 适配器实现 EventOnLastPage 时只为引导页画点，翻到其后的空白页时回调 OnLastPageListener。
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius is 4dp; the gap of 8dp is measured between the edges of neighbouring dots.
     */
    private final float mRadius;
    private final float mGap;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnLastPageListener mOnLastPageListener;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mGap = 8 * density;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing, which avoids registering this listener twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Stops listening to the previously bound pager.
            mViewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        // Starts from the pager's current page; the dot count may differ, so a new layout is
        // requested.
        mCurrentPage = view.getCurrentItem();
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        // Also set here so the dot updates at once, not only through onPageSelected.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Layout is requested as well as a redraw, because the measured width depends on the dot
        // count.
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnLastPageListener(OnLastPageListener onLastPageListener) {
        mOnLastPageListener = onLastPageListener;
    }

    /**
     * 要画的圆点数：引导页数（EventOnLastPage）或全部页数。
     */
    private int getDotCount() {
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter instanceof EventOnLastPage) {
            // The help count leaves out the trailing blank page, so that page gets no dot.
            return ((EventOnLastPage) adapter).getHelpCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getDotCount();
        // Example: 3 dots at density 2 (radius 8, gap 16) gives 3 * 16 + 2 * 16 = 80 px before
        // padding.
        float dots = count == 0 ? 0 : count * 2 * mRadius + (count - 1) * mGap;
        int width = (int) Math.ceil(dots) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getDotCount();
        if (count == 0) {
            return;
        }
        float dots = count * 2 * mRadius + (count - 1) * mGap;
        // Centres the dot row in the content area; x starts at the centre of the first dot.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dots) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // When mCurrentPage is past the last dot, as on the blank page, no dot is highlighted.
            mPaint.setColor(i == mCurrentPage ? 0xFF3F9FE0 : 0xFFCCCCCC);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mGap;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
        // mViewPager is set here because this callback is registered only after binding.
        PagerAdapter adapter = mViewPager.getAdapter();
        // 翻到引导页之后的空白页：引导结束
        if (adapter instanceof EventOnLastPage && position >= ((EventOnLastPage) adapter).getHelpCount()
                && mOnLastPageListener != null) {
            mOnLastPageListener.onLastPage();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
