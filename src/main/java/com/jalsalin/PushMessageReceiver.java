/*
 * Receives text messages from the XG push SDK and passes them on by starting PushHandlerService
 * with an intent carrying the message's title, content and custom content as extras.
 */
package com.jalsalin;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

/**
 * 信鸽推送消息接收，交给PushHandlerService处理
 */
public class PushMessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		Intent intent = new Intent(context, PushHandlerService.class);
		intent.putExtra("title", message.getTitle());
		intent.putExtra("content", message.getContent());
		intent.putExtra("customContent", message.getCustomContent());
		context.startService(intent);
	}
}
