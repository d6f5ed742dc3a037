// Replacement of xUtils 2's BitmapUtils doing the real work by handing on to
// universal-image-loader 1.9.5 (loads off the main thread, caches, scales to the view).
package com.lidroid.xutils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BitmapUtils {

    /** Local files are not cached: the app rewrites the same path (temp.jpg) with new pictures. */
    private static final DisplayImageOptions LOCAL_FILE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .build();

    private final Context context;

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public <T extends View> void display(T container, String uri) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context));
        }
        ImageView view = (ImageView) container;
        if (uri != null && uri.startsWith("/")) {
            loader.displayImage("file://" + uri, view, LOCAL_FILE_OPTIONS);
        } else {
            loader.displayImage(uri, view);
        }
    }
}
