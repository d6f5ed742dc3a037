// Plain stand-in for Tencent XG push's XGPushBaseReceiver: the app's receiver extends it and is
// declared in the manifest for ACTION_PUSH_MESSAGE; a message the push service delivers
// (XGPushManager.deliverTextMessage) arrives at onTextMessage.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        }
    }

    public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
