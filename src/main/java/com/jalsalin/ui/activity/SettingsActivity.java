/*
 * Settings screen driven by the application's user object and the shared DataPreference. The push
 * checkbox stores its state and registers or unregisters XG push at once. The other rows start an
 * update check, replay the welcome guide, clear the cache preference or log out. The logout row is
 * visible only while the user is logged in.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;
import com.jalsalin.utils.CachePreference;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.UpdateManger;

/**
 * 设置：消息推送开关、检查更新、引导页、清除缓存、退出登录、版本
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	private User user;
	private View logout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle("设置");
		user = DaqubaoApplication.getInstance().getUserObject();

		CheckBox msgSwitch = (CheckBox) findViewById(R.id.cb_msg_switch);
		msgSwitch.setChecked(sp.getMsgSwitch());
		// The listener is attached after setChecked, so restoring the saved state does not
		// register or unregister push each time the screen opens.
		msgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sp.setMsgSwitch(isChecked);
				if (isChecked) {
					DaqubaoApplication.getInstance().registerXG();
				} else {
					DaqubaoApplication.getInstance().unRegisterXG();
				}
			}
		});
		findViewById(R.id.tv_check_update).setOnClickListener(this);
		findViewById(R.id.tv_show_guide).setOnClickListener(this);
		findViewById(R.id.tv_clear_cache).setOnClickListener(this);
		logout = findViewById(R.id.tv_logout);
		logout.setOnClickListener(this);
		logout.setVisibility(user.isLogined() ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.tv_version)).setText("当前版本 " + DaqubaoApplication.getInstance().getVerName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_check_update:
			try {
				// Failures in the update check are only logged, so an error there does not end the
				// settings screen.
				new UpdateManger(this).checkUpdates(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.tv_show_guide:
			Intent guide = new Intent(this, WelcomeActivity.class);
			// The guide opens with ONLY_SHOW set to true, whereas StartActivity's first-start
			// launch passes no such extra.
			guide.putExtra("ONLY_SHOW", true);
			startActivity(guide);
			break;
		case R.id.tv_clear_cache:
			new CachePreference(this).clear();
			ToastUtils.showToast("缓存已清除");
			break;
		case R.id.tv_logout:
			user.clearLoginInfo();
			// 推送改为不绑定账号
			if (sp.getMsgSwitch()) {
				// Re-registered only while push is switched on; with the switch off nothing is
				// registered after logout.
				DaqubaoApplication.getInstance().registerXG();
			}
			ToastUtils.showToast("已退出登录");
			finish();
			break;
		}
	}
}
