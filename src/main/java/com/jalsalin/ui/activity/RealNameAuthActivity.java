/*
 * Shows the real-name verification layout under a title, with no further logic.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;

import com.jalsalin.R;

/**
 * 类描述：实名认证
 */
public class RealNameAuthActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name_auth);
        setTitle("实名认证");
    }

}
