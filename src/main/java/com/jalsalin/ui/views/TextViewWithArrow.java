/*
 * Adds or removes a grey right-pointing chevron as the right compound drawable of a TextView. The
 * arrow is a stroked path in an 8 by 12 unit box, scaled to 8dp by 12dp bounds. showArrow is
 * static so other TextViews in the package can use it too.
 */
package com.jalsalin.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 可选择的文本：可选时在右侧显示一个箭头（点击处理由调用方负责）。
 */
public class TextViewWithArrow extends TextView {

    public TextViewWithArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 显示或隐藏右侧箭头。
     */
    public void setSelectAble(boolean selectAble) {
        showArrow(this, selectAble);
    }

    /**
     * 把 view 右侧的复合图片设为箭头（或去掉），其余三侧不变。
     */
    static void showArrow(TextView view, boolean show) {
        Drawable[] ds = view.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right and bottom in that order; the other three
        // sides are passed back unchanged. setCompoundDrawables uses the drawable's existing
        // bounds, so createArrow sets them. A new arrow drawable is built on every call.
        view.setCompoundDrawables(ds[0], ds[1], show ? createArrow(view.getContext()) : null, ds[3]);
    }

    /**
     * 灰色右箭头（8dp x 12dp）。
     */
    private static Drawable createArrow(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        Path path = new Path();
        // Path coordinates are in the 8 by 12 box given to PathShape: from the top left, to a tip
        // at the right middle (6.5, 6), and back down to the bottom left.
        path.moveTo(1.5f, 1.5f);
        path.lineTo(6.5f, 6f);
        path.lineTo(1.5f, 10.5f);
        ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, 8, 12));
        Paint paint = arrow.getPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in the same path units as the coordinates.
        paint.setStrokeWidth(1.5f);
        paint.setColor(0xFF999999);
        // Bounds in pixels, rounded; e.g. at density 2 the arrow is 16 by 24 px.
        arrow.setBounds(0, 0, (int) (8 * density + 0.5f), (int) (12 * density + 0.5f));
        return arrow;
    }
}
