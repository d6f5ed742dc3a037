/*
 * Robolectric tests that drive the home list, the article screen with its share dialog, and the
 * daily question screen against the ApiServer backend. They check what the user sees, which
 * screens start and what the backend records. Most tests reach an article through open(), which
 * waits for the home list with homeList(), gives it a size with laidOut() and taps a row, then
 * replays the started intent into a new ArticleDetailActivity. Dialog views are tapped through
 * click(), which idles the main looper before and after so fragment transactions and posted work
 * have run. A share target counts as present only after install() has registered its package.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalsalin.module.Article;
import com.jalsalin.module.Constants;
import com.jalsalin.module.User;
import com.jalsalin.ui.activity.ArticleDetailActivity;
import com.jalsalin.ui.activity.DailyQuestionActivity;
import com.jalsalin.ui.activity.LoginActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.utils.CalendarUtil;
import com.jalsalin.ui.adapter.DailyQuestionAdapter;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.ArticleDetailHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import server.ApiServer;

/** Reading an article (with read titles dimmed), sharing it, and the daily question. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends AppTestBase {

    /** The ShareSDK stand-in keeps the last share in static state, which outlives one test's application. */
    @Before
    @After
    public void forgetShares() {
        ShareSDK.reset();
    }

    @Test
    public void readingAnArticleFromHomeShowsItWithMyCardAndDimsItsTitle() {
        User user = loginAs("13900000610");
        ActivityController<TabHostActivity> home = Robolectric.buildActivity(TabHostActivity.class).setup();
        RecyclerView list = homeList(home.get());
        // Child 0 of the home list is the daily question header, so child 1 is the first article
        // row; before it is opened its title uses the unread colour text_title.
        View row = list.getChildAt(1);
        assertEquals(color(R.color.text_title), title(row).getCurrentTextColor());
        // The forward count is read exactly as displayed, suffix included, so the detail screen
        // must show the identical string.
        String forwards = ((TextView) row.findViewById(R.id.tv_articlelist_forward)).getText().toString();

        ArticleDetailActivity page = open(home.get(), row);
        int aid = page.getIntent().getIntExtra("aid", 0);
        // A logged-in user's page URL ends with the user's openId; the logged-out test expects the
        // same path without that segment.
        assertEquals(SERVER.baseUrl() + "/article/view/" + aid + "/" + user.getOpenId(), loadedUrl(page, R.id.wv_article_detail));
        assertEquals(forwards, text(page, R.id.forwad_counts));
        assertEquals("您的姓名", text(page, R.id.tv_name_card_name));
        assertEquals("13900000610", text(page, R.id.tv_name_card_phone));

        // Pausing and resuming home makes the list rebind. The opened article's title then turns
        // to text_content, while the next row keeps text_title.
        home.pause().resume();
        idle();
        assertEquals(color(R.color.text_content), title(laidOut(list).getChildAt(1)).getCurrentTextColor());
        assertEquals(color(R.color.text_title), title(list.getChildAt(2)).getCurrentTextColor());
        // The check wraps the id in commas on both sides, so for aid 5 a stored 15 or 25 would not
        // satisfy it.
        assertTrue(new DataPreference(page).getReadArticleIds().contains("," + aid + ","));
    }

    @Test
    public void sharingToWechatPostsTheShareAndConfirmsItWhenTheUserComesBack() {
        final String phone = "13900000611";
        User user = loginAs(phone);
        install("com.tencent.mm");
        // Passing a null row makes open() tap the first article of the home list.
        ArticleDetailActivity page = open(Robolectric.buildActivity(TabHostActivity.class).setup().get(), null);
        int aid = page.getIntent().getIntExtra("aid", 0);
        // This is the count the list handed over in the intent; tapping a target adds one to the
        // displayed count at once, before the share has finished.
        int forwards = page.getIntent().getIntExtra("forwards", 0);

        // The share reports completion only after 1000 ms of main-looper time. This lets the test
        // first see the share log at step 0, and then at step 1 once idleFor has run that second.
        ShareSDK.setCompletionDelay(1000);
        page.findViewById(R.id.tv_ic_share).performClick();
        click(page, "fragment_share", R.id.tv_share_wechat);
        assertEquals((forwards + 1) + " 次", text(page, R.id.forwad_counts));
        Platform.ShareParams sp = ShareSDK.getLastShareParams();
        assertEquals("Wechat", ShareSDK.getLastSharePlatform().getName());
        assertEquals(SERVER.baseUrl() + "/article/share/" + aid + "/" + user.getOpenId(), sp.getUrl());
        assertEquals(page.getIntent().getStringExtra("title"), sp.getTitle());
        // While the share runs, the posted share log's id is kept in the session under
        // SHARE_LOG_ID; after the completion is confirmed the key is gone.
        waitUntil(() -> Session.getSession().hasKey(Constants.SHARE_LOG_ID));
        assertEquals(0, ApiServer.shareLogs(phone).get(0).get("step").asInt());

        // Advances the main looper by exactly the completion delay set above, so the share
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> ApiServer.shareLogs(phone).get(0).get("step").asInt() == 1);
        assertEquals(aid, ApiServer.shareLogs(phone).get(0).get("article_id").asInt());
        assertFalse(Session.getSession().hasKey(Constants.SHARE_LOG_ID));
    }

    /** A logged-in user without an openId shares the plain link, as the page itself is shown then. */
    @Test
    public void sharingWithoutAnOpenIdSharesThePlainLink() {
        User user = loginAs("13900004010");
        install("com.tencent.mm");
        install("com.sina.weibo");
        ArticleDetailActivity page = open(Robolectric.buildActivity(TabHostActivity.class).setup().get(), null);
        // Without an openId the share link ends at the article id, with no user segment.
        String link = SERVER.baseUrl() + "/article/share/" + page.getIntent().getIntExtra("aid", 0);
        // The openId is cleared only after the page has opened. The page was loaded with it, but
        // the share reads the user's state at the time of the tap.
        user.setOpenId(null);
        page.findViewById(R.id.tv_ic_share).performClick();
        click(page, "fragment_share", R.id.tv_share_wechat);
        assertEquals(link, ShareSDK.getLastShareParams().getUrl());
        page.findViewById(R.id.tv_ic_share).performClick();
        click(page, "fragment_share", R.id.tv_share_sina);
        // The Sina target carries the link inside its text, after the preview and a single space,
        // instead of as a URL parameter.
        assertEquals(page.getIntent().getStringExtra("preview") + " " + link, ShareSDK.getLastShareParams().getText());
    }

    @Test
    public void loggedOutTheShareAsksForLoginAndEachTargetNeedsItsApp() {
        // No loginAs here, so the page loads the view URL without an openId and the name card
        // shows its placeholder name.
        ArticleDetailActivity page = open(Robolectric.buildActivity(TabHostActivity.class).setup().get(), null);
        int aid = page.getIntent().getIntExtra("aid", 0);
        assertEquals(SERVER.baseUrl() + "/article/view/" + aid, loadedUrl(page, R.id.wv_article_detail));
        assertEquals("你的姓名", text(page, R.id.tv_name_card_name));

        page.findViewById(R.id.tv_ic_share).performClick();
        // Logged out, the share icon first shows the tips dialog; its login choice starts
        // LoginActivity instead of the share dialog.
        click(page, "fragment_tips", R.id.tv_login);
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.tv_ic_share).performClick();
        // Choosing to go on without logging in opens the share dialog, which stays open for the
        // taps that follow.
        click(page, "fragment_tips", R.id.tv_article_ignore_login);
        click(page, "fragment_share", R.id.tv_share_wechat);
        // With no package installed, each tap only shows a toast, and the third target only
        // announces that it is not open yet. None of the three taps reaches ShareSDK, so the last
        // share params stay null.
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
        click(page, "fragment_share", R.id.tv_share_sina);
        assertEquals("请先安装新浪微博！", ShadowToast.getTextOfLatestToast());
        click(page, "fragment_share", R.id.tv_share_qzone);
        assertEquals("即将开放分享到QQ空间功能", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShareSDK.getLastShareParams());

        // Installing the package while the dialog is still open is enough: the next tap on that
        // target shares without reopening anything.
        install("com.sina.weibo");
        click(page, "fragment_share", R.id.tv_share_sina);
        assertEquals("SinaWeibo", ShareSDK.getLastSharePlatform().getName());
        assertEquals(page.getIntent().getStringExtra("preview") + " " + SERVER.baseUrl() + "/article/share/" + aid,
                ShareSDK.getLastShareParams().getText());
    }

    @Test
    public void theDailyQuestionShowsItsTagsAndOpensItsArticles() {
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        final RecyclerView home = homeList(tabs);
        // The header fills its question info only after the question request returns, so the test
        // waits on that view's visibility rather than on the item count.
        waitUntil(() -> laidOut(home).getChildAt(0).findViewById(R.id.view_question_info).getVisibility() == View.VISIBLE);
        home.getChildAt(0).findViewById(R.id.tv_question_title).performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        // Robolectric records a started intent but does not start it, so the intent is replayed
        // into a new DailyQuestionActivity brought up to resumed.
        ActivityController<DailyQuestionActivity> opened = Robolectric.buildActivity(DailyQuestionActivity.class, next).setup();
        DailyQuestionActivity screen = opened.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recylerView);
        waitUntil(() -> list.getAdapter().getItemCount() > 1);

        // The header is compared with the third question in the backend's content, and with that
        // question's third tag.
        JsonNode question = ApiServer.content().get("questions").get(2);
        View header = laidOut(list).getChildAt(0);
        assertEquals(question.get("title").asText(), ((TextView) header.findViewById(R.id.tv_question_title)).getText().toString());
        ViewGroup tags = (ViewGroup) header.findViewById(R.id.tag_group_question_tags);
        assertEquals(question.get("tags").size(), tags.getChildCount());
        assertEquals(question.get("tags").get(2).get("name").asText(), ((TextView) tags.getChildAt(2)).getText().toString());
        // The title check runs only if the content has an article with id 25; otherwise the loop
        // asserts nothing.
        for (JsonNode a : ApiServer.content().get("articles")) {
            if (a.get("id").asInt() == 25) {
                assertEquals(a.get("title").asText(), title(list.getChildAt(1)).getText().toString());
            }
        }

        String title = title(list.getChildAt(1)).getText().toString();
        list.getChildAt(1).findViewById(R.id.root_view).performClick();
        Intent article = shadowOf(screen).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(title, article.getStringExtra("title"));
        // Articles opened from the daily question carry this fixed channel name in their intent.
        assertEquals("圆桌智汇", article.getStringExtra("channel"));

        opened.pause().resume();
        // On this screen a read article is dimmed with text_hint, not with the text_content used
        // on the home list.
        assertEquals(screen.getResources().getColor(R.color.text_hint), title(laidOut(list).getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void theDetailAnswerCarriesTheServersCode() throws Exception {
        // resObject becomes non-null when the answer arrives, and both waits use that as the sign
        // that the request has finished.
        final ArticleDetailHandler found = new ArticleDetailHandler();
        APIClient.getArticleDetail(ApiServer.content().get("articles").get(0).get("id").asInt(), found);
        waitUntil(() -> found.resObject != null);
        assertEquals(0, found.getErrorCode());

        final ArticleDetailHandler missing = new ArticleDetailHandler();
        // No article has the id 999999, so the backend answers E_NOT_FOUND with its message, and
        // the handler must pass both through.
        APIClient.getArticleDetail(999999, missing);
        waitUntil(() -> missing.resObject != null);
        assertEquals(ApiServer.E_NOT_FOUND, missing.getErrorCode());
        assertEquals("文章不存在", missing.getMessage());
    }

    @Test
    public void aMobileStartingWith16Or19IsDialledFromTheCard() {
        // Each number is checked in its own pass: after a fresh login, tapping the card's phone
        // must start ACTION_DIAL with tel: followed by the number exactly as logged in.
        for (String phone : new String[]{"16600000612", "19900000612"}) {
            newProcess();
            loginAs(phone);
            ArticleDetailActivity page = open(Robolectric.buildActivity(TabHostActivity.class).setup().get(), null);
            page.findViewById(R.id.tv_name_card_phone).performClick();
            Intent dial = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + phone, dial.getData().toString());
        }
    }

    @Test
    public void onlyTheDayBeforeTodayIsYesterday() {
        // getStartOfToday answers seconds since the epoch. dayStart - 1 is the last second of
        // yesterday and dayStart - 86400 is its first second, and both must read as yesterday.
        int dayStart = CalendarUtil.getStartOfToday();
        assertEquals("昨天", StringUtils.getTimeInterval(dayStart - 1));
        assertEquals("昨天", StringUtils.getTimeInterval(dayStart - 24 * 3600));
        // One second before yesterday's first second falls on the day before, which is shown as
        // MM-dd; 1000L makes the millisecond product a long, so it cannot overflow int.
        int dayBefore = dayStart - 24 * 3600 - 1;
        assertEquals(new SimpleDateFormat("MM-dd").format(new Date(dayBefore * 1000L)), StringUtils.getTimeInterval(dayBefore));
    }

    /** The daily question's rows span the list, and a row reused for an article without a cover shows no picture. */
    @Test
    public void dailyQuestionRowsSpanTheListAndDropAnOldCover() {
        DailyQuestionActivity screen = Robolectric.buildActivity(DailyQuestionActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recylerView);
        waitUntil(() -> list.getAdapter().getItemCount() > 1);
        // Rows only get a size after laidOut has measured the list 480 pixels wide; every child,
        // the header included, must span that full width.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(480, list.getChildAt(i).getWidth());
        }
        // The adapter's own article list decides which position has no web cover.
        assertNull(coverAfterReuse(list, ((DailyQuestionAdapter) list.getAdapter()).getArticleList()));
    }

    /** Pages loaded stay through leaving the screen and through a pull down while the next page is asked for. */
    @Test
    public void theDailyQuestionKeepsItsLoadedPages() throws Exception {
        ActivityController<DailyQuestionActivity> screen = Robolectric.buildActivity(DailyQuestionActivity.class).setup();
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recylerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 12); // the header, 10 articles, the footer
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 13);
        screen.pause().resume();
        assertEquals(13, list.getAdapter().getItemCount());

        scrollToEnd(list); // asks for the page after the 11th article, which is empty
        pullDown((SwipeRefreshLayout) screen.get().findViewById(R.id.swipeRefreshLayout));
        idle();
        assertEquals(13, list.getAdapter().getItemCount());
    }

    // ---- helpers ----

    /**
     * A row that shows a picture is bound to the first article of the list without a web cover,
     * as the list reuses rows when scrolling; what its cover shows then.
     */
    public static Drawable coverAfterReuse(RecyclerView list, List<Article> articles) {
        int position = 0;
        while (articles.get(position).cover != null && articles.get(position).cover.startsWith("http")) {
            position++;
        }
        RecyclerView.Adapter adapter = list.getAdapter();
        // Adapter positions are one ahead of the article list, because position 0 is the header.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position + 1));
        ImageView cover = (ImageView) holder.itemView.findViewById(R.id.iv_articlelist_cover);
        // The red drawable marks the cover as already holding a picture. After binding, null means
        // the adapter cleared it and red means it did not.
        cover.setImageDrawable(new ColorDrawable(Color.RED));
        adapter.bindViewHolder(holder, position + 1);
        return cover.getDrawable();
    }

    static void scrollToEnd(RecyclerView list) {
        // Going to the top first makes the downward scroll actually move even when the list
        // already sits at its end, so a scroll event reaches the load-more listener; 100000 pixels
        // is more than either direction can travel.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
    }

    /** The home tab's list once its articles arrived, laid out. */
    static RecyclerView homeList(Activity tabs) {
        final RecyclerView list = (RecyclerView) tabs.findViewById(R.id.recylerView);
        // More than one item means at least one article has arrived besides the header.
        waitUntil(() -> list.getAdapter().getItemCount() > 1);
        return laidOut(list);
    }

    static RecyclerView laidOut(RecyclerView list) {
        // Robolectric gives views no size of their own, so without an exact measure and layout the
        // RecyclerView creates no children and getChildAt answers null. 480 by 4000 leaves room
        // for several rows, and callers lay the list out again after a rebind to see the new data.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Taps the row (the first article of the home list when null) and opens the screen it starts. */
    static ArticleDetailActivity open(Activity tabs, View row) {
        (row != null ? row : homeList(tabs).getChildAt(1)).performClick();
        // The tapped row's intent is replayed into a new ArticleDetailActivity brought up to
        // resumed.
        Intent next = shadowOf(tabs).getNextStartedActivity();
        return Robolectric.buildActivity(ArticleDetailActivity.class, next).setup().get();
    }

    /** Clicks a view of the dialog fragment shown under this tag. */
    static void click(FragmentActivity activity, String tag, int id) {
        // The first idle lets a pending show() commit, so that findFragmentByTag finds the dialog.
        // The second idle runs what the click posted, such as dismissing the dialog or showing the
        // next one. With no fragment under the tag, the lookup is null and getView throws
        // NullPointerException.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    static void install(String packageName) {
        // Registers a package of this name with the shadow package manager, which is what makes a
        // share target count as installed in these tests.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static String loadedUrl(Activity activity, int id) {
        // The last URL handed to loadUrl on this WebView, as its shadow recorded it.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static TextView title(View row) {
        return (TextView) row.findViewById(R.id.tv_articlelist_title);
    }

    /**
     * Resolves a colour resource to the ARGB int that getCurrentTextColor answers, so the two can
     * be compared directly.
     */
    static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }
}
