/*
 * Launch screen. It restores the last cached activity entrance into Session, then requests fresh
 * adsense and entrance data for the next launch. On first start it runs the welcome guide;
 * otherwise it shows a cached splash ad for three seconds. Leaving for the tabs or the ad's page
 * goes through the leaving flag, so the timer, an ad tap and the guide result lead to at most one
 * next screen.
 */
package com.jalsalin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsalin.R;
import com.jalsalin.module.CloudNewestInfo;
import com.jalsalin.utils.CachePreference;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.ImageUtils;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.NewestActivityHandler;
import com.jalsalin.utils.http.NewestAdsenseHandler;

import java.io.File;

import org.json.JSONException;

/**
 * 启动页：首次启动显示引导页，之后显示缓存的启动广告，再进入主界面
 */
public class StartActivity extends Activity {

	private static final int REQUEST_GUIDE = 1;
	/**
	 * How long the splash ad stays before the tabs open automatically, in milliseconds.
	 */
	private static final int AD_SHOW_MILLIS = 3000;

	private Handler handler = new Handler();
	/**
	 * Set by the first exit path; later ones, such as the delayed timer firing after an ad tap,
	 * see it and return early.
	 */
	private boolean leaving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		CachePreference cp = new CachePreference(this);
		// 上次缓存的活动入口，内容未变时请求不会再写入 Session
		try {
			// An empty string means nothing is cached; a parse failure is only logged and leaves
			// Session without an entrance.
			if (!cp.getNewestActivityEntrance().equals("")) {
				HttpResponseData.NewestActivityRes cached = new ObjectMapper().readValue(cp.getNewestActivityEntrance(), HttpResponseData.NewestActivityRes.class);
				Session.getSession().put("activityEntrance", cached.data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 为下次启动更新广告和活动入口
		try {
			// The responses are handled later by these handlers, which get the application context
			// because this activity finishes within seconds.
			APIClient.getNewestAdsense(new NewestAdsenseHandler(getApplicationContext()));
			APIClient.getNewestActivityEntrance(new NewestActivityHandler(getApplicationContext()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The first-start flag alone picks between the guide and the ad; it is not cleared here.
		if (new DataPreference(this).getFirstStartFlag()) {
			startActivityForResult(new Intent(this, WelcomeActivity.class), REQUEST_GUIDE);
		} else {
			showAdsense(cp);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GUIDE) {
			if (resultCode == RESULT_OK) {
				// 在引导页连按两次返回：退出应用
				finish();
			} else {
				openTabHost();
			}
		}
	}

	private void showAdsense(CachePreference cp) {
		CloudNewestInfo.Adsense ad = null;
		try {
			// Any failure, such as no cached JSON or missing data, leaves ad null; a missing
			// startPage gives null too.
			ad = new ObjectMapper().readValue(cp.getNewestAdsense(), HttpResponseData.NewestAdsenseRes.class).data.startPage;
		} catch (Exception e) {
			// 没有缓存的广告
		}
		// The ad is shown only if its cover image is already in the image cache and the preference
		// still allows this ad id; otherwise the tabs open at once.
		File cover = ad == null || ad.coverUrl == null ? null : new File(ImageUtils.getCachePathByUrl(ad.coverUrl));
		if (cover == null || !cover.exists() || !cp.getAllowAdsenseShow(ad.id)) {
			openTabHost();
			return;
		}
		final CloudNewestInfo.Adsense adsense = ad;
		ImageView ivAd = (ImageView) findViewById(R.id.iv_start_ad);
		ivAd.setImageBitmap(BitmapFactory.decodeFile(cover.getPath()));
		ivAd.setVisibility(View.VISIBLE);
		ivAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both this tap and openTabHost check and set the same flag, so whichever runs
				// first wins.
				if (leaving) {
					return;
				}
				leaving = true;
				Intent intent = new Intent(StartActivity.this, WebViewActivity.class);
				intent.putExtra("url", adsense.url);
				intent.putExtra("title", adsense.title);
				intent.putExtra("fromStartPage", true);
				startActivity(intent);
				finish();
			}
		});
		// After 3000 ms the tabs open unless an ad tap has already left; the runnable is not
		// removed on a tap, so the leaving check is what stops a second start.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				openTabHost();
			}
		}, AD_SHOW_MILLIS);
	}

	private void openTabHost() {
		if (leaving) {
			return;
		}
		leaving = true;
		startActivity(new Intent(this, TabHostActivity.class));
		finish();
	}
}
