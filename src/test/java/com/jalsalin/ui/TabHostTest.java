/*
 * Drives TabHostActivity's four tabs (home, articles, records, me) against ApiServer the way a
 * user would: open the tabs, click a label, read the text on screen and wait for it to appear. The
 * static host is shared state: openTabs sets it, the push test assigns it directly, and tab, click
 * and every lookup through host read it, so one of these must run first. LauncherTest reuses these
 * helpers as well. Server replies arrive later, so checks go through seeText or waitUntil, while
 * clicks and scrolls call idle so that posted main-thread work runs. It also covers push dialogs
 * that open a channel and the login prompts shown when logged out.
 */
package com.jalsalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsalin.AppTestBase;
import com.jalsalin.ArticleTest;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.ui.activity.FeedbackActivity;
import com.jalsalin.ui.activity.LoginActivity;
import com.jalsalin.ui.activity.PushDialogActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.adapter.ArticleListAdapter;
import com.jalsalin.ui.fragment.ArticleListFragment;
import com.jalsalin.ui.fragment.ArticlePagerFragment;
import com.jalsalin.ui.fragment.HomepageFragment;
import com.jalsalin.ui.fragment.MineFragment;
import com.jalsalin.ui.fragment.RecordFragment;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.ShareArticleHandler;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ApiServer;

/** The tab host's four tabs against the server stand-in, and a push opening a channel. */
@RunWith(RobolectricTestRunner.class)
public class TabHostTest extends AppTestBase {

    /**
     * The activity under test, which tab and the host lookups read; it is replaced each time
     * openTabs runs.
     */
    static TabHostActivity host;

    static TabHostActivity openTabs() {
        host = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        return host;
    }

    static View tab(Class<? extends Fragment> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            // The pager keeps more than one fragment of a type, for example one
            // ArticleListFragment per channel, and only the current page has a true user-visible
            // hint, so this picks the page on screen.
            if (type.isInstance(f) && f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        // Throwing an AssertionError fails the test at once when no such page is visible.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts the user sees in a view. */
    static String texts(View view) {
        // A hidden view adds nothing and its children are not visited, so text inside a GONE
        // header never counts as seen.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            // Each TextView, buttons included, adds its text and a newline in depth-first order; a
            // visible empty TextView therefore shows up as an empty line, as in "受益人怎么填\n\n保险课堂".
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static void seeText(final View view, final String text) {
        // contains lets the expected text span several adjacent TextViews, for example a label
        // followed by its count.
        waitUntil(() -> texts(view).contains(text));
    }

    static View find(View view, String text) {
        // Only a whole-text match counts and visibility is not checked, unlike texts; the first
        // match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // With no match the result is null, so click on a text that is not there fails with a
        // NullPointerException.
        return null;
    }

    static void click(View root, String text) {
        find(root, text).performClick();
        idle();
    }

    /**
     * A pull down on the list. The host plays no view animations, so the listener the spinner calls
     * at the end of its animation is called here.
     */
    private static void pullDown(View view) throws Exception {
        pullDown((SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout));
    }

    private static void scrollToEnd(View view) {
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recylerView);
        // The 100000-pixel move goes past any list's end; the tests call it again to reach rows on
        // later pages.
        list.scrollBy(0, 100000);
        idle();
    }

    /** Every row on screen, the header among them, is as wide as the list. */
    private static void spansTheList(View view) {
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recylerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child's width is compared with the list's width, so a header that is narrower
            // than the list fails the test.
            assertEquals(list.getWidth(), list.getChildAt(i).getWidth());
        }
    }

    @Test
    public void homeShowsHotArticlesMyStatsAndTheDailyQuestion() {
        // Each test logs in under its own number, because ApiServer keeps customers and share logs
        // per phone and the tests' data should not mix.
        loginAs("13800000801");
        openTabs();
        View home = tab(HomepageFragment.class);
        seeText(home, "第一次见客户，怎样打开话题？");
        // Expected: zero forwards yesterday, and a read count equal to the user's "encourage"
        // field on ApiServer.
        seeText(home, "昨日转发\n0\n昨日阅读\n" + ApiServer.userInfo("13800000801").get("encourage").asText());
        spansTheList(home);
        // This title lies on a later page, so it must be absent until the list has been scrolled
        // to its end.
        assertFalse(texts(home).contains("三个问题，快速了解客户需求"));
        scrollToEnd(home);
        scrollToEnd(home);
        seeText(home, "三个问题，快速了解客户需求");
        // "已加载完成" is the footer shown once no further page remains.
        seeText(home, "已加载完成");
    }

    /** Someone shares the article (as the article screen does): its forward count on the server goes up. */
    private static void shareOnTheServer(int articleId, String phone) throws Exception {
        // The first call is answered with a log id that ShareArticleHandler puts in Session under
        // SHARE_LOG_ID, and the second call sends that id with step 1.
        APIClient.opArticle(articleId, 0, 0, 0, new ShareArticleHandler());
        waitUntil(() -> Session.getSession().hasKey(Constants.SHARE_LOG_ID));
        APIClient.opArticle(articleId, 0, (Integer) Session.getSession().get(Constants.SHARE_LOG_ID), 1, new BaseHttpResponseHandler());
        // Only the phone's first share log is read, so this wait holds for a phone's first share.
        waitUntil(() -> ApiServer.shareLogs(phone).get(0).get("step").asInt() == 1);
    }

    @Test
    public void articleTabShowsATabPerChannelWithTodaysCountPagingAndRefresh() throws Exception {
        loginAs("13800000802");
        openTabs();
        click(host.findViewById(R.id.ll_tabs), "文章");
        View articles = tab(ArticlePagerFragment.class);
        for (String channel : new String[] {"热门", "保险知识", "理财规划", "展业技巧"}) {
            assertTrue(channel, find(articles, channel) != null);
        }
        // The first channel reports three updates today, and 保险知识 reports two below.
        seeText(articles, "今日更新：3");
        spansTheList(tab(ArticleListFragment.class));
        click(articles, "保险知识");
        View list = tab(ArticleListFragment.class);
        seeText(list, "今日更新：2");
        // Title, an empty line, the source, then the forward count as "1 次".
        seeText(list, "受益人怎么填\n\n保险课堂\n1 次");
        scrollToEnd(list);
        scrollToEnd(list);
        seeText(list, "重疾险和医疗险，到底有什么区别？");

        shareOnTheServer(23, "13800000802");
        // The list is scrolled back to the top before the pull down, and the refreshed row must
        // then show the new count of 2.
        list.findViewById(R.id.recylerView).scrollBy(0, -100000);
        pullDown(list);
        seeText(list, "受益人怎么填\n\n保险课堂\n2 次");
    }

    /** The channel's newest article has no cover: a row reused for it shows no picture. */
    @Test
    public void anArticleRowReusedForAnArticleWithoutCoverShowsNoPicture() {
        openTabs();
        click(host.findViewById(R.id.ll_tabs), "文章");
        click(tab(ArticlePagerFragment.class), "保险知识");
        View list = tab(ArticleListFragment.class);
        seeText(list, "受益人怎么填");
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recylerView);
        // A null cover means the reused row kept no picture from the article it showed before.
        assertNull(ArticleTest.coverAfterReuse(rv, ((ArticleListAdapter) rv.getAdapter()).getArticleList()));
    }

