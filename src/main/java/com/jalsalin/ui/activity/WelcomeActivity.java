/*
 * Shows a full-screen, three-page guide in a ViewPager with a circle page indicator. Reaching the
 * last page, or onJumpClick, clears the first-start flag in DataPreference, sets RESULT_CANCELED
 * and finishes. Back closes the screen at once when the intent carries ONLY_SHOW. Otherwise it
 * takes two presses within three seconds and finishes with RESULT_OK.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.jalsalin.R;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.ui.fragment.GuidePage1;
import com.jalsalin.ui.fragment.GuidePage2;
import com.jalsalin.ui.fragment.GuidePage3;
import com.jalsalin.ui.views.pagerindicator.CirclePageIndicator;
import com.jalsalin.ui.views.pagerindicator.HelpFragmentPagerAdapter;
import com.jalsalin.ui.views.pagerindicator.OnLastPageListener;
import com.jalsalin.utils.DataPreference;

import java.util.Calendar;

public class WelcomeActivity extends FragmentActivity implements
        MyInterface.OnJumpClickListener {
    private View framePage;

    /**
     * True when the intent carries ONLY_SHOW; a single back press then closes the guide.
     */
    private boolean bOnlyShow;
    private DataPreference sp;
    private Fragment[] guideFragments;

    public WelcomeActivity() {
        bOnlyShow = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        bOnlyShow = getIntent().getBooleanExtra("ONLY_SHOW", false);
        sp = new DataPreference(this);
        initStartPage();
    }

    private void initGuideItem() {
        Fragment item1 = new GuidePage1();
        Fragment item2 = new GuidePage2();
        // The third page is given this activity, which implements OnJumpClickListener.
        Fragment item3 = new GuidePage3(this);
        guideFragments = new Fragment[]{item1, item2, item3};
    }

    final private void initStartPage() {
        // Must run before the adapter is built, because SectionsPagerAdapter reads
        // guideFragments.length when it is constructed.
        initGuideItem();
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 3 keeps all three guide pages attached while swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setPageMargin(0);

        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);

        framePage = findViewById(R.id.view_frame);
        // The frame stays hidden until the guide is left.
        framePage.setVisibility(View.GONE);
        mIndicator.setOnLastPageListener(new OnLastPageListener() {
            @Override
            public void onLastPage() {
                framePage.setVisibility(View.VISIBLE);
                DataPreference sp = new DataPreference(WelcomeActivity.this);
                // The first-start flag is cleared before finishing, the same steps onJumpClick
                // takes.
                sp.setFirstStartFlag(false);

                WelcomeActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    public class SectionsPagerAdapter extends HelpFragmentPagerAdapter {
        /**
         * Set once from the fragment array; setCount accepts only 1 to 10, ignores other values
         * and refreshes the pager.
         */
        private int mCount = guideFragments.length;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // guide fragment no title
            return "";
        }

        @Override
        public int getHelpCount() {
            return mCount;
        }

        public void setCount(int count) {
            if (count > 0 && count <= 10) {
                mCount = count;
                notifyDataSetChanged();
            }
        }

        @Override
        public Fragment getHelpItem(int position) {
            return guideFragments[position];
        }
    }

    @Override
    public void onJumpClick() {
        framePage.setVisibility(View.VISIBLE);
        DataPreference sp = new DataPreference(WelcomeActivity.this);
        sp.setFirstStartFlag(false);
        WelcomeActivity.this.setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Starts at 0, so the first back press always falls outside the window and only shows the
     * toast.
     */
    long lastPressBackTime = 0;
    int PRESS_BACK_STEP = 3000;

    @Override
    public void onBackPressed() {
        if (bOnlyShow) {
            finish();
            super.onBackPressed();
            return;
        }

        long now = Calendar.getInstance().getTimeInMillis();

        // Example: a press at 10000 ms shows the toast and stores 10000; a press at 12000 ms gives
        // 2000 < 3000 and finishes; a press at 14000 ms would instead show the toast again and
        // restart the window.
        if ((now - lastPressBackTime) < PRESS_BACK_STEP) {
            // bOnlyShow is false here, because the true case returned above, so this path sets
            // RESULT_OK.
            if (!bOnlyShow) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }

            finish();
            super.onBackPressed();
        } else {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            lastPressBackTime = now;
        }
    }

}
