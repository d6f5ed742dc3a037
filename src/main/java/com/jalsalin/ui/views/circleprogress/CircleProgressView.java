/*
 * Draws a grey ring, a blue arc for the value and a centred label, with all sizes taken from the
 * smaller side of the content area. mValue is the single source for the arc and the default label,
 * and it is written by setValue or by the current animator's updates. Every write path first stops
 * any running animator, so only one source changes mValue at a time. setText overrides the numeric
 * label until it is set back to null.
 */
package com.jalsalin.ui.views.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度（0–100）：灰色底环上从 12 点方向顺时针画出进度弧，中间显示文字。
 * 设置过 setText 时显示该文字，否则显示当前值。
 */
public class CircleProgressView extends View {

    private static final float MAX_VALUE = 100f;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    /**
     * Always within 0 to 100: setValue clamps it, and animations run only between clamped ends.
     */
    private float mValue;
    private String mText;
    /**
     * The running animation, or null; it is cancelled and dropped before any new value is set, and
     * on detach.
     */
    private ValueAnimator mAnimator;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setColor(0xFFE5E5E5);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setColor(0xFF3F9FE0);
        mTextPaint.setColor(0xFF333333);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 直接设为 value（会停止正在进行的动画）。
     */
    public void setValue(float value) {
        stopAnimation();
        mValue = clamp(value);
        invalidate();
    }

    /**
     * 在 durationMs 毫秒内从 from 动画到 to。
     */
    public void setValueAnimated(float from, float to, long durationMs) {
        stopAnimation();
        // Both ends are clamped so every animated value stays within range.
        mAnimator = ValueAnimator.ofFloat(clamp(from), clamp(to));
        mAnimator.setDuration(durationMs);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes mValue directly; stopAnimation in setValue keeps a running
                // animation from overwriting a value set later.
                mValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    /**
     * 当前显示的值（动画进行中时为动画当前值），可作为下一次动画的起点。
     */
    public float getLastValue() {
        return mValue;
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private static float clamp(float value) {
        // Example: 130 becomes 100 and -5 becomes 0.
        return Math.max(0, Math.min(MAX_VALUE, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // Zero or negative space, such as before layout, draws nothing.
        if (size <= 0) {
            return;
        }
        // The stroke is 1/12 of the size and the radius is reduced by half a stroke so the centred
        // stroke stays inside the box; e.g. size 120 gives stroke 10 and radius 55.
        float stroke = size / 12;
        mRimPaint.setStrokeWidth(stroke);
        mBarPaint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        float radius = (size - stroke) / 2;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(mArcRect, mRimPaint);
        if (mValue > 0) {
            // -90 degrees starts the arc at 12 o'clock; the sweep is proportional, e.g. value 25
            // sweeps 90 degrees clockwise.
            canvas.drawArc(mArcRect, -90, 360 * mValue / MAX_VALUE, false, mBarPaint);
        }
        // The default label is the value rounded, e.g. 42.6 shows "43".
        String text = mText != null ? mText : String.valueOf(Math.round(mValue));
        mTextPaint.setTextSize(size / 4);
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down far
        // enough to centre the glyphs on cy.
        canvas.drawText(text, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops the animator from invalidating a view that is no longer
        // shown.
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
