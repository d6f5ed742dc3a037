/*
 * Hosts the push message center: a ViewPager whose pages come from PushMsgFragmentAdapter, with a
 * PagerSlidingTabStrip bound to it so tabs and swipes stay in step. The lifecycle and setTitle
 * overrides only delegate to the superclass.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.jalsalin.R;
import com.jalsalin.ui.adapter.PushMsgFragmentAdapter;

/**
 * 推送消息中心界面
 */
public class PushMsgCenterActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_msg_center);
        setTitle("消息中心");
        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        PushMsgFragmentAdapter adapter = new PushMsgFragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.sliding_tab);
        // The adapter must already be set, because the tab strip builds its tabs from the pager's
        // adapter here.
        tabs.setViewPager(pager);
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    protected void setTitle(String title) {
        super.setTitle(title);
    }
}
