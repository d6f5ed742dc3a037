/*
 * Shows a fixed instructions layout, with its title set in onCreate, and has no other logic.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;

import com.jalsalin.R;

public class WeixinHelperActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_helper);
        this.setTitle("如何获取二维码");
    }

}
