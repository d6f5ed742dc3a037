/*
 * Shown after a customer is created: it reads the customer's open_cid extra and offers a
 * quality-test button, which is hidden when that value is null or empty, plus a cancel link that
 * acts as Back. Tapping the test button opens the test page in WebViewActivity for certified users
 * and closes this screen, or opens CustomerUnCertifiedActivity for everyone else.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;

public class CustomerCreateSuccess extends BaseActivity implements View.OnClickListener {
	private String openCid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_customer_success);
		setTitle("创建成功");
		Intent intent=getIntent();
		openCid=intent.getStringExtra("open_cid");
		initView();
	}
	
	private void initView(){
		TextView tvTestResult=(TextView)findViewById(R.id.tv_test_result);
		findViewById(R.id.btn_go_test).setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		if(openCid==null||openCid.equals("")){
			findViewById(R.id.btn_go_test).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_go_test:
			User user=DaqubaoApplication.getInstance().getUserObject();
	   		// The test URL joins the user's open id and openCid as path segments. Only this branch
	   		// calls finish, so an uncertified user comes back to this screen.
	   		if(user.getCertified()){
				String testUrl="https://m.insurance-app.example/customer/customer_quality/"+user.getOpenId()+"/"+openCid;
				Intent intent=new Intent(this, WebViewActivity.class);
				intent.putExtra("url", testUrl);
				intent.putExtra("title","质量测评");
				startActivity(intent);
				finish();
	   		}else{
	   			Intent intent = new Intent(this, CustomerUnCertifiedActivity.class);
	   			startActivity(intent);
	   		}
			break;
		case R.id.tv_cancel:
			onBackPressed();
			break;
		}
	}

}
