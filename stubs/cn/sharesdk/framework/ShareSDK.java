// Plain stand-in for ShareSDK (no WeChat or Weibo here): hands out Platform stand-ins and keeps
// the last share in static state, readable through the static getters.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Platform lastPlatform;
    private static Platform.ShareParams lastShareParams;
    private static long completionDelay;

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(name);
    }

    static synchronized void shared(Platform platform, Platform.ShareParams params) {
        lastPlatform = platform;
        lastShareParams = params;
    }

    static synchronized long completionDelay() {
        return completionDelay;
    }

    // ---- for tests ----

    /** How long the user stays in the share app before the share completes (default 0). */
    public static synchronized void setCompletionDelay(long millis) {
        completionDelay = millis;
    }

    /** The params of the last Platform.share, or null. */
    public static synchronized Platform.ShareParams getLastShareParams() {
        return lastShareParams;
    }

    /** The platform of the last Platform.share ("Wechat", "WechatMoments", "SinaWeibo"), or null. */
    public static synchronized Platform getLastSharePlatform() {
        return lastPlatform;
    }

    public static synchronized void reset() {
        lastPlatform = null;
        lastShareParams = null;
        completionDelay = 0;
    }
}
