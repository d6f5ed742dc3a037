/*
 * Builds its layout in code: an 80dp square image with a round remove badge overlapping its
 * top-right corner. Clicks on the image and the badge go to the listener given at construction.
 * Callers set the picture, an image id kept in the view tag, and whether the badge shows.
 */
package com.jalsalin.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsalin.interfaces.MyInterface;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片格子：一张缩略图（网络地址或本地路径），右上角可显示删除按钮。
 * 点图片回调 onImageClick，点删除回调 onCloseClick。
 */
public class ImageGridItem extends FrameLayout {

    private final ImageView mImage;
    private final TextView mRemove;

    /**
     * listener must not be null, since both click handlers call it directly.
     */
    public ImageGridItem(Context context, final MyInterface.OnImageGridActionListener listener) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (80 * density);
        int removeSize = (int) (20 * density);
        // Half of the 20dp badge; e.g. at density 2 the image is 160px, the badge 40px and the
        // margin 20px, so the frame is 200px square and the badge's centre sits on the image's
        // corner.
        int inset = removeSize / 2;

        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImage.setBackgroundColor(0xFFEEEEEE);
        LayoutParams imageParams = new LayoutParams(size, size);
        // 图片四周留出半个按钮的空间，删除按钮压在右上角
        imageParams.setMargins(inset, inset, inset, inset);
        addView(mImage, imageParams);

        mRemove = new TextView(context);
        mRemove.setText("×");
        mRemove.setTextColor(Color.WHITE);
        mRemove.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFFE64340);
        mRemove.setBackgroundDrawable(bg);
        addView(mRemove, new LayoutParams(removeSize, removeSize, Gravity.TOP | Gravity.RIGHT));
        // The badge starts hidden; setRemoveAble shows it.
        mRemove.setVisibility(View.GONE);

        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onImageClick();
            }
        });
        mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseClick();
            }
        });
    }

    /**
     * 服务器上的图片 id（新选的图片为 0），保存在 tag 中。
     */
    public void setImageId(int id) {
        // Stored as an Integer in the view's single tag, so any other setTag on this view would
        // replace it.
        setTag(id);
    }

    /**
     * http(s) 地址或本地文件路径。
     */
    public void setImageUrl(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        String uri = url.contains("://") ? url : "file://" + url;
        ImageLoader.getInstance().displayImage(uri, mImage);
    }

    public void setRemoveAble(boolean removeAble) {
        mRemove.setVisibility(removeAble ? View.VISIBLE : View.GONE);
    }
}
