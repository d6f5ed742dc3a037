/*
 * Screen shown after registration with three buttons: certificate input, profile editing, or going
 * straight to the main tabs. Whichever is pressed, it starts that screen and then closes itself.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalsalin.R;

/**
 * 注册（首次登录）成功：去认证、完善资料或直接进入首页
 */
public class RegisterSuccessActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_success);
		setTitle("注册成功");
		findViewById(R.id.btn_goto_certificate).setOnClickListener(this);
		findViewById(R.id.btn_goto_profile).setOnClickListener(this);
		findViewById(R.id.btn_goto_home).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_goto_certificate:
			startActivity(new Intent(this, CertificateInputActivity.class));
			break;
		case R.id.btn_goto_profile:
			startActivity(new Intent(this, UserProfileActivity.class));
			break;
		case R.id.btn_goto_home:
			Intent intent = new Intent(this, TabHostActivity.class);
			// CLEAR_TOP finishes any activities above an existing TabHostActivity instead of
			// stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		// Finishing after every choice means that pressing back on the next screen does not return
		// here.
		finish();
	}
}
