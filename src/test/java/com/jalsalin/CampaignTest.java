/*
 * Robolectric tests of the campaign's entry points and of a web page that shares through the app.
 * They cover the dialog on the tabs screen, the entrances on the home header, the Me tab and the
 * article screen, and the page's JavaScript bridge. launch() takes the returning-user path through
 * StartActivity, so the launcher's campaign request has filled the session before the tabs bind
 * their entrances. Each entrance is tapped through assertPage, which checks the title and URL
 * extras of the started WebViewActivity intent. Opening articles, clicking dialog views and
 * installing share targets reuse the ArticleTest helpers.
 */
package com.jalsalin;

import static com.jalsalin.ArticleTest.click;
import static com.jalsalin.ArticleTest.homeList;
import static com.jalsalin.ArticleTest.install;
import static com.jalsalin.ArticleTest.laidOut;
import static com.jalsalin.ArticleTest.loadedUrl;
import static com.jalsalin.ArticleTest.open;
import static com.jalsalin.ArticleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.jalsalin.module.Constants;
import com.jalsalin.module.User;
import com.jalsalin.ui.activity.ArticleDetailActivity;
import com.jalsalin.ui.activity.CertificateInputActivity;
import com.jalsalin.ui.activity.LoginActivity;
import com.jalsalin.ui.activity.StartActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.activity.WebViewActivity;
import com.jalsalin.ui.fragment.MineFragment;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;


import java.lang.reflect.Method;
import java.time.Duration;

import server.ApiServer;

