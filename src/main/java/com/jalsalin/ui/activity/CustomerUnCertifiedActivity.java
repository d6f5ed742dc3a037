/*
 * Prompts a user who is not certified, opened from the customer profile. Its confirm button opens
 * CertificateInputActivity and closes this screen, so going back from there skips the prompt.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalsalin.R;

public class CustomerUnCertifiedActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_un_certified);
		setTitle("质量测评");
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CustomerUnCertifiedActivity.this,CertificateInputActivity.class);
				startActivity(intent);
				CustomerUnCertifiedActivity.this.finish();
			}
		});
	}
}
