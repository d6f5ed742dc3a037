/*
 * Round image view: reuses RoundedImageView's masking with a circle as the kept shape, and can
 * load its picture from a URL.
 */
package com.jalsalin.ui.views;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 圆形头像：图片裁成内切圆，可直接加载网络图片。
 */
public class CircleImageView extends RoundedImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void addShape(Path path, RectF rect) {
        // Radius is half the shorter side, centred in the content, e.g. 100×60 content gives a
        // circle of radius 30.
        path.addCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2,
                Path.Direction.CW);
    }

    /**
     * 异步加载网络图片；url 为空时保留当前图片（如默认头像）。
     */
    public void setHttpBitmap(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        ImageLoader.getInstance().displayImage(url, this);
    }
}