    @Test
    public void recordsTabShowsMyScoresFromTheServer() throws Exception {
        loginAs("13800000803");
        ContentValues customer = new ContentValues();
        customer.put("customer_name", "王先生");
        APIClient.customerCreate(customer, new BaseHttpResponseHandler());
        // The customer must be stored on ApiServer before the records tab loads, or it would not
        // count toward activity.
        waitUntil(() -> ApiServer.customers("13800000803").size() == 1);
        openTabs();
        click(host.findViewById(R.id.ll_tabs), "业绩");
        View records = tab(RecordFragment.class);
        // no tested customer yet: a quality of 0, behind everyone; one customer counts for activity
        waitUntil(() -> ((TextView) records.findViewById(R.id.tv_active_status)).getText().toString()
                .matches("(恭喜，已超过|加油，已落后) \\d+% 的代理人"));
        assertEquals("加油，已落后 100% 的代理人", ((TextView) records.findViewById(R.id.tv_quality_status)).getText().toString());
    }

    @Test
    public void meTabShowsMyNameCountsAndCertification() throws Exception {
        loginAs("13800000804");
        // The share is made before the tabs open, so the me tab's first load already counts it.
        shareOnTheServer(21, "13800000804");
        openTabs();
        click(host.findViewById(R.id.ll_tabs), "我的");
        View me = tab(MineFragment.class);
        seeText(me, "13800000804\n未认证");
        waitUntil(() -> ((TextView) me.findViewById(R.id.tv_share_conut)).getText().toString().equals("1"));
        assertEquals("0", ((TextView) me.findViewById(R.id.tv_view_conut)).getText().toString());
    }

    @Test
    public void aFailedPageOfArticlesOrOfTheHomeListIsLoadedOnTheNextScroll() throws Exception {
        loginAs("13800000805");
        // Offline while the tabs open and idle, so the first page of each list fails; back online
        // before any scroll.
        offline(true);
        openTabs();
        idle();
        offline(false);
        // the first page failed: the first scroll asks for it, the next ones for the pages after it
        View home = tab(HomepageFragment.class);
        RecyclerView homeList = (RecyclerView) home.findViewById(R.id.recylerView);
        homeList.measure(0, 0);
        // Gives the home list a 480×200 size so that scrollBy has a viewport to move and can reach
        // the list's end.
        homeList.layout(0, 0, 480, 200);
        scrollToEnd(home);
        // The first scroll asks again for the failed first page, and the two after it fetch later
        // pages.
        seeText(home, "新人代理人的第一个月");
        scrollToEnd(home);
        scrollToEnd(home);
        seeText(home, "三个问题，快速了解客户需求");

        click(host.findViewById(R.id.ll_tabs), "文章");
        click(tab(ArticlePagerFragment.class), "保险知识");
        View list = tab(ArticleListFragment.class);
        pullDown(list);
        seeText(list, "受益人怎么填");
        offline(true);
        scrollToEnd(list);
        // The page asked for while offline fails with a toast and is not marked as loaded.
        waitUntil(toastIs("加载失败，请重试"));
        offline(false);
        // Moving up 300 pixels first lets the next scrollToEnd reach the end afresh and ask for
        // the failed page again.
        list.findViewById(R.id.recylerView).scrollBy(0, -300);
        scrollToEnd(list);
        scrollToEnd(list);
        seeText(list, "重疾险和医疗险，到底有什么区别？");
    }

