/*
 * Robolectric tests drive the push message centre against a local ApiServer, each test logged in
 * under its own phone number. The tests read rows by binding them through the list's adapter, and
 * they check screen changes through the intents that clicks start. Helpers page, tap and pullDown
 * all read the shared centre field, so a test must build the centre, by itself or through open,
 * before calling them. The tests cover paging, offline failure and retry, a pull during a load,
 * the contacted mark, notice routing, dialling and reporting.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalsalin.ui.activity.ArticleDetailActivity;
import com.jalsalin.ui.activity.AskerInfoActivity;
import com.jalsalin.ui.activity.PushMsgCenterActivity;
import com.jalsalin.ui.activity.ReportAskerActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.activity.WebViewActivity;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import server.ApiServer;

/** The message centre, a consultation and calling its asker, and reporting it. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest extends AppTestBase {

    /**
     * Set by open or by tests that build the activity themselves; every helper that reads it needs
     * it built first.
     */
    private PushMsgCenterActivity centre;

    /** The list of the centre's page at this index (0 consultations, 1 notices). */
    private RecyclerView page(int index) {
        // FragmentPagerAdapter tags each fragment as android:switcher plus the pager id and
        // position, so this finds the fragment the pager created for that index; the fragment and
        // its view must already exist.
        return (RecyclerView) centre.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView().findViewById(R.id.recylerView);
    }

    /** A row of the list as its adapter binds it. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding a fresh holder instead of reading a laid-out child lets tests read any position,
        // even one off screen, and runs the adapter's own bind code, including its click
        // listeners.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private Intent tap(RecyclerView list, int position) {
        // The click goes to a freshly bound row, so its listener comes from the same bind code the
        // list uses; Robolectric records the started intent, and this returns null if nothing was
        // started.
        row(list, position).performClick();
        return shadowOf(centre).getNextStartedActivity();
    }

    /**
     * Logs in, then builds the centre through create, start and resume, and waits until the chosen
     * page holds more than one item, meaning its first page of data has arrived.
     */
    private RecyclerView open(String phone, final int page) {
        loginAs(phone);
        centre = Robolectric.buildActivity(PushMsgCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PushMsgCenterActivity.class)).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(page).getAdapter().getItemCount() > 1;
            }
        });
        return page(page);
    }

    /** Taps the newest consultation in the centre and opens what it starts. */
    private ActivityController<AskerInfoActivity> openConsultation(String phone) {
        // Row 0 is the newest consultation; the controller is returned so a test can later pause
        // and resume the screen.
        return Robolectric.buildActivity(AskerInfoActivity.class, tap(open(phone, 0), 0)).setup();
    }

    @Test
    public void theCentreListsConsultationsAndNoticesAndLoadsMore() {
        final RecyclerView asks = open("13900100001", 0);
        // The first page gives 11 items.
        assertEquals(11, asks.getAdapter().getItemCount());
        assertEquals("卫女士", text(asks, 0, R.id.tv_push_msg_title));
        // Without a size the list lays out no children and scrollBy does nothing; 480 by 800 lets
        // a 20000 pixel scroll reach the end, which asks for the next page.
        asks.measure(0, 0);
        asks.layout(0, 0, 480, 800);
        asks.scrollBy(0, 20000);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 11 becomes 13: row 11 is the first consultation of the next page and row 12 is
                // the load-tips row saying everything is loaded.
                return asks.getAdapter().getItemCount() == 13;
            }
        });
        assertEquals("赵先生", text(asks, 11, R.id.tv_push_msg_title));
        assertEquals("已加载完成", text(asks, 12, R.id.tv_load_tips));

        // The pager keeps the neighbouring page alive, so the notices page can be read without
        // swiping to it.
        RecyclerView notices = page(1);
        assertEquals("版本更新", text(notices, 0, R.id.tv_push_msg_title));
    }

    /** A pull down on the page's list, as the spinner reports it at the end of its animation. */
    private SwipeRefreshLayout pullDown(int index) throws Exception {
        // The list's parent is taken as its SwipeRefreshLayout.
        return pullDown((SwipeRefreshLayout) page(index).getParent());
    }

    @Test
    public void withoutNetworkTheCentreSaysSoAndAFailedPageIsLoadedOnTheNextScroll() throws Exception {
        loginAs("13900100005");
        // Going offline before the activity is built makes the very first load fail.
        offline(true);
        centre = Robolectric.buildActivity(PushMsgCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PushMsgCenterActivity.class)).setup().get();
        // The list's grandparent holds the loading and load-failed status views.
        final View tab = (View) page(0).getParent().getParent();
        waitUntil(() -> tab.findViewById(R.id.view_status_loadfail).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.view_status_loading).getVisibility());

        // Back online, a pull down reloads the first page and must stop the spinner.
        offline(false);
        final SwipeRefreshLayout swipe = pullDown(0);
        final RecyclerView asks = page(0);
        waitUntil(() -> asks.getAdapter().getItemCount() == 11);
        assertFalse(swipe.isRefreshing());
        asks.measure(0, 0);
        asks.layout(0, 0, 480, 800);
        // The next-page request made by this scroll fails offline; idle lets it finish failing
        // before the network returns.
        offline(true);
        asks.scrollBy(0, 20000);
        idle();
        offline(false);
        // Scrolling back a little and then to the end again triggers the next page load once more;
        // reaching 13 shows that the failed page is loaded on retry.
        asks.scrollBy(0, -200);
        asks.scrollBy(0, 20000);
        waitUntil(() -> asks.getAdapter().getItemCount() == 13);
    }

    @Test
    public void aPullWhileAPageIsLoadingLeavesThePageToBeAdded() throws Exception {
        final RecyclerView asks = open("13900100006", 0);
        asks.measure(0, 0);
        asks.layout(0, 0, 480, 800);
        asks.scrollBy(0, 20000);
        // The pull comes while the next-page request from the scroll is still running.
        SwipeRefreshLayout swipe = pullDown(0);
        waitUntil(() -> asks.getAdapter().getItemCount() == 13);
        idle();
        // After idle the count is still 13, so the page is added only once and the refresh neither
        // drops nor duplicates it.
        assertEquals(13, asks.getAdapter().getItemCount());
        assertEquals("赵先生", text(asks, 11, R.id.tv_push_msg_title));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void rowsSpanTheListAndOnlyContactedConsultationsShowTheMark() throws Exception {
        loginAs("13900100007");
        // The server's element 11 is the consultation the centre shows at row 0; the tests below
        // rely on this as well. It is marked contacted before the centre loads.
        APIClient.postContactAsker(ApiServer.consultations("13900100007").get(11).path("z001_id").asInt(),
                new BaseHttpResponseHandler());
        waitUntil(() -> ApiServer.consultations("13900100007").get(11).path("is_contact").asInt() == 1);
        centre = Robolectric.buildActivity(PushMsgCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PushMsgCenterActivity.class)).setup().get();
        waitUntil(() -> page(0).getAdapter().getItemCount() > 1);
        RecyclerView asks = page(0);
        // EXACTLY specs fix the list's width, so each row must measure to the full 480 pixels.
        asks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        asks.layout(0, 0, 480, 800);
        for (int i = 0; i < asks.getChildCount(); i++) {
            assertEquals(480, asks.getChildAt(i).getWidth());
        }

        // one row holder, bound to the contacted consultation and then reused for the next one
        RecyclerView.Adapter adapter = asks.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(asks, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tv_push_msg_is_contact).getVisibility());
        // Rebinding the same holder to an uncontacted row checks that the bind resets the mark to
        // GONE and does not keep it from the last bind.
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.tv_push_msg_is_contact).getVisibility());
    }

    @Test
    public void aNoticeOpensTheScreenOfItsType() {
        RecyclerView notices = open("13900100004", 1);
        // Rows 0, 1 and 4 are notices of three types, routed to a web page, an article with id 16
        // and channel 3 of the tab host.
        Intent web = tap(notices, 0);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/page/release"));
        Intent article = tap(notices, 1);
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(16, article.getIntExtra("aid", 0));
        Intent channel = tap(notices, 4);
        assertEquals(TabHostActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("3", channel.getStringExtra("channelId"));
    }

    @Test
    public void callingTheAskerOpensTheDialerAndMarksTheConsultationContacted() {
        AskerInfoActivity asker = openConsultation("13900100002").get();
        assertEquals("卫", ((TextView) asker.findViewById(R.id.tv_customer_name)).getText().toString());
        // The call button starts a dial intent to the asker's number and tells the server, which
        // then sets is_contact to 1 on that consultation.
        asker.findViewById(R.id.view_call).performClick();
        Intent dial = shadowOf(asker).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800138012", dial.getDataString());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ApiServer.consultations("13900100002").get(11).path("is_contact").asInt() == 1;
            }
        });
    }

    @Test
    public void reportingTheAskerNeedsAReasonAndIsRemembered() {
        ActivityController<AskerInfoActivity> screen = openConsultation("13900100003");
        AskerInfoActivity asker = screen.get();
        asker.findViewById(R.id.tv_report).performClick();
        ReportAskerActivity report = Robolectric.buildActivity(ReportAskerActivity.class,
                shadowOf(asker).getNextStartedActivity()).setup().get();
        View commit = report.findViewById(R.id.btn_commit);
        // Commit stays unclickable after ticking reason 5 alone; it becomes usable only once the
        // other-reason text is filled in.
        assertFalse(commit.isClickable());
        report.findViewById(R.id.cb_reason_5).performClick();
        assertFalse(commit.isClickable());
        ((TextView) report.findViewById(R.id.et_other_reason)).setText("号码是空号");
        commit.performClick();
        waitUntil(toastIs("举报成功"));
        // The server stores the typed text as the report content.
        assertEquals("号码是空号", ApiServer.consultations("13900100003").get(11).path("report_content").asText());

        // Pausing and resuming makes the asker screen show its label as already reported.
        screen.pause().resume();
        assertEquals("已举报", ((TextView) asker.findViewById(R.id.tv_report)).getText().toString());
    }
}