/** The campaign dialog and entrances, and a web page with its JavaScript share. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends AppTestBase {

    @Before
    @After
    public void forgetShares() {
        ShareSDK.reset();
    }

    @Test
    public void theCampaignDialogLeadsALoggedOutUserToTheCampaignLogin() {
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        // The dialog appears only after the campaign request returns, so the test waits for any
        // AlertDialog before checking that it is showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getWindow().findViewById(R.id.iv_dialog_cover).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Reached from the dialog's cover, both login buttons carry the campaign's label instead
        // of their usual one.
        assertEquals("登录领流量", text(login, R.id.btn_login));
        assertEquals("登录领流量", text(login, R.id.btn_login_vcode));
    }

    @Test
    public void theLaunchersEntrancesShowOnHomeArticleAndMeAndOpenTheirPages() {
        User user = loginAs("13900000620");
        ActivityController<TabHostActivity> home = launch();
        // Every campaign URL is this base, then the entrance's from value, then &&id= and the
        // openId, and each is compared as an exact string.
        String base = SERVER.baseUrl() + "/page/campaign?from=";
        View link = homeList(home.get()).getChildAt(0).findViewById(R.id.view_activity_entrance);
        // The header entrance shows once its data is bound. Before the newest tips are marked as
        // shown, it leads to certification with fromSpecialEntrance set to true.
        waitUntil(() -> link.getVisibility() == View.VISIBLE);
        assertEquals("实名认证即可领取奖励啦 ＞", ((TextView) link).getText().toString());
        link.performClick();
        Intent certify = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CertificateInputActivity.class.getName(), certify.getComponent().getClassName());
        assertTrue(certify.getBooleanExtra("fromSpecialEntrance", false));

        // Marking the newest tips as shown for this user and rebinding home turns the same header
        // view into the banner. The banner opens the campaign page with from=banner.
        new DataPreference(home.get()).setNewestActivityTipsHasShown(true, user.getUserId());
        home.pause().resume();
        idle();
        View banner = laidOut(homeList(home.get())).getChildAt(0).findViewById(R.id.view_activity_entrance);
        assertEquals("认证领流量", ((TextView) banner).getText().toString());
        assertPage(home.get(), banner, "认证领流量", base + "banner&&id=" + user.getOpenId());

        View me = mine(home.get()).getView();
        assertEquals("我的奖励", ((TextView) me.findViewById(R.id.tv_entrance_title)).getText().toString());
        // The Me tab's entrance shows the prize icon and opens the campaign page with
        // from=ucenter.
        assertEquals(View.VISIBLE, me.findViewById(R.id.iv_price).getVisibility());
        assertPage(home.get(), me.findViewById(R.id.view_activity_entrance), "我的奖励", base + "ucenter&&id=" + user.getOpenId());

        ArticleDetailActivity page = open(home.get(), null);
        assertEquals("转发文章赢好礼", text(page, R.id.tv_activity_name));
        // The article screen's entrance opens the page with from=article.
        assertPage(page, page.findViewById(R.id.view_activity_entrance), "转发文章赢好礼", base + "article&&id=" + user.getOpenId());
        // Closing the article entrance hides it, and the next article opened starts with it hidden
        // too, so the close lasts beyond one screen.
        page.findViewById(R.id.iv_close).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.view_activity_entrance).getVisibility());
        ArticleDetailActivity next = open(home.get(), null);
        assertEquals(View.GONE, next.findViewById(R.id.view_activity_entrance).getVisibility());
    }

    @Test
    public void aWebPageSharesThroughItsScriptAndTheApplicationPostsTheShare() throws Exception {
        final String phone = "13900000621";
        User user = loginAs(phone);
        install("com.tencent.mm");
        ActivityController<TabHostActivity> home = launch();
        // Tapping the Me entrance starts the WebViewActivity whose page exposes the bridge used
        // below.
        mine(home.get()).getView().findViewById(R.id.view_activity_entrance).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("我的奖励", text(web, R.id.tv_title));
        assertEquals(SERVER.baseUrl() + "/page/campaign?from=ucenter&&id=" + user.getOpenId(), loadedUrl(web, R.id.webview));

        // The page registers an object under the name Android. Its methods are found by
        // reflection, and setAccessible lets the test call them even if the class is not public.
        Object android = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getJavascriptInterface("Android");
        // share takes the article id, title, text, icon URL and link, in that order.
        Method share = android.getClass().getMethod("share", int.class, String.class, String.class, String.class, String.class);
        share.setAccessible(true);
        String url = SERVER.baseUrl() + "/article/share/3";
        ShareSDK.setCompletionDelay(1000);
        // The bridge opens the share dialog. The chosen target then gets the link with "/" and the
        // openId appended, and the backend logs a share for article 3.
        share.invoke(android, 3, "活动文章", "转发有奖", "http://icon.example/a.png", url);
        click(web, "fragment_share", R.id.tv_share_moments);
        assertEquals("WechatMoments", ShareSDK.getLastSharePlatform().getName());
        assertEquals(url + "/" + user.getOpenId(), ShareSDK.getLastShareParams().getUrl());
        assertEquals("活动文章", ShareSDK.getLastShareParams().getTitle());
        waitUntil(() -> Session.getSession().hasKey(Constants.SHARE_LOG_ID));
        assertEquals(3, ApiServer.shareLogs(phone).get(0).get("article_id").asInt());

        // Running the one-second completion moves the first log to step 1 before the second share
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> ApiServer.shareLogs(phone).get(0).get("step").asInt() == 1);
        user.setOpenId(null); // without an openId the plain link is shared
        share.invoke(android, 3, "活动文章", "转发有奖", "http://icon.example/a.png", url);
        click(web, "fragment_share", R.id.tv_share_wechat);
        assertEquals(url, ShareSDK.getLastShareParams().getUrl());

        // The script's reload, called on the bridge's own thread, reaches the page on the main thread.
        ShadowWebView page = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview));
        // The reload count is taken first, so only the bridge's reload is measured.
        int reloads = page.getReloadInvocations();
        Method reload = android.getClass().getMethod("reload");
        reload.setAccessible(true);
        // The call runs on its own thread and the test joins it, yet the count stays the same
        // until the main looper is idled. This shows the reload is posted to the main thread
        // rather than run in place.
        Thread bridge = new Thread(() -> {
            try {
                reload.invoke(android);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        bridge.start();
        bridge.join();
        assertEquals(reloads, page.getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reloads + 1, page.getReloadInvocations());

        // With no extras, the screen loads the bundled 404 page under its default title.
        WebViewActivity none = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals("file:///android_asset/404.html", loadedUrl(none, R.id.webview));
        assertEquals("超级圆桌", text(none, R.id.tv_title));
    }

    /** A returning user starts the app: the launcher's requests, then the tabs it opens. */
    static ActivityController<TabHostActivity> launch() {
        // Clearing the first-start flag sends StartActivity down the returning-user path.
        new DataPreference(RuntimeEnvironment.getApplication()).setFirstStartFlag(false);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The launcher keeps the entrance data under activityEntrance in the session; waiting for
        // it means the tabs bind their entrances from data that is already there.
        waitUntil(() -> Session.getSession().hasKey("activityEntrance"));
        // The tabs are built from the intent StartActivity started, so they receive whatever
        // extras the launcher passed.
        return Robolectric.buildActivity(TabHostActivity.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    static MineFragment mine(TabHostActivity tabs) {
        // Searches the fragments the tabs have added and answers the first MineFragment; if there
        // is none, it fails with an AssertionError.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return (MineFragment) f;
            }
        }
        throw new AssertionError("no Me tab");
    }

    /** Clicks the entrance and checks the web page it opens. */
    static void assertPage(android.app.Activity from, View entrance, String title, String url) {
        // The entrance must start a WebViewActivity directly, carrying its title and URL as the
        // title and url extras.
        entrance.performClick();
        Intent page = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(title, page.getStringExtra("title"));
        assertEquals(url, page.getStringExtra("url"));
    }
}
