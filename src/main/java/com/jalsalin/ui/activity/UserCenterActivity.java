/*
 * Shows the logged-in user's name, avatar, status text and forward counts, or placeholders when no
 * one is logged in, and sends taps on its panels to the profile, invite and card screens or to
 * login. onCreate takes the application's User object and fills the views once through loadData.
 * Each onResume, if logged in, requests fresh user info; callback copies the reply into that same
 * User and calls loadData again. Logging out clears the User's login info and redraws through
 * loadData, which also hides the logout view.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;
import com.jalsalin.ui.views.CircleImageView;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.LoginHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {
	private CircleImageView avatar;
	private TextView trueName, status, shareCount, viewCount;
	private BitmapUtils bitmapUtils;
	private View logout;
	/**
	 * Taken once in onCreate; loadData reads it on every call, so any change to this object before
	 * a redraw shows on screen.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_center_md);
		// Must come before loadData, which reads user.
		user = DaqubaoApplication.getInstance().getUserObject();
		bitmapUtils = new BitmapUtils(this);
		// initView must run before loadData, which writes into the views it looks up.
		initView();
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Only a logged-in user is refreshed, and the reply goes to callback. A JSONException
		// while building the request is only logged, and the screen keeps its current values.
		if (user.isLogined()) {
			try {
				APIClient.getUserInfo(callback);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Both branches set the same views, so calling this after a login, refresh or logout leaves no
	 * stale values. When logged out, the status text is hidden rather than cleared. Counts become
	 * strings by concatenating them with an empty string.
	 */
	private void loadData() {
		if (user.isLogined()) {
			trueName.setText(user.getDisplayUserName());
			avatar.setHttpBitmap(user.getHeadUrl());
			status.setVisibility(View.VISIBLE);
			shareCount.setText("" + user.getForwardCounts());
			viewCount.setText("" + user.getForwardViews());
			status.setText(user.getEncourage());
			logout.setVisibility(View.VISIBLE);
		} else {
			trueName.setText("点击登录/注册");
			avatar.setImageResource(R.drawable.ic_default_avatar);
			status.setVisibility(View.GONE);
			shareCount.setText("0");
			viewCount.setText("0");
			logout.setVisibility(View.GONE);
		}
	}

	private void initView() {
		avatar = (CircleImageView) findViewById(R.id.iv_avatar);
		trueName = (TextView) findViewById(R.id.tv_truename);
		status = (TextView) findViewById(R.id.tv_ucenter_status);

		shareCount = (TextView) findViewById(R.id.tv_share_conut);
		viewCount = (TextView) findViewById(R.id.tv_view_conut);

		findViewById(R.id.view_see_profile).setOnClickListener(this);
		findViewById(R.id.view_invite).setOnClickListener(this);
		findViewById(R.id.view_pannel).setOnClickListener(this);
		findViewById(R.id.view_card).setOnClickListener(this);
		// Kept as a field because loadData toggles its visibility.
		logout = findViewById(R.id.tv_logout);
		logout.setOnClickListener(this);
		findViewById(R.id.iv_toolbar_left).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Except for back and logout, each panel opens its screen only when user is logged in and
		// opens LoginActivity otherwise. view_see_profile and view_pannel both open
		// UserProfileActivity.
		switch (v.getId()) {
		case R.id.iv_toolbar_left:
			onBackPressed();
			break;
		case R.id.view_see_profile:
			if (user.isLogined()) {
				Intent intent = new Intent(this, UserProfileActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}

			break;
		// 邀请
		case R.id.view_invite:
			if (user.isLogined()) {
				Intent intent = new Intent(this, InviteActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.view_pannel:

			if (user.isLogined()) {
				Intent intent = new Intent(this, UserProfileActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}

			break;
		// 名片
		case R.id.view_card:
			if (user.isLogined()) {
				Intent intent = new Intent(this, NameCardActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_logout:
			// After login info is cleared, loadData shows the logged-out placeholders and hides
			// this logout view.
			user.clearLoginInfo();
			loadData();
			break;
		default:
			break;
		}

	}

	/**
	 * Handles the reply to onResume's request. Error code 0 means success: the data is copied into
	 * user and loadData redraws. Any other code is shown in a toast as "code: message". onFailure
	 * does nothing, so the last shown values stay.
	 */
	private LoginHandler callback = new LoginHandler() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			if (getErrorCode() == 0) {
				user.setDataFromHttpResData(resObject.data);
				loadData();
			} else {
				ToastUtils.showToast(getErrorCode() + ": " + getMessage());
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

}
