/*
 * Drives the launch flow: StartActivity opens WelcomeActivity for a result when the guide is due,
 * and the code the guide returns decides what happens next. RESULT_CANCELED leads on to
 * TabHostActivity, and RESULT_OK finishes the launcher with nothing started. Started activities
 * are read back through Robolectric's shadows with next and started, which drain the queue so each
 * check sees only the newest start. On a later start, startAfterTheAdArrived waits for the ad
 * cache that an earlier launch wrote, because the ad page and its timed hand-off to the tabs need
 * it.
 */
package com.jalsalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalsalin.AppTestBase;
import com.jalsalin.R;
import com.jalsalin.ui.activity.StartActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.activity.WebViewActivity;
import com.jalsalin.ui.activity.WelcomeActivity;
import com.jalsalin.ui.fragment.GuidePage3;
import com.jalsalin.ui.fragment.MineFragment;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.Session;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The launcher shows the guide on a version's first start, and goes on to the tabs. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestBase {

    /** The activity started last (Robolectric hands them out newest first); forgets the others. */
    private static Intent next(Activity activity) {
        Intent last = shadowOf(activity).getNextStartedActivity();
        // The empty loop pops every remaining start, so a later call on the same activity returns
        // only starts made after this one.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return last;
    }

    private static String started(Activity activity) {
        Intent intent = next(activity);
        // Gives null when nothing was started, which is how the tests assert that no activity
        // followed.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static StartActivity startAfterTheAdArrived() {
        final File ads = new File(RuntimeEnvironment.getApplication().getCacheDir(), "adsense");
        // list() gives null while the directory does not exist yet, so both conditions are needed
        // before a file counts as present.
        waitUntil(() -> ads.list() != null && ads.list().length > 0);
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void firstStartShowsTheGuideThenTheTabsAndALaterStartGoesOnToTheTabs() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The guide is started for a result; the same intent is reused to build WelcomeActivity
        // and to hand its result back through receiveResult.
        Intent guide = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());

        // the user swipes through the three guide pages and past the last one
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, guide).setup().get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
        // Pages 1 and 2 are the second and third guide pages, and page 3 is past the last one;
        // idle after each move lets the pager's page-change handling run before the next move.
        for (int page = 1; page <= 3; page++) {
            pager.setCurrentItem(page);
            idle();
        }
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcome).getResultCode());
        // Robolectric does not carry the result from one separately built activity to another, so
        // it is delivered to the launcher by hand.
        shadowOf(start).receiveResult(guide, Activity.RESULT_CANCELED, null);
        assertEquals(TabHostActivity.class.getName(), started(start));

        // a later start: no guide; the start-page ad fetched last time shows, then the tabs
        StartActivity later = startAfterTheAdArrived();
        assertEquals(View.VISIBLE, later.findViewById(R.id.iv_start_ad).getVisibility());
        // Nothing is started while the ad shows; the tabs start only after up to three seconds of
        // main-looper time have passed.
        assertNull(started(later));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(TabHostActivity.class.getName(), started(later));
    }

    @Test
    public void guideEndsByDoubleBackOrButtonTheStartAdOpensItsPageAndTheEntrancesShow() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent guide = shadowOf(start).getNextStartedActivityForResult().intent;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, guide).setup().get();
        welcome.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(welcome.isFinishing());
        welcome.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        assertTrue(new DataPreference(welcome).getFirstStartFlag());
        // Drains what the launcher has started so far, so that the assertNull below sees only
        // starts made after the result arrives.
        next(start);
        shadowOf(start).receiveResult(guide, Activity.RESULT_OK, null);
        assertTrue(start.isFinishing());
        // RESULT_OK finishes the launcher without starting the tabs, unlike RESULT_CANCELED in the
        // test above.
        assertNull(started(start));

        // "立即体验" on the last guide page ends the guide as well
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, guide).setup().get();
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(2);
        // Item 2 is the last of the three guide pages, which carries the button imageView1.
        idle();
        again.findViewById(R.id.imageView1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // The first-start flag ends up false after the button, while after the double back above
        // it was true.
        assertFalse(new DataPreference(again).getFirstStartFlag());

        StartActivity later = startAfterTheAdArrived();
        later.findViewById(R.id.iv_start_ad).performClick();
        Intent page = next(later);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("fromStartPage", false));
        assertTrue(later.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // After the ad is clicked, the three-second hand-off starts nothing more; only
        // WebViewActivity, marked fromStartPage, was opened.
        assertNull(started(later));

        // the campaign entrances the launcher fetched show in the tabs
        waitUntil(() -> Session.getSession().hasKey("activityEntrance"));
        TabHostTest.openTabs();
        TabHostTest.click(TabHostTest.host.findViewById(R.id.ll_tabs), "我的");
        TabHostTest.seeText(TabHostTest.tab(MineFragment.class), "我的奖励\n有奖励待领取");
    }

    @Test
    public void afterARotationTheLastGuidePageStillEndsTheGuide() {
        ActivityController<WelcomeActivity> guide = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // recreate stands for a rotation; guide.get() then returns the new instance.
        guide.recreate();
        WelcomeActivity welcome = guide.get();
        ((ViewPager) welcome.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        // The button is looked up through the fragment manager's GuidePage3, so the click reaches
        // the page that exists after recreation.
        for (android.support.v4.app.Fragment page : welcome.getSupportFragmentManager().getFragments()) {
            if (page instanceof GuidePage3) {
                page.getView().findViewById(R.id.imageView1).performClick();
            }
        }
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcome).getResultCode());
    }
}
