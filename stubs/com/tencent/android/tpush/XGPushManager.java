// Plain stand-in for Tencent XG push's XGPushManager (no push service here): keeps the registered
// account and the tags in static state, readable through the static getters, and reports success;
// deliverTextMessage plays the push service handing a message to the app's receiver.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class XGPushManager {

    /** The device token handed to onSuccess of registerPush. */
    public static final String TOKEN = "xg-stand-in-token";

    private static String account;
    private static final Set<String> TAGS = new LinkedHashSet<String>();

    private XGPushManager() {
    }

    public static synchronized void registerPush(Context context, String account, XGIOperateCallback callback) {
        XGPushManager.account = account;
        if (callback != null) {
            callback.onSuccess(TOKEN, 0);
        }
    }

    public static void unregisterPush(Context context) {
        unregisterPush(context, null);
    }

    public static synchronized void unregisterPush(Context context, XGIOperateCallback callback) {
        account = null;
        if (callback != null) {
            callback.onSuccess(null, 0);
        }
    }

    public static synchronized void setTag(Context context, String tag) {
        TAGS.add(tag);
    }

    public static synchronized void deleteTag(Context context, String tag) {
        TAGS.remove(tag);
    }

    // ---- for tests ----

    /**
     * Delivers a message as the push service does: to the app's XGPushBaseReceiver, only while a
     * registration is in force. Answers whether it was delivered.
     */
    public static synchronized boolean deliverTextMessage(Context context, String title, String content,
            String customContent) {
        if (account == null) {
            return false;
        }
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("custom_content", customContent);
        context.sendBroadcast(intent);
        return true;
    }

    public static synchronized boolean isRegistered() {
        return account != null;
    }

    /** The account of the last registerPush, or null when not registered. */
    public static synchronized String getRegisteredAccount() {
        return account;
    }

    public static synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(TAGS));
    }

    /** Clears the account and the tags. */
    public static synchronized void reset() {
        account = null;
        TAGS.clear();
    }
}
