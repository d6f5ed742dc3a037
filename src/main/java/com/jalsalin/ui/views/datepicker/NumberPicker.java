/*
 * A vertical LinearLayout holding three TextViews: the previous value, the current value and the
 * next value. updateText refreshes all three from mValue, using wrap for the neighbours and format
 * for the text. Touches are taken from the children. A drag past the touch slop changes the value
 * by one for every mStepPixels moved from the down point, and a tap above or below the middle row
 * steps by one. User changes go through changeValueByUser, which wraps and notifies the change
 * listener. setValue, setMinValue and setMaxValue clamp instead and do not notify. The scroll
 * listener hears only the switches between dragging and idle.
 */
package com.jalsalin.ui.views.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 简单的数字选择器：竖排显示上一个值、当前值、下一个值。
 * 点上/下一个值或上下拖动来改变数值，到头后循环；代码设置的值限制在 [min, max] 内。
 */
public class NumberPicker extends LinearLayout {

    /**
     * 把数值格式化为显示文本。
     */
    public interface Formatter {
        String format(int value);
    }

    public interface OnValueChangeListener {
        /**
         * Called only for changes made by touch, and only when the value actually changed.
         */
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;

        void onScrollStateChange(NumberPicker view, int scrollState);
    }

    /**
     * 两位数格式，如 1 显示为 "01"。
     */
    public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
        @Override
        public String format(int value) {
            // Locale.US keeps the digits ASCII whatever the default locale is.
            return String.format(Locale.US, "%02d", value);
        }
    };

    private final TextView mPrevText;
    private final TextView mValueText;
    private final TextView mNextText;
    /**
     * Distance a finger must move before the gesture counts as a drag.
     */
    private final int mTouchSlop;
    /** 拖动多少像素换一个值 */
    private final float mStepPixels;

    /**
     * The bounds and the value start at 0; the setters keep mMinValue no greater than mMaxValue so
     * wrap's range is at least 1.
     */
    private int mMinValue;
    private int mMaxValue;
    private int mValue;
    private String[] mDisplayedValues;
    private Formatter mFormatter;
    private OnValueChangeListener mOnValueChangeListener;
    private OnScrollListener mOnScrollListener;

    /**
     * Y and value captured at ACTION_DOWN; drag steps are computed from these, not from the
     * previous move event.
     */
    private float mDownY;
    private int mDownValue;
    private boolean mDragging;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mStepPixels = 36 * density;
        setMinimumWidth((int) (64 * density));
        mPrevText = addText(16, Color.GRAY);
        mValueText = addText(22, Color.BLACK);
        mNextText = addText(16, Color.GRAY);
        // With the default min = max = 0 this shows "0" with blank neighbours.
        updateText();
    }

    private TextView addText(int sizeSp, int color) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        tv.setPadding(padding, padding, padding, padding);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        // Raising the minimum above the maximum pulls the maximum up too, so the range never
        // becomes empty.
        if (mMaxValue < minValue) {
            mMaxValue = minValue;
        }
        // Re-clamps the current value into the new range and refreshes the text.
        setValue(mValue);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        if (mMinValue > maxValue) {
            mMinValue = maxValue;
        }
        setValue(mValue);
    }

    /**
     * 设置当前值（限制在 [min, max] 内），不回调 OnValueChangeListener。
     */
    public void setValue(int value) {
        // Clamps rather than wraps; e.g. with range 1 to 12, 15 becomes 12.
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        updateText();
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        updateText();
    }

    /**
     * 第 i 项对应数值 min + i；为 null 时按 Formatter 显示。
     */
    public void setDisplayedValues(String[] displayedValues) {
        mDisplayedValues = displayedValues;
        updateText();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /** 循环取值：max 的下一个是 min */
    private int wrap(int value) {
        // Java % keeps the sign of the dividend, so adding range and taking % again maps negatives
        // back into range. Example: range 1 to 12, value 0 gives ((-1 % 12) + 12) % 12 = 11, so
        // the result is 12.
        int range = mMaxValue - mMinValue + 1;
        return mMinValue + ((value - mMinValue) % range + range) % range;
    }

    private String format(int value) {
        int index = value - mMinValue;
        // An index outside the array, including a displayed array shorter than the range, falls
        // back to the Formatter or plain digits.
        if (mDisplayedValues != null && index >= 0 && index < mDisplayedValues.length) {
            return mDisplayedValues[index];
        }
        return mFormatter != null ? mFormatter.format(value) : String.valueOf(value);
    }

    private void updateText() {
        boolean single = mMinValue == mMaxValue;
        // With a single allowed value the neighbours would repeat it, so they are left blank.
        mPrevText.setText(single ? "" : format(wrap(mValue - 1)));
        mValueText.setText(format(mValue));
        mNextText.setText(single ? "" : format(wrap(mValue + 1)));
    }

    /** 用户操作改变数值，并通知监听者 */
    private void changeValueByUser(int value) {
        int old = mValue;
        // Wraps rather than clamps, so dragging past the maximum continues from the minimum.
        mValue = wrap(value);
        updateText();
        if (old != mValue && mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChange(this, old, mValue);
        }
    }

    private void setScrollState(boolean dragging) {
        // Only real transitions are reported, so repeated calls with the same state send nothing.
        if (mDragging != dragging) {
            mDragging = dragging;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChange(this, dragging
                        ? OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    }

    /**
     * When disabled this returns false, so the children get events as normal and onTouchEvent
     * below also declines them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 触摸全部由本控件处理
        return isEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDownValue = mValue;
                // Keeps a parent such as a scrolling container from taking over vertical moves
                // during this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mDownY;
                // Dragging starts once movement passes the slop and stays on until UP or CANCEL.
                if (!mDragging && Math.abs(dy) > mTouchSlop) {
                    setScrollState(true);
                }
                // Steps are counted from the down value and truncated toward zero. Example:
                // density 2 gives 72 px per step; from value 5, dy = 150 gives 5 - 2 = 3, and dy =
                // -150 gives 7.
                if (mDragging) {
                    // 向下拖出现更小的值
                    changeValueByUser(mDownValue - (int) (dy / mStepPixels));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only a tap, not a finished drag, steps by one.
                if (!mDragging) {
                    float y = event.getY();
                    // Above the middle row goes back one value and below it goes forward one; a
                    // tap on the middle row changes nothing.
                    if (y < mValueText.getTop()) {
                        changeValueByUser(mValue - 1);
                    } else if (y > mValueText.getBottom()) {
                        changeValueByUser(mValue + 1);
                    }
                }
                // Ends any drag and reports idle if a drag had started.
                setScrollState(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                setScrollState(false);
                return true;
            default:
                return true;
        }
    }
}
