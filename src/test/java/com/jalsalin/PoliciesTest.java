/*
 * Robolectric tests that drive the policy screens through their views and check the results both
 * on screen and in the policies ApiServer holds for the logged-in phone number. The customer page
 * opens the policy list, and a tapped row or the add button opens the detail screen. Tests seed
 * policies with APIClient.policyCreate before a screen opens, so each of them logs in first and
 * waits for the create call to succeed. Screens load asynchronously, so checks poll with waitUntil
 * on a Callable instead of sleeping. The picker helpers at the end read a wheel's current value
 * from its child 1 and step it by tapping child 0 or 2.
 */
package com.jalsalin;

import static com.jalsalin.NotesTest.customer;
import static com.jalsalin.NotesTest.open;
import static com.jalsalin.NotesTest.picture;
import static com.jalsalin.NotesTest.pickPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalsalin.ui.activity.CustomerDetailActivity;
import com.jalsalin.ui.activity.ImageBrowserActivity;
import com.jalsalin.ui.activity.PolicyDetailActivity;
import com.jalsalin.ui.activity.PolicyListActivity;
import com.jalsalin.ui.views.datepicker.MonthPickerDialog;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import server.ApiServer;

/** Policies. */
@RunWith(RobolectricTestRunner.class)
public class PoliciesTest extends AppTestBase {

