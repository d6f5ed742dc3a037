/*
 * Handles a push message passed in as service-start extras: title, content and a customContent
 * JSON string. When the app is in the foreground, it reads the type from customContent and, for
 * any type other than "1", opens PushDialogActivity with the original extras and the name of the
 * top activity. Otherwise it builds a notification whose tap target depends on the type: the
 * start, tab host, article, web view, asker or policy screen, placed on a back stack with
 * TaskStackBuilder. Parsed values are kept in instance fields, and the service does not call
 * stopSelf.
 */
package com.jalsalin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsalin.module.Policy;
import com.jalsalin.ui.activity.ArticleDetailActivity;
import com.jalsalin.ui.activity.AskerInfoActivity;
import com.jalsalin.ui.activity.PolicyDetailActivity;
import com.jalsalin.ui.activity.PushDialogActivity;
import com.jalsalin.ui.activity.StartActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.activity.WebViewActivity;
import com.jalsalin.utils.SystemUtils;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.PushMsgData;

/**
 * 信鸽推送接收handle<br/>
 * 在应用处于前台时启动activity,否则弹出标题栏消息
 * 
 * 
 */
public class PushHandlerService extends Service {

	/**
	 * These fields keep their values between starts; each push overwrites only the ones its path
	 * sets. resultIntent, and type in the foreground, are set anew by every push.
	 */
	private Intent resultIntent;
	/**
	 * A single Jackson mapper is reused for every parse; the notification path may parse the same
	 * push twice.
	 */
	private ObjectMapper mObjectMapper = new ObjectMapper();

