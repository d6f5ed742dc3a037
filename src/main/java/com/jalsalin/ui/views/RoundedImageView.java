/*
 * Clips the drawn image to a shape. onDraw lets ImageView draw into an offscreen layer, then
 * paints the inverse of the shape from addShape with a DST_OUT paint, erasing everything outside
 * it. Subclasses change only the shape.
 */
package com.jalsalin.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：把图片内容裁成圆角矩形（角半径 4dp），子类可用 addShape 换成别的形状。
 */
public class RoundedImageView extends ImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 用 DST_OUT 擦掉圆角以外的像素，边缘有抗锯齿
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // Inverse fill makes the path cover everything outside the shape, which is exactly what
        // DST_OUT then erases.
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    /**
     * 把保留区域的形状加到 path 里，rect 为去掉 padding 后的内容区域。
     */
    protected void addShape(Path path, RectF rect) {
        // e.g. density 3 gives a 12px corner radius.
        float r = 4 * getResources().getDisplayMetrics().density;
        path.addRoundRect(rect, r, r, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable or no size there is nothing to mask, so it draws normally and skips the
        // layer.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // The offscreen layer keeps the erase to the image's own pixels; DST_OUT drawn straight
        // onto the canvas would also erase what lies behind the view.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // The path is rebuilt on every draw, so size or padding changes take effect without other
        // bookkeeping.
        mMaskPath.reset();
        addShape(mMaskPath, mRect);
        canvas.drawPath(mMaskPath, mMaskPaint);
        canvas.restoreToCount(save);
    }
}