    /** The customer's page lists the customer's policies. */
    @Test
    public void customerPageListsPolicies() throws Exception {
        loginAs("13900000030");
        ContactsData customer = customer("13900000030", "王小明");
        seedPolicy(customer, "平安福", "5000");
        seedPolicy(customer, "金越年金", "12000");
        PolicyListActivity list = policies(customer);
        assertEquals("王小明的保单", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        // The expected order puts the policy seeded second at the top. Both order and count must
        // match before the wait ends.
        waitUntil(rowsAre(list, "金越年金 12000", "平安福 5000"));
    }

    /** A policy is added with a reminder day from the month picker and a picture. */
    @Test
    public void policyIsAdded() throws Exception {
        loginAs("13900000031");
        ContactsData customer = customer("13900000031", "王小明");
        PolicyListActivity list = policies(customer);
        list.findViewById(R.id.btn_add).performClick();
        PolicyDetailActivity add = Robolectric.buildActivity(PolicyDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.edtv_policy_name)).setText("平安福");
        ((EditText) add.findViewById(R.id.edtv_policy_price)).setText("5000");
        // The reminder field opens a DialogFragment tagged "date". idle lets the fragment
        // transaction run so the lookup below finds it.
        add.findViewById(R.id.edtv_policy_push_date).performClick();
        idle();
        View picker = ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("date")).getDialog()
                .findViewById(R.id.date_month);
        // The wheel's value before and after one step must differ, which shows the synthetic tap
        // really moved it.
        String today = value(picker);
        tapNext((ViewGroup) picker);
        String month = value(picker);
        assertFalse(today.equals(month));
        // The day wheel is a sibling of the month wheel, and the confirm button sits one level
        // above them, so both are reached through getParent.
        String day = value(((View) picker.getParent()).findViewById(R.id.date_day));
        ((View) picker.getParent().getParent()).findViewById(R.id.btn_dialog_confirm).performClick();
        // The field holds only month and day joined by a hyphen, such as "03-31", and the same
        // string is sent as push_time.
        assertEquals(month + "-" + day, ((TextView) add.findViewById(R.id.edtv_policy_push_date)).getText().toString());
        add.findViewById(R.id.iv_policy_add).performClick();
        pickPicture(add);
        assertEquals(1, ((ViewGroup) add.findViewById(R.id.lv_policy_image)).getChildCount());
        add.findViewById(R.id.tv_title_action).performClick();
        waitUntil(toastIs("创建成功，即将返回上一页"));
        // The screen finishes a little after the success toast. Idling the main looper for 300 ms
        // lets that delayed finish run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(add.isFinishing());
        JsonNode policy = ApiServer.policies("13900000031").get(0);
        assertEquals("平安福", policy.get("policy_name").asText());
        assertEquals("5000", policy.get("policy_pay").asText());
        assertEquals(month + "-" + day, policy.get("push_time").asText());
        // The picture chosen by pickPicture becomes the first attachment, and a nonempty file
        // behind its URL shows the upload carried bytes.
        assertTrue(ApiServer.fileBytes(policy.get("policy_attachment1_url").asText()).length > 0);
    }

    /** With the year hidden, February's 29-day limit goes with February, and the choice outlives a rotation. */
    @Test
    public void reminderPickerFollowsTheMonthAndKeepsItsChoiceOverRotation() throws Exception {
        // No login or customer is needed here, because only the picker and the field are exercised
        // and nothing is saved.
        ActivityController<PolicyDetailActivity> screen = Robolectric.buildActivity(PolicyDetailActivity.class,
                new Intent().putExtra("cid", 1)).setup();
        screen.get().findViewById(R.id.edtv_policy_push_date).performClick();
        idle();
        ViewGroup month = picker(screen.get(), R.id.date_month), day = picker(screen.get(), R.id.date_day);
        // Both loops are bounded (31 and 12 steps) so a wheel that never shows the target cannot
        // spin forever. The day is set to 01 first so that stepping up from it lands on the
        // month's last day.
        for (int i = 0; i < 31 && !value(day).equals("01"); i++) tapNext(day);
        for (int i = 0; i < 12 && !value(month).equals("02"); i++) tapNext(month);
        // Month goes from 02 to 03, then tapping above day 01 wraps to March's last day, 31. Had
        // the day range kept February's 29 days, the wrap would show 29.
        tapNext(month);
        tap(day, 0);
        assertEquals("03", value(month));
        assertEquals("31", value(day));

        // recreate destroys and rebuilds the activity the way a rotation does. The restored dialog
        // must still show 03 and 31.
        screen.recreate();
        idle();
        assertEquals("03", value(picker(screen.get(), R.id.date_month)));
        assertEquals("31", value(picker(screen.get(), R.id.date_day)));
        ((View) picker(screen.get(), R.id.date_day).getParent().getParent()).findViewById(R.id.btn_dialog_confirm).performClick();
        // Confirming after recreation must write into the new activity's field, so the restored
        // dialog is wired to the new screen.
        assertEquals("03-31", ((TextView) screen.get().findViewById(R.id.edtv_policy_push_date)).getText().toString());
    }

    /** With a latest date set, another year keeps the chosen month and day. */
    @Test
    public void anotherYearKeepsTheChosenMonthAndDay() {
        // The dialog is shown on its own with a listener that records what confirm reports,
        // independent of the policy field.
        PolicyDetailActivity add = Robolectric.buildActivity(PolicyDetailActivity.class, new Intent().putExtra("cid", 1)).setup().get();
        final int[] set = new int[3];
        MonthPickerDialog dialog = MonthPickerDialog.newInstance((d, y, m, dd) -> {
            set[0] = y;
            set[1] = m;
            set[2] = dd;
        }, 2020, 4, 10);
        // The latest date, 2024-5-15, is after the start date. Stepping the year back must not
        // pull the month or day toward 5 or 15.
        dialog.setMaxDate(2024, 5, 15);
        dialog.show(add.getSupportFragmentManager(), "latest");
        idle();
        ViewGroup year = (ViewGroup) dialog.getDialog().findViewById(R.id.date_year);
        tap(year, 0);
        dialog.getDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        // One tap above the year goes from 2020 to 2019, and month 4 and day 10 come back exactly
        // as passed in.
        assertEquals("2019 4 10", set[0] + " " + set[1] + " " + set[2]);
    }

    /** A policy needs a name and a premium. */
    @Test
    public void policyNeedsNameAndPremium() throws Exception {
        loginAs("13900000131");
        ContactsData customer = customer("13900000131", "王小明");
        PolicyDetailActivity add = Robolectric.buildActivity(PolicyDetailActivity.class,
                new Intent().putExtra("cid", customer.getCid())).setup().get();
        ((EditText) add.findViewById(R.id.edtv_policy_name)).setText("  ");
        // A name of only spaces counts as empty, so the first complaint is about the name. Once a
        // name is set, the next complaint is about the premium, which was never filled.
        add.findViewById(R.id.tv_title_action).performClick();
        assertEquals("请输入保险名称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edtv_policy_name)).setText("平安福");
        add.findViewById(R.id.tv_title_action).performClick();
        assertEquals("请输入保费金额", ShadowToast.getTextOfLatestToast());
        idle();
        // After idling, the server still has no policy, so neither rejected tap sent a create
        // request.
        assertEquals(0, ApiServer.policies("13900000131").size());
    }

    /** A policy opens read-only, shows its pictures, and is edited after "编辑". */
    @Test
    public void policyIsViewedAndEdited() throws Exception {
        loginAs("13900000032");
        ContactsData customer = customer("13900000032", "王小明");
        seedPolicy(customer, "平安福", "5000", picture());
        PolicyDetailActivity detail = detail(policies(customer));
        EditText price = (EditText) detail.findViewById(R.id.edtv_policy_price);
        assertFalse(price.isEnabled());
        ViewGroup images = (ViewGroup) detail.findViewById(R.id.lv_policy_image);
        ((ViewGroup) images.getChildAt(0)).getChildAt(0).performClick();
        // In read-only mode the first child of an image tile opens ImageBrowserActivity with every
        // attachment URL. With one picture the browser shows position "1/1".
        Intent view = shadowOf(detail).getNextStartedActivity();
        String url = ApiServer.policies("13900000032").get(0).get("policy_attachment1_url").asText();
        assertEquals(Arrays.asList(url), view.getSerializableExtra("image_urls"));
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, view).setup().get();
        assertEquals("1/1", ((TextView) browser.findViewById(R.id.tv_image_index)).getText().toString());

        // The title action works as a toggle here: the first tap unlocks the fields and the second
        // saves.
        detail.findViewById(R.id.tv_title_action).performClick();
        price.setText("6000");
        ((ViewGroup) images.getChildAt(0)).getChildAt(1).performClick();
        // The tile's second child removed the picture, so the saved policy's first attachment URL
        // comes back empty.
        detail.findViewById(R.id.tv_title_action).performClick();
        waitUntil(toastIs("更新成功，即将返回上一页"));
        JsonNode policy = ApiServer.policies("13900000032").get(0);
        assertEquals("6000", policy.get("policy_pay").asText());
        assertEquals("", policy.get("policy_attachment1_url").asText());
    }

    /** After "编辑" a policy is deleted once confirmed. */
    @Test
    public void policyIsDeleted() throws Exception {
        loginAs("13900000033");
        ContactsData customer = customer("13900000033", "王小明");
        seedPolicy(customer, "平安福", "5000");
        PolicyDetailActivity detail = detail(policies(customer));
        // The delete button stays hidden until the title action has switched the screen into
        // editing.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_delete).getVisibility());
        detail.findViewById(R.id.tv_title_action).performClick();
        detail.findViewById(R.id.btn_delete).performClick();
        // Only the confirmation dialog's positive button sends the delete. The policy is gone only
        // after that.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(toastIs("删除成功，即将返回上一页"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(detail.isFinishing());
        assertEquals(0, ApiServer.policies("13900000033").size());
    }

    /** A policy list that cannot be fetched, with nothing cached, shows the fail view in place of the spinner. */
    @Test
    public void unreachedPolicyListShowsTheFailView() throws Exception {
        loginAs("13900004008");
        CustomerDetailActivity page = open(customer("13900004008", "王小明"));
        page.findViewById(R.id.tv_policy).performClick();
        // Going offline after the tap but before the list is built makes the list's own fetch
        // fail. The new customer has nothing cached to fall back on.
        offline(true);
        final PolicyListActivity list = Robolectric.buildActivity(PolicyListActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        waitUntil(() -> "加载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, list.findViewById(R.id.view_status_loading).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.view_status_loadfail).getVisibility());
    }

    /** A policy with three pictures opened for editing offers no fourth. */
    @Test
    public void editablePolicyWithThreePicturesHasNoAddTile() throws Exception {
        loginAs("13900004009");
        ContactsData customer = customer("13900004009", "王小明");
        seedPolicy(customer, "平安福", "5000", picture(), picture(), picture());
        PolicyListActivity list = policies(customer);
        waitUntil(rowsAre(list, "平安福 5000"));
        row(list, 0).performClick();
        // The row's intent gets edit_able set, so the detail screen opens editable. Three tiles
        // with the add tile gone show the three-picture cap.
        Intent edit = shadowOf(list).getNextStartedActivity().putExtra("edit_able", true);
        PolicyDetailActivity detail = Robolectric.buildActivity(PolicyDetailActivity.class, edit).setup().get();
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.lv_policy_image)).getChildCount());
        assertEquals(View.GONE, detail.findViewById(R.id.view_policy_add).getVisibility());
    }

    // ---- helpers ----

    static void seedPolicy(ContactsData customer, String name, String pay, String... pictures) throws Exception {
        // Every seeded policy gets the fixed reminder "03-15". The customer id is sent as a
        // string.
        ContentValues cv = new ContentValues();
        cv.put("policy_name", name);
        cv.put("policy_pay", pay);
        cv.put("push_time", "03-15");
        cv.put("cid", "" + customer.getCid());
        final BaseHttpResponseHandler handler = new BaseHttpResponseHandler();
        APIClient.policyCreate(cv, new ArrayList<String>(Arrays.asList(pictures)), handler);
        // Creation succeeds when the handler's error code reads 0, and seeding blocks until then,
        // so later screens see the policy.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return handler.getErrorCode() == 0;
            }
        });
    }

    /** The policy list as the customer's page opens it. */
    static PolicyListActivity policies(ContactsData customer) {
        CustomerDetailActivity page = open(customer);
        page.findViewById(R.id.tv_policy).performClick();
        return Robolectric.buildActivity(PolicyListActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    /** The first policy of the list, opened with a tap. */
    static PolicyDetailActivity detail(PolicyListActivity list) {
        waitUntil(rowsAre(list, "平安福 5000"));
        row(list, 0).performClick();
        return Robolectric.buildActivity(PolicyDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /**
     * A RecyclerView has no children until it is measured and laid out. A 480 by 4000 pixel layout
     * binds every row of a short list, and getChildAt past the last row returns null, which ends
     * the loop in rowsAre.
     */
    static View row(PolicyListActivity list, int position) {
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recylerView);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 4000);
        return rv.getChildAt(position);
    }

    /**
     * Each poll lays the list out again and builds "name price" strings, such as "平安福 5000", so it
     * always reflects the latest adapter data.
     */
    static Callable<Boolean> rowsAre(final PolicyListActivity list, final String... rows) {
        return new Callable<Boolean>() {
            public Boolean call() {
                ArrayList<String> shown = new ArrayList<String>();
                for (int i = 0; row(list, i) != null; i++) {
                    View shownRow = row(list, i);
                    shown.add(((TextView) shownRow.findViewById(R.id.tv_name)).getText() + " "
                            + ((TextView) shownRow.findViewById(R.id.tv_price)).getText());
                }
                return shown.equals(Arrays.asList(rows));
            }
        };
    }

    /** Taps the value shown below the current one, as a finger would. */
    static void tapNext(ViewGroup picker) {
        tap(picker, 2);
    }

    /** Taps the picker's value above (0) or below (2) the current one. */
    static void tap(ViewGroup picker, int child) {
        // A down and an up at the same point, 50 ms apart, make a tap and not a fling. The y is
        // the child's vertical centre: a child with top 100 and height 60 is tapped at 130.
        View next = picker.getChildAt(child);
        long now = SystemClock.uptimeMillis();
        float y = next.getTop() + next.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** A picker of the shown reminder dialog. */
    static ViewGroup picker(PolicyDetailActivity screen, int id) {
        // The fragment is looked up by its "date" tag on every call, so after recreate the
        // restored instance is found and not the destroyed one.
        return (ViewGroup) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("date")).getDialog().findViewById(id);
    }

    /**
     * The middle child, index 1, holds the wheel's current value, with its neighbours above and
     * below.
     */
    static String value(View picker) {
        return ((TextView) ((ViewGroup) picker).getChildAt(1)).getText().toString();
    }
}