	private HttpResponseData.ArticleItem articleItem;
	private HttpResponseData.AskerListRes.Asker asker;
	private String title = "", content = "", customContent = "", type = "",
			 channelId = "", html5Url = "";

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no extras to read, so it goes straight to the base class.
		if(intent == null){
			return super.onStartCommand(intent, flags, startId);
		}
		final Bundle bundle = intent.getExtras();
		// title and content become the notification text, and customContent holds the JSON that
		// selects the target screen.
		title = bundle.getString("title");
		content = bundle.getString("content");
		customContent = bundle.getString("customContent");
		// SystemUtils.isRunningForeground decides which of the two paths below runs.
		if (SystemUtils.isRunningForeground()) {
			// 应用在前台运行时，跳接至推送弹窗Activity
			// On a parse failure type stays "", so the dialog is shown.
			type = "";
			try {
				type = mObjectMapper.readValue(customContent,
						PushMsgData.PushCustomContent.class).type;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 类型1的推送不弹出弹窗
			if (null != type && !type.equals("1")) {
				Intent dialogIntent = new Intent(PushHandlerService.this,
						PushDialogActivity.class);
				// Every original extra is copied to the dialog, plus the name of the current top
				// activity.
				if (bundle != null) {
					dialogIntent.putExtras(bundle);
				}
				// NEW_TASK is required because the activity is started from a service context, not
				// from an activity.
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialogIntent.putExtra("topActivityName",
						SystemUtils.getTopActivityName(PushHandlerService.this));
				startActivity(dialogIntent);
			}
		} else {
			// 应用不在前台运行时，弹出通知栏
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.ic_launcher)// 标题图标
					.setContentTitle(title)// 标题文字
					.setContentText(content)// 内容文字
					.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)// 通知默认处理动作，包括声音类型振动类型等
					.setAutoCancel(true);
			// Collects the target's parent activities so that pressing back from the opened screen
			// moves up through them.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Without custom content, or for a type no branch below matches, the app is opened.
			resultIntent = new Intent(PushHandlerService.this, StartActivity.class);
			// 添加不同的内容跳接页面Activity
			if (null != customContent && !customContent.equals("")) {
				try {
					type = mObjectMapper.readValue(customContent,
							PushMsgData.PushCustomContent.class).type;
					// Each branch parses customContent a second time into its own class. A
					// malformed body throws, is caught below, and leaves resultIntent opening the
					// app.
					if (type.equals("1")) {
						// case 1 ： 代表Splash
						resultIntent = new Intent(PushHandlerService.this,
								StartActivity.class);
						// Type 1 opens the start screen with CLEAR_TOP set.
						resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						stackBuilder.addParentStack(StartActivity.class);
					} else if (type.equals("2")) {
						// case 2 : 代表模块
						channelId = mObjectMapper.readValue(customContent,
								PushMsgData.PushModuleContent.class).data.channelId;
						resultIntent = new Intent(PushHandlerService.this,
								TabHostActivity.class);
						// The same channel id is sent under two extra keys.
						resultIntent.putExtra("channelId", channelId);
						resultIntent.putExtra("pushOpenChannelId", channelId);
						stackBuilder.addParentStack(TabHostActivity.class);
					} else if (type.equals("3")) {
						// case 3 ：代表文章
						articleItem = mObjectMapper.readValue(customContent,
								PushMsgData.PushArticleContent.class).data;
						resultIntent = new Intent(PushHandlerService.this,
								ArticleDetailActivity.class);
						// If the push has no article data, the article screen still opens, with
						// only isPush set.
						if (articleItem != null) {
							resultIntent.putExtra("aid", articleItem.id);
							resultIntent.putExtra("title", articleItem.title);
							resultIntent
									.putExtra("preview", articleItem.preview);
							resultIntent.putExtra("source",
									articleItem.sourceName);
							resultIntent
									.putExtra("forwards", articleItem.forwards);
							resultIntent.putExtra("time",
									articleItem.publishTime);
							resultIntent.putExtra("display_url",
									articleItem.display_url);
							resultIntent.putExtra("forward_url",
									articleItem.forward_url);
							resultIntent.putExtra("cover_url",
									articleItem.cover);
						}
						resultIntent.putExtra("isPush", true);
						stackBuilder.addParentStack(ArticleDetailActivity.class);
					} else if (type.equals("4")) {
						// case 4 代表活动
						html5Url = mObjectMapper.readValue(customContent,
								PushMsgData.PushActivityContent.class).data.html5Url;
						resultIntent = new Intent(PushHandlerService.this,
								WebViewActivity.class);
						resultIntent.putExtra("url", html5Url);
						resultIntent.putExtra("isPush", true);
						stackBuilder.addParentStack(WebViewActivity.class);
					} else if (type.equals("1001")) {
						// 大家卖会话推送，直接进入大家卖会话窗口页
						asker = mObjectMapper.readValue(customContent,
								PushMsgData.PushAskerContent.class).data;
						resultIntent = new Intent(PushHandlerService.this,
								AskerInfoActivity.class);
						resultIntent.putExtra("isPush", true);
						resultIntent.putExtra("asker", asker);
						stackBuilder.addParentStack(AskerInfoActivity.class);
					} else if (type.equals("1002")) {
						// 政策资讯推送，进入政策详情页
						try {
							// A failure here is caught inside, so resultIntent keeps opening the
							// app.
							Policy policy = mObjectMapper.readValue(
									customContent, PushMsgData.PushPolicyDetail.class).data;
							resultIntent = new Intent(PushHandlerService.this,
									PolicyDetailActivity.class);
							resultIntent.putExtra("edit_able", false);
							resultIntent.putExtra("policy", policy);
							resultIntent.putExtra("isPush", true);
							stackBuilder.addParentStack(PolicyDetailActivity.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// Any failure here is caught, and then no notification is posted.
				stackBuilder.addNextIntent(resultIntent);
				// Request code 0 with FLAG_UPDATE_CURRENT makes the pending intent carry the
				// newest extras.
				PendingIntent resultPendingIntent = stackBuilder
						.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification id is always 1, so each new push replaces the one shown before
				// it.
				mNotificationManager.notify(1, mBuilder.build());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Both paths end with the base class's return value.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
