// Plain stand-in for ShareSDK's Platform: share() records the params (see ShareSDK's getters) and
// reports onComplete(platform, ACTION_SHARE, empty map) to the listener on the main thread, after
// ShareSDK's completion delay (the user's time in the share app; 0 unless a test sets it).
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        ShareSDK.shared(this, params);
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        // Every share ends in onComplete; onError and onCancel are never called, unlike ShareSDK,
        // where a failed or abandoned share reports those.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
            }
        }, ShareSDK.completionDelay());
    }

    public static class ShareParams {
        private int shareType;
        private String text;
        private String title;
        private String imageUrl;
        private Bitmap imageData;
        private String url;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getShareType() {
            return shareType;
        }

        public String getText() {
            return text;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public Bitmap getImageData() {
            return imageData;
        }

        public String getUrl() {
            return url;
        }
    }
}
