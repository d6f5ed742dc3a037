/*
 * Application subclass that holds shared helpers and does app-wide setup. onCreate starts crash
 * reporting, stores the instance, passes the first-start flag to the asset copier, registers or
 * unregisters push according to the stored message switch, and sets up speech and image loading.
 * It also registers a receiver for article-share broadcasts and a lifecycle callback that removes
 * destroyed activities from the two tracking lists. The getters create the database,
 * cache-preference, bitmap and user helpers on first call and reuse them after that. Read article
 * ids are kept in memory as a comma-separated string and written through DataPreference, including
 * when memory runs low.
 */
package com.jalsalin;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.iflytek.cloud.SpeechUtility;
import com.lidroid.xutils.BitmapUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.jalsalin.module.Constants;
import com.jalsalin.module.User;
import com.jalsalin.utils.CachePreference;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.db.DbFileUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.ShareArticleHandler;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class DaqubaoApplication extends Application {

	private Context context;
	private BitmapUtils bitmapUtil;
	private DatabaseUtils db;
	/**
	 * Static, so a single User object is shared by every instance for as long as the process
	 * lives.
	 */
	private static User user;
	private DataPreference sp;
	private CachePreference cp;

	/**
	 * Public handler that adds no message handling of its own beyond the base class.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	};

	/**
	 * 阅读过的文章ID（使用逗号分隔）
	 */
	private String readArticleIds;
	/**
	 * Assigned in onCreate when the application context is available; getInstance constructs one
	 * if it is still null.
	 */
	private static DaqubaoApplication instance;
	/**
	 * Holds activities registered through addActivity; exit finishes every one of them.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	/**
	 * 此处添加的activity要注意通过activity.finish 关闭。
	 */
	private List<Activity> activityCacheList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// Everything that needs the context sits inside this check, while the receiver and
		// lifecycle callbacks below are registered either way.
		if (null != context) {
			initBugly();
			instance = this;
			sp = new DataPreference(context);
			boolean isFirstStart = sp.getFirstStartFlag();
			// Runs before getDbUtil below, so the copier sees the first-start flag before the
			// database helper is created.
			new DbFileUtils(this).copyAssetsFile(isFirstStart);
			// Runs on each app start: push is registered when the stored message switch is on and
			// unregistered when it is off.
			if (sp.getMsgSwitch()) {
				registerXG();
			} else {
				unRegisterXG();
			}
			// Sets db here so that later getDbUtil calls reuse this same helper.
			db = getDbUtil();
			SpeechUtility.createUtility(context, "appid=YOUR_IFLYTEK_APP_ID ");

			imageLoaderInit();
		}

		// Only ACTION_SHARE_ARTICLE broadcasts reach MsgReciver through this filter.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_SHARE_ARTICLE);
		MsgReciver myReciver = new MsgReciver();
		registerReceiver(myReciver, filter);

		// A destroyed activity leaves both lists, so they hold no finished screens.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				activityList.remove(activity);
				activityCacheList.remove(activity);
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	@Override
	public void onLowMemory() {
		// Each step has its own try block, so a failure while saving the ids still lets push be
		// unregistered, and neither failure keeps super.onLowMemory from running.
		try {
			// 存储已经阅读文章
			saveReadArticleIds();
		} catch (Exception e) {
		}

		try {
			// 关闭信鸽推送
			XGPushManager.unregisterPush(context);
		} catch (Exception e) {
		}

		super.onLowMemory();
	}

	/**
	 * Created on the first call and then returned unchanged; getDbUtil, getBitmapUtil and
	 * getUserObject follow the same pattern.
	 */
	public CachePreference getCachePreference() {
		if (cp == null) {
			cp = new CachePreference(context);
		}
		return cp;
	}

	public DatabaseUtils getDbUtil() {
		if (db == null) {
			db = new DatabaseUtils(context);
		}
		return db;
	}

	public BitmapUtils getBitmapUtil() {
		if (null == bitmapUtil) {
			bitmapUtil = new BitmapUtils(this);
		}
		return bitmapUtil;
	}

	public User getUserObject() {
		if (user == null) {
			user = new User(context);
		}
		return user;
	}

	private void initBugly() {
		String id = "YOUR_BUGLY_APP_ID";
		boolean isDebug = true;
		CrashReport.initCrashReport(context, id, isDebug);
	}

	public static DaqubaoApplication getInstance() {
		if (null == instance) {
			instance = new DaqubaoApplication();
		}
		return instance;
	}

	/**
	 * Returns 0 if the package info can't be found.
	 */
	public int getVerCode() {
		int verCode = 0;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verCode;
	}

	public String getVerName() {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	public void addActivity(Activity act) {
		activityList.add(act);
	}

	/**
	 * Finishes only the activities in activityList; entries are removed from the list by the
	 * destroy callback registered in onCreate, not here.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
	}

	/**
	 * 注册信鸽推送
	 */
	public void registerXG() {
		// The account is "*" when no user is logged in or the user has no openId; otherwise it is
		// the openId, with "_test" appended when the API address string contains "test".
		String openId = "*";
		if (getUserObject().isLogined() && null != getUserObject().getOpenId()) {
			if ("http://v13.api.service.example".contains("test")) {
				openId = getUserObject().getOpenId() + "_test";
			} else {
				openId = getUserObject().getOpenId();
			}
		}
		XGPushManager.registerPush(getApplicationContext(), openId, new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				LogUtils.i("XGRegister", "XGRegisterSuccess");
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				LogUtils.i("XGRegister", "XGRegisterFail");
			}
		});

		// The tag is chosen by the same address check, and unRegisterXG deletes a tag chosen the
		// same way, so setting and removing use the same tag.
		String tag = "";
		if ("http://v13.api.service.example".contains("test")) {
			tag = Constants.PUSH_TAG_DEVELOPMENT;
		} else {
			tag = Constants.PUSH_TAG_PRODUCTION;
		}
		XGPushManager.setTag(getApplicationContext(), tag);
	}

	/**
	 * 反注册信鸽推送
	 */
	public void unRegisterXG() {
		XGPushManager.unregisterPush(getApplicationContext(), new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				LogUtils.i("XGRegister", "XGUnRegisterSuccess");
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				LogUtils.i("XGRegister", "XGUnRegisterFail");
			}
		});

		String tag = "";
		if ("http://v13.api.service.example".contains("test")) {
			tag = Constants.PUSH_TAG_DEVELOPMENT;
		} else {
			tag = Constants.PUSH_TAG_PRODUCTION;
		}
		XGPushManager.deleteTag(getApplicationContext(), tag);
	}

	/**
	 * 向服务器上传文章分享信息
	 * 
	 * @param type 操作类型
	 * @param aid 文章ID
	 */
	private void postShareInfo(int type, int aid) {
		try {
			// Sends the share with the article id and the type taken from the broadcast; a JSON
			// error while building the request is only printed.
			APIClient.opArticle(aid, type, 0, 0, new ShareArticleHandler());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接收文章分享的广播接收器
	 * 
	 */
	private class MsgReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Constants.ACTION_SHARE_ARTICLE)) {
				abortBroadcast();// 中断广播传递
				// Missing extras default to 0, and an aid of 0 is treated as no article, so
				// nothing is sent for it.
				int type = intent.getIntExtra("type", 0);
				int aid = intent.getIntExtra("aid", 0);
				if (aid != 0) {
					postShareInfo(type, aid);
				}
			}
		}
	}

	/**
	 * 初始化Image loader
	 */
	private void imageLoaderInit() {
		// Empty URIs and failed loads both show the launcher icon, and images are cached in memory
		// and on disk.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisk(true).build();
		// The disk cache is capped at 52428800 bytes (50 MB) and at 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).discCacheSize(52428800)
				.discCacheFileCount(100).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	public void addActivityCache(Activity activity) {
		this.activityCacheList.add(activity);
	}

	/**
	 * Finishes each cached activity and ignores an exception from any one of them, then empties
	 * the list so a later call does not finish them again.
	 */
	public void clearCacheActivity() {
		for (Activity act : activityCacheList) {
			try {
				act.finish();
			} catch (Exception e) {
			}
		}
		activityCacheList.clear();
	}

	/**
	 * 获取阅读过的文章Id
	 * 
	 * @return 逗号分隔的文章ID
	 */
	public String getReadArticleIds() {
		// Loaded from preferences on first access and then served from readArticleIds.
		if (readArticleIds == null) {
			if (sp == null) {
				sp = new DataPreference(context);
			}
			readArticleIds = sp.getReadArticleIds();
		}
		return readArticleIds;
	}

	/**
	 * 增加阅读过的文章ID
	 * 
	 * @param id 文章ID
	 */
	public void addReadArticleIds(int id) {
		if (readArticleIds == null) {
			if (sp == null) {
				sp = new DataPreference(context);
			}
			readArticleIds = sp.getReadArticleIds();
		}
		// Ids are matched with a comma on each side: with ",12," stored, adding 5 looks for ",5,",
		// finds none and saves ",12,5," at once, while adding 12 finds ",12," and changes nothing.
		if (!readArticleIds.contains("," + id + ",")) {
			readArticleIds = readArticleIds + id + ",";
			sp.saveReadArticleIds(readArticleIds);
		}
	}

	/**
	 * 保存阅读过的文章ID
	 */
	public void saveReadArticleIds() {
		// Writes only if the ids were ever loaded into memory.
		if (readArticleIds != null) {
			if (sp == null) {
				sp = new DataPreference(context);
			}
			sp.saveReadArticleIds(readArticleIds);
		}
	}

}