    @Test
    public void anOpenChannelBroadcastWithoutAPageNumberIsIgnored() {
        openTabs();
        click(host.findViewById(R.id.ll_tabs), "文章");
        host.sendBroadcast(new Intent("PUSH_OPEN_MODULE_ACTION_IN_PAGE").putExtra("channelId", "licai"));
        idle();
        // With a channelId but no page number, the article pager stays on item 0.
        assertEquals(0, ((ViewPager) tab(ArticlePagerFragment.class).findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void theScoreUpdatedAnHourAgoIsNotUpdatedAgainWhenTheRecordsTabIsCreated() {
        loginAs("13800000806");
        DataPreference sp = new DataPreference(RuntimeEnvironment.getApplication());
        // The saved time is an hour old; because it stays equal after the records tab is created,
        // no score update was recorded.
        long anHourAgo = System.currentTimeMillis() - 3600 * 1000;
        sp.saveLastUpdateScoreTime(anHourAgo);
        openTabs();
        click(host.findViewById(R.id.ll_tabs), "业绩");
        tab(RecordFragment.class);
        assertEquals(anHourAgo, sp.getLastUpdateScoreTime());
    }

    @Test
    public void aChannelPushOpensThatChannelInTheArticleTab() {
        openTabs();
        PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, channelPush("3")).setup().get();
        dialog.findViewById(R.id.tv_push_dialog_confirm).performClick();
        idle();
        assertTrue(dialog.isFinishing());
        // Confirming the dialog finishes it and moves the host's pager to item 1, the article tab,
        // with channel 3 shown.
        assertEquals(1, ((ViewPager) host.findViewById(R.id.vp_host)).getCurrentItem());
        seeText(tab(ArticleListFragment.class), "个人养老金账户怎么用");
    }

    /** The push dialog as the push service opens it over the tab host. */
    private static Intent channelPush(String channelId) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushDialogActivity.class);
        push.putExtra("title", "理财规划");
        push.putExtra("content", "新文章上线");
        // Type "2" with a channel_id in customContent asks the dialog to open that channel;
        // topActivityName tells it which screen is on top.
        push.putExtra("customContent", "{\"type\":\"2\",\"data\":{\"channel_id\":\"" + channelId + "\"}}");
        push.putExtra("topActivityName", TabHostActivity.class.getName());
        return push;
    }

    @Test
    public void pushOverAnotherScreenStartsTheTabsOnTheChannelAndReChoosingArticlesScrollsToTop() {
        Intent push = channelPush("4");
        // With another screen named as the top one, the dialog starts TabHostActivity itself
        // instead of using an open host.
        push.putExtra("topActivityName", "com.jalsalin.ui.activity.ArticleDetailActivity");
        PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, push).setup().get();
        dialog.findViewById(R.id.tv_push_dialog_confirm).performClick();
        // The start appears only after up to one second of main-looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent tabs = shadowOf(dialog).getNextStartedActivity();
        // The new activity is assigned to host so that tab and click look at it.
        host = Robolectric.buildActivity(TabHostActivity.class, tabs).setup().get();
        idle();
        View list = tab(ArticleListFragment.class);
        seeText(list, "新人代理人的第一个月");

        ((RecyclerView) list.findViewById(R.id.recylerView)).scrollBy(0, 3000);
        idle();
        // After scrolling 3000 pixels down, the header with "今日更新" has left the screen; choosing
        // the article tab again brings it back at the top.
        assertFalse(texts(list).contains("今日更新"));
        click(host.findViewById(R.id.ll_tabs), "文章");
        assertTrue(texts(list).contains("今日更新"));
    }

    @Test
    public void loggedOutTheTabsAskTheUserToLogIn() {
        // There is no loginAs here, so every tab runs logged out.
        openTabs();
        View home = tab(HomepageFragment.class);
        seeText(home, "登录查看我的战绩");
        // the campaign is running: its dialog asks for a login
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_dialog_cover).performClick();
        // Each getNextStartedActivity call pops one start, so every assertion below checks the
        // start made by the click just before it.
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        click(host.findViewById(R.id.ll_tabs), "业绩");
        View records = tab(RecordFragment.class);
        seeText(records, "登录查看你的战绩排名");
        records.findViewById(R.id.view_goto_customerlist).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        click(host.findViewById(R.id.ll_tabs), "我的");
        View me = tab(MineFragment.class);
        seeText(me, "点击登录/注册");
        me.findViewById(R.id.view_authentication).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        me.findViewById(R.id.view_feedback).performClick();
        // Feedback opens without asking for a login, unlike the three entries above.
        assertEquals(FeedbackActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
