/*
 * Robolectric tests of the customer screens: the list, detail, create, profile, card scan and
 * contact import. Each is checked against both the ApiServer backend and the local DatabaseUtils
 * book. login() must run first in every test, because it stores the phone in the static me, which
 * seed(), server() and deleted() use to read that user's customers on the backend. Customers are
 * seeded through APIClient, so screens see them only after syncing. Each next screen is followed
 * by reading the started intent and building its activity with open(). Card scans and contact
 * imports read the two content providers declared here, which each test registers with
 * setupContentProvider.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalsalin.ui.activity.CertificateInputActivity;
import com.jalsalin.ui.activity.CustomerCreate;
import com.jalsalin.ui.activity.CustomerCreateSuccess;
import com.jalsalin.ui.activity.CustomerDetailActivity;
import com.jalsalin.ui.activity.CustomerListActivity;
import com.jalsalin.ui.activity.CustomerProfileActivity;
import com.jalsalin.ui.activity.CustomerUnCertifiedActivity;
import com.jalsalin.ui.activity.ImportContactsActivity;
import com.jalsalin.ui.activity.NameCardScanRes;
import com.jalsalin.ui.activity.WebViewActivity;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpConstants;
import com.jalsalin.utils.http.LoginHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import server.ApiServer;

/** Customers from the records tab. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest extends AppTestBase {

    /** Server customers reach the list grouped by initial; the search box filters it; deletions elsewhere sync. */
    @Test
    public void listSyncsAndSearchFilters() throws Exception {
        login("13900000016");
        seed("王小明", "13811110001");
        int cid = seed("李雷", "13811110002");
        CustomerListActivity list = openList();
        // Rows are grouped by initial: each group is led by a header row with its letter, and
        // groups come in letter order, so L comes before W.
        waitUntil(rowsAre(list, "L", "李雷", "W", "王小明"));
        View bar = list.findViewById(R.id.sidebar);
        // A down event at y = height - 1, the sidebar's bottom row, is expected to show W in the
        // index view.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() - 1, 0));
        assertEquals("W", text(list, R.id.tv_customer_index));

        ((EditText) list.findViewById(R.id.et_list_search)).setText("小明");
        // Typing filters at once, with no wait; the remaining match keeps its group header.
        assertEquals(Arrays.asList("W", "王小明"), rows(list));
        list.findViewById(R.id.btn_list_clear).performClick();
        assertEquals(Arrays.asList("L", "李雷", "W", "王小明"), rows(list));

        // The delete goes straight to the backend, as from another device; the list only drops the
        // customer after it is opened again and syncs.
        APIClient.customerDelete(cid, new BaseHttpResponseHandler());
        waitUntil(deleted(cid));
        list = openList();
        waitUntil(rowsAre(list, "W", "王小明"));
    }

    /** A row opens the customer; the phone opens the dialer; no phone shows a hint and dials nothing. */
    @Test
    public void viewCustomerAndDial() throws Exception {
        login("13900000017");
        int cid = seed("王小明", "13811110001");
        // An empty phone string gives a customer without any contact number.
        seed("李雷", "");
        CustomerListActivity list = openList();
        waitUntil(rowsAre(list, "L", "李雷", "W", "王小明"));

        Activity detail = open(clickRow(list, "王小明"));
        assertEquals(CustomerDetailActivity.class, detail.getClass());
        assertEquals("王小明", text(detail, R.id.tv_name));
        detail.findViewById(R.id.tv_phone).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13811110001", dial.getDataString());

        Activity none = open(clickRow(list, "李雷"));
        // Without a phone, the field shows a hint and tapping it starts no activity.
        assertEquals("暂未添加联系方式哦", text(none, R.id.tv_phone));
        none.findViewById(R.id.tv_phone).performClick();
        assertNull(shadowOf(none).getNextStartedActivity());

        // Deleted from the local book while shown (as by a sync): the screen keeps its customer.
        ActivityController<CustomerDetailActivity> shown =
                Robolectric.buildActivity(CustomerDetailActivity.class, clickRow(list, "王小明")).setup();
        // Removing the row from the local book while the screen is shown must not empty it. After
        // two pause and resume rounds, the policy link still carries the customer that was opened.
        db().customerDeleteByCid(cid);
        shown.pause().resume().pause().resume();
        shown.get().findViewById(R.id.tv_policy).performClick();
        assertEquals("王小明", ((ContactsData) shadowOf(shown.get()).getNextStartedActivity().getSerializableExtra("customer")).getName());
    }

    /** An empty list's 添加客户 > 手动创建; the name is required; the customer is stored on the server and here. */
    @Test
    public void createCustomerByHand() throws Exception {
        login("13900000018");
        final CustomerListActivity list = openList();
        // A new user has no customers, so the list shows its empty view with its own add button.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewById(R.id.view_list_empty).getVisibility() == View.VISIBLE;
            }
        });
        list.findViewById(R.id.btn_add).performClick();
        FragmentActivity create = open(menu(list, R.id.menu_input));
        assertEquals(CustomerCreate.class, create.getClass());

        type(create, R.id.edtv_customer_phone1, "13822220001");
        // With only a phone typed, saving stops at the missing name with a toast and starts
        // nothing.
        create.findViewById(R.id.tv_title_action).performClick();
        assertEquals("请填写客户姓名", ShadowToast.getTextOfLatestToast());

        // Back with unsaved input asks before discarding; the negative button keeps the form, so
        // typing can go on.
        create.onBackPressed();
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前资料未保存，确定放弃吗？", shadowOf(discard).getMessage().toString());
        discard.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        type(create, R.id.edtv_customer_name, "韩梅梅");
        type(create, R.id.edtv_customer_email, "han@example.com");
        type(create, R.id.edtv_customer_company_name, "星辰保险");
        create.findViewById(R.id.edtv_customer_gender).performClick();
        // Gender is chosen in a dialog fragment; radio_gender_0 displays 女 and is stored on the
        // backend as 0.
        dialog(create, "fragment_gender").<RadioGroup>findViewById(R.id.radioGroup1).check(R.id.radio_gender_0);
        assertEquals("女", text(create, R.id.edtv_customer_gender));
        create.findViewById(R.id.tv_title_action).performClick();
        // The success screen starts only after the backend has answered, and it receives the new
        // customer's open_cid.
        Intent success = waitForActivity(create);
        assertEquals(CustomerCreateSuccess.class.getName(), success.getComponent().getClassName());

        JsonNode customer = server("韩梅梅");
        assertEquals("13822220001", customer.get("customer_phone_1").asText());
        assertEquals("han@example.com", customer.get("customer_email").asText());
        assertEquals("星辰保险", customer.get("customer_company").asText());
        assertEquals(0, customer.get("customer_gender").asInt());
        assertEquals(customer.get("open_cid").asText(), success.getStringExtra("open_cid"));
        // The customer is also written to the local book under the cid the backend assigned.
        assertEquals("韩梅梅", db().customerFetchByCid(customer.get("cid").asInt()).getName());
    }

    /** 新增 > 扫描名片: the camera's picture is read by the recognition server and fills in the create form; a card with nothing readable fails. */
    @Test
    public void scanBusinessCard() throws Exception {
        login("13900000019");
        // Registers Media under the media store authority, which the camera intent's file handling
        // goes through.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        CustomerListActivity list = openList();
        // scan() draws these lines onto the photo file the camera intent asked for, and answers
        // the scan screen while recognition runs.
        Activity scan = scan(list, "张伟明", "东方保险有限公司", "13912345678", "zhang@example.com");
        assertEquals("正在识别名片...", text(scan, R.id.tv_status));

        // The wait allows 120 s, eight rounds of 15 s, before the filled-in create form must have
        // started.
        Activity create = open(waitForActivity(scan, 120));
        assertEquals("张伟明", text(create, R.id.edtv_customer_name));
        assertEquals("13912345678", text(create, R.id.edtv_customer_phone1));
        assertEquals("zhang@example.com", text(create, R.id.edtv_customer_email));
        assertEquals("东方保险有限公司", text(create, R.id.edtv_customer_company_name));
        create.findViewById(R.id.tv_title_action).performClick();
        waitForActivity(create);
        assertEquals("zhang@example.com", server("张伟明").get("customer_email").asText());
        // The card carries no gender, and the customer is stored with gender 2.
        assertEquals(2, server("张伟明").get("customer_gender").asInt());

        // A card with no lines has nothing to read, so the scan shows its failure toast and
        // finishes instead of opening the form.
        Activity blank = scan(list);
        waitUntil(toastIs("识别失败，请重试"));
        assertTrue(blank.isFinishing());
    }

    /** Detail > 资料 > 编辑: the name and a quality answer are changed and saved. */
    @Test
    public void editProfileAndQualityAnswers() throws Exception {
        login("13900000020");
        int cid = seed("王小明", "13811110001");
        // The quality answer is sent straight to the backend, so the profile shows it as loaded
        // data rather than as an edit.
        ApiServer.submitQuality(me, cid, Collections.singletonMap("income", 11));
        CustomerListActivity list = openList();
        waitUntil(rowsAre(list, "W", "王小明"));
        Activity detail = open(clickRow(list, "王小明"));
        detail.findViewById(R.id.tv_profile).performClick();
        FragmentActivity profile = open(shadowOf(detail).getNextStartedActivity());
        assertEquals(CustomerProfileActivity.class, profile.getClass());
        View answer = ((android.view.ViewGroup) profile.findViewById(R.id.view_customer_profile_container)).getChildAt(0);
        assertEquals("10万以下", text(answer, R.id.edtv_customer_profile_value));

        // The title action switches the profile into editing; the next tap on it saves.
        profile.findViewById(R.id.tv_title_action).performClick();
        type(profile, R.id.edtv_customer_name, "王大明");
        answer.performClick();
        // Choice 3 of the income dialog displays as 50万以上, and the saved JSON is then checked for
        // an aid of 14.
        dialog(profile, "quality_income").<RadioGroup>findViewById(R.id.radioGroup1).check(3);
        assertEquals("50万以上", text(answer, R.id.edtv_customer_profile_value));
        profile.findViewById(R.id.tv_title_action).performClick();
        waitUntil(toastIs("已保存，将自动返回上一页"));

        JsonNode customer = server("王大明");
        assertTrue(customer.get("customer_quality_result_json").asText().contains("\"aid\":14"));
        // Reopened from the detail, which reloads the customer from the local book.
        ActivityController<CustomerProfileActivity> again = Robolectric.buildActivity(CustomerProfileActivity.class,
                new Intent(detail, CustomerProfileActivity.class).putExtra("customer", db().customerFetchByCid(cid))).setup();
        View shown = ((android.view.ViewGroup) again.get().findViewById(R.id.view_customer_profile_container)).getChildAt(0);
        assertEquals("50万以上", text(shown, R.id.edtv_customer_profile_value));
        // Reading the local book after the save shows that the backend's score and the new name
        // reached it too.
        assertEquals(customer.get("customer_quality_score").asInt(), db().customerFetchByCid(cid).getQualityScore());
        assertEquals("王大明", db().customerFetchByCid(cid).getName());

        // The answer's dialog outlives the screen's recreation (as on rotation) and sets the new screen's row.
        again.get().findViewById(R.id.tv_title_action).performClick();
        shown.performClick();
        dialog(again.get(), "quality_income");
        // The dialog is looked up before recreate to make sure it is showing. The row is fetched
        // again afterwards, because the old one belonged to the destroyed screen.
        again.recreate();
        dialog(again.get(), "quality_income").<RadioGroup>findViewById(R.id.radioGroup1).check(0);
        shown = ((android.view.ViewGroup) again.get().findViewById(R.id.view_customer_profile_container)).getChildAt(0);
        assertEquals("10万以下", text(shown, R.id.edtv_customer_profile_value));
    }

    /** Long press > 删除 > 确定 removes the customer on the server and from the list. */
    @Test
    public void deleteFromLongPress() throws Exception {
        login("13900000021");
        seed("王小明", "13811110001");
        int cid = seed("李雷", "13811110002");
        CustomerListActivity list = openList();
        waitUntil(rowsAre(list, "L", "李雷", "W", "王小明"));

        ListView lv = (ListView) list.findViewById(R.id.lv_customer);
        int position = rows(list).indexOf("李雷");
        // The long-click listener is called directly, with the row view built for that position.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(position, null, lv), position, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's delete item is fired through its shadow listener, and the confirmation
        // dialog follows.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(rowsAre(list, "W", "王小明"));
        // A confirmed delete marks the customer is_del 1 on the backend and removes it from the
        // local book.
        assertTrue(deleted(cid).call());
        assertNull(db().customerFetchByCid(cid));
    }

    /** A delete the server refuses, or that does not reach it, keeps the customer here. */
    @Test
    public void failedDeleteKeepsTheCustomer() throws Exception {
        login("13900004001");
        int cid = seed("李雷", "13811110002");
        CustomerListActivity list = openList();
        waitUntil(rowsAre(list, "L", "李雷"));

        // With the session expired, the backend refuses the delete. The toast is matched only by
        // its start, since more text may follow.
        ApiServer.expireSessions(me);
        ListView lv = (ListView) list.findViewById(R.id.lv_customer);
        // Position 1 is the customer row; position 0 is the L header.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(1, null, lv), 1, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("删除失败"));
        assertEquals(Arrays.asList("L", "李雷"), rows(list));
        assertNotNull(db().customerFetchByCid(cid));

        // Offline, the delete never reaches the backend. The toast asks to retry, the local row
        // stays, and the backend record is not marked deleted.
        offline(true);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(1, null, lv), 1, 0);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "删除失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(db().customerFetchByCid(cid));
        assertFalse(deleted(cid).call());
    }

    /** A customer handed to the create screen (as from a scanned card) shows and saves its home address and remark. */
    @Test
    public void prefilledCustomerKeepsHomeAddressAndRemark() throws Exception {
        login("13900004002");
        ContactsData card = new ContactsData();
        card.setName("张伟明");
        card.setHomeAddr("朝阳区幸福路1号");
        card.setRemark("老客户介绍");
        // The create screen is opened with a customer already in its extras, not from the list.
        Activity create = open(new Intent(RuntimeEnvironment.getApplication(), CustomerCreate.class).putExtra("customer", card));
        assertEquals("朝阳区幸福路1号", text(create, R.id.edtv_customer_home_addr));
        assertEquals("老客户介绍", text(create, R.id.edtv_customer_remark));
        create.findViewById(R.id.tv_title_action).performClick();
        waitForActivity(create);
        assertEquals("朝阳区幸福路1号", server("张伟明").get("customer_home_address").asText());
        assertEquals("老客户介绍", server("张伟明").get("customer_remark").asText());
    }

    /** Tapping 导入 again before the screen closes saves no contact twice. */
    @Test
    public void secondImportTapSavesNothingTwice() throws Exception {
        login("13900004003");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The import list is ready once its adapter reports 4 rows.
        final Activity imp = open(addMenu(openList(), R.id.menu_import));
        final ListView lv = (ListView) imp.findViewById(R.id.lv_contacts);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() != null && lv.getAdapter().getCount() == 4;
            }
        });
        // Row 3 is ticked; the count of 张三 below shows which contact it imports.
        lv.getAdapter().getView(3, null, lv).findViewById(R.id.layout_checkbox).performClick();
        imp.findViewById(R.id.tv_import).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The progress text reports one customer imported once the import has finished.
                return text(imp, R.id.tv_pb).equals("本次导入1个客户");
            }
        });
        // By the second tap the selection is already cleared, so it only shows the nothing-chosen
        // toast. The loop counts every local record named 张三 to prove there is exactly one.
        imp.findViewById(R.id.tv_import).performClick();
        idle();
        int saved = 0;
        for (ContactsData d : db().findAll(ContactsData.class)) {
            saved += "张三".equals(d.getName()) ? 1 : 0;
        }
        assertEquals(1, saved);
        assertEquals("没有选取需要导入的联系人哦！", ShadowToast.getTextOfLatestToast());
    }

    /** The card scan recreated while the camera runs keeps the photo and does not open the camera again. */
    @Test
    public void scanRecreatedKeepsThePhoto() throws Exception {
        login("13900004004");
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ActivityController<NameCardScanRes> scan = Robolectric.buildActivity(NameCardScanRes.class,
                addMenu(openList(), R.id.menu_scan)).setup();
        // 100 ms of main-looper time lets the scan screen post its camera request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent camera = shadowOf(scan.get()).getNextStartedActivity();
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        drawCard(photo, "张伟明");
        // Recreating the scan screen after the photo was written, as on rotation, must keep the
        // file, and the new screen must not start the camera again.
        scan.recreate();
        assertTrue(photo.length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(scan.get()).getNextStartedActivity());
    }

    /** The quality test is a web page for a certified user; others are led to certification. */
    @Test
    public void qualityTestNeedsCertification() throws Exception {
        login("13900000022");
        CustomerListActivity list = openList();
        Activity create = open(addMenu(list, R.id.menu_input));
        type(create, R.id.edtv_customer_name, "韩梅梅");
        create.findViewById(R.id.tv_title_action).performClick();
        // Without certification, the success screen's test button leads to the uncertified screen,
        // and its confirm opens certification input.
        Activity success = open(waitForActivity(create));
        success.findViewById(R.id.btn_go_test).performClick();
        Activity uncertified = open(shadowOf(success).getNextStartedActivity());
        assertEquals(CustomerUnCertifiedActivity.class, uncertified.getClass());
        uncertified.findViewById(R.id.btn_confirm).performClick();
        assertEquals(CertificateInputActivity.class.getName(),
                shadowOf(uncertified).getNextStartedActivity().getComponent().getClassName());

        // After certify(), the same customer's quality test opens a web page whose URL ends with
        // the user's openId and the customer's open_cid.
        certify();
        list = openList();
        waitUntil(rowsAre(list, "H", "韩梅梅"));
        Activity detail = open(clickRow(list, "韩梅梅"));
        detail.findViewById(R.id.tv_qulity_test).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/customer/customer_quality/"
                + DaqubaoApplication.getInstance().getUserObject().getOpenId() + "/"
                + server("韩梅梅").get("open_cid").asText()));
    }

    /** 新增 > 从通讯录导入: chosen contacts are saved and uploaded; rows deleted here are deleted there. */
    @Test
    public void importContactsAndSync() throws Exception {
        login("13900000034");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // 赵六 exists on the backend. A local record with the same cid, status 0 and synced 1 is
        // then saved, and the sync is expected to mark it deleted on the backend.
        int gone = seed("赵六", "13844440001");
        ContactsData removed = new ContactsData("", DaqubaoApplication.getInstance().getUserObject().getUserId(),
                "赵六", "Z", "13844440001", "", "", "", "", gone, 1, 1);
        removed.setStatus(0);
        removed.setSynced(1);
        db().save(removed);

        CustomerListActivity list = openList();
        final Activity imp = open(addMenu(list, R.id.menu_import));
        assertEquals(ImportContactsActivity.class, imp.getClass());
        final ListView lv = (ListView) imp.findViewById(R.id.lv_contacts);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() != null && lv.getAdapter().getCount() == 4;
            }
        });
        // Importing with nothing chosen only shows a toast.
        imp.findViewById(R.id.tv_import).performClick();
        waitUntil(toastIs("没有选取需要导入的联系人哦！"));

        lv.getAdapter().getView(3, null, lv).findViewById(R.id.layout_checkbox).performClick();
        imp.findViewById(R.id.tv_import).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(imp, R.id.tv_pb).equals("本次导入1个客户");
            }
        });
        // The import starts the sync service. Robolectric only records that intent, so the service
        // is built with it and started by hand.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ContactsAsyncService.class, sync).create().startCommand(0, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JsonNode customer = server("张三");
                return customer != null && deleted(gone).call();
            }
        });
        // Only the ticked contact is uploaded, and the other contact with a phone stays off the
        // backend. The uploaded one has gender 2, since none was given.
        assertNull(server("李四"));
        assertEquals("13833330001", server("张三").get("customer_phone_1").asText());
        assertEquals(2, server("张三").get("customer_gender").asInt());
        // The sync writes the uploaded contact back into the local book under the backend's cid.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ContactsData local = db().customerFetchByCid(server("张三").get("cid").asInt());
                return local != null && local.getName().equals("张三");
            }
        });
    }

    // ---- helpers ----

    /** The phone of the user logged in. */
    private static String me;

    /**
     * Sets me before logging in, so every later backend lookup reads this user's customers; as a
     * static field it keeps the phone until the next login.
     */
    private static void login(String phone) {
        me = phone;
        loginAs(phone);
    }

    /** The phone's contacts: 李四 and 张三 with a phone each, 王五 without one. */
    public static class Contacts extends ContentProvider {
        /**
         * Each person is an id, a name and a phone; the third person's phone is null.
         */
        private static final String[][] PEOPLE = {{"1", "李四", "13833330002"}, {"2", "张三", "13833330001"}, {"3", "王五", null}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers the same three people for every URI, ignoring the selection, its arguments
            // and the order, and fills only the columns the caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] p : PEOPLE) {
                List<Object> row = new ArrayList<Object>();
                for (String column : projection) {
                    // Per column: the name; "1" or "0" for whether there is a phone; the phone
                    // itself; an email MIME type when there is no phone and a phone one otherwise;
                    // and the id for any other column, such as _ID or CONTACT_ID.
                    row.add(column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? p[1]
                            : column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER) ? (p[2] == null ? "0" : "1")
                            : column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? p[2]
                            : column.equals(ContactsContract.Data.MIMETYPE) ? (p[2] == null
                                    ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                                    : ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            : p[0]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's media store, as far as the camera intent uses it: a scanned file keeps its file URI. */
    public static class Media extends Contacts {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // Answers any call with a file URI under EXTRA_STREAM, built by taking arg as a path;
            // queries are inherited from Contacts.
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    /** A customer created on the server (as the user's other device would); answers its cid. */
    private static int seed(String name, String phone) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("customer_name", name);
        cv.put("customer_phone_1", phone);
        final BaseHttpResponseHandler handler = new BaseHttpResponseHandler();
        APIClient.customerCreate(cv, handler);
        // The handler's error code stays at ERROR_CODE_UNKNOWN until the answer arrives, and any
        // other value ends the wait. Only 0 passes, and on failure the backend's message becomes
        // the assertion text.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return handler.getErrorCode() != HttpConstants.ERROR_CODE_UNKNOWN;
            }
        });
        assertEquals(handler.getMessage(), 0, handler.getErrorCode());
        // The cid is looked up by name, so with two live customers of one name this answers the
        // first.
        return server(name).get("cid").asInt();
    }

    /** The live customer of that name on the server, or null. */
    private static JsonNode server(String name) {
        for (JsonNode c : ApiServer.customers(me)) {
            // Customers with is_del 1 are skipped; of several live ones with the name, the first
            // in the backend's order is answered.
            if (c.get("is_del").asInt() == 0 && c.get("customer_name").asText().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * True only when the backend has this cid and it is marked is_del 1; a cid the backend does
     * not know gives false. It is used as a wait condition and also called once directly.
     */
    private static Callable<Boolean> deleted(final int cid) {
        return new Callable<Boolean>() {
            public Boolean call() {
                for (JsonNode c : ApiServer.customers(me)) {
                    if (c.get("cid").asInt() == cid) {
                        return c.get("is_del").asInt() == 1;
                    }
                }
                return false;
            }
        };
    }

    /** The user's certification is approved on the server and the app reloads the user. */
    private static void certify() throws Exception {
        // Approval on the backend alone does not change the app's user. The user info is fetched
        // again and applied to the application's user object, which the screens read.
        ApiServer.reviewCertification(me, true);
        final LoginHandler handler = new LoginHandler();
        APIClient.getUserInfo(handler);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return handler.resObject != null;
            }
        });
        DaqubaoApplication.getInstance().getUserObject().setDataFromHttpResData(handler.resObject.data);
    }

    private static DatabaseUtils db() {
        // The application's local customer book, the one the sync and the screens write to.
        return DaqubaoApplication.getInstance().getDbUtil();
    }

    /** The customer list as the records tab opens it. */
    private static CustomerListActivity openList() {
        return (CustomerListActivity) open(new Intent(RuntimeEnvironment.getApplication(), CustomerListActivity.class));
    }

    @SuppressWarnings("unchecked")
    private static FragmentActivity open(Intent intent) {
        // Builds whatever activity the intent names, so callers need not know which screen a tap
        // starts. An unknown class becomes IllegalStateException, and a null intent fails with
        // NullPointerException.
        try {
            return Robolectric.buildActivity((Class<FragmentActivity>) Class.forName(intent.getComponent().getClassName()),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps 新增 in the list's title bar, then an entry of its menu; answers the screen it starts. */
    private static Intent addMenu(CustomerListActivity list, int entry) {
        list.findViewById(R.id.tv_title_action).performClick();
        return menu(list, entry);
    }

    private static Intent menu(CustomerListActivity list, int entry) {
        // The add menu is a dialog fragment tagged fragment_add. Tapping an entry starts a screen,
        // and its intent is answered, or null if nothing started.
        dialog(list, "fragment_add").findViewById(entry).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    private static View dialog(FragmentActivity activity, String tag) {
        // Idles first, so that a dialog shown just before has been committed to the fragment
        // manager; with no fragment under the tag, getView throws NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Taps the customer's row; answers the screen it starts. */
    private static Intent clickRow(CustomerListActivity list, String name) {
        ListView lv = (ListView) list.findViewById(R.id.lv_customer);
        // The position counts header rows too, because it is the index in rows().
        int position = rows(list).indexOf(name);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    private static Intent waitForActivity(Activity activity) {
        return waitForActivity(activity, 15);
    }

    private static Intent waitForActivity(final Activity activity, int seconds) {
        final Intent[] next = new Intent[1];
        // Runs seconds / 15 rounds of the base class wait: 15 gives one round and 120 gives eight.
        // A value under 15 gives none, which leaves only the final assertNotNull.
        for (int i = 0; i < seconds / 15 && next[0] == null; i++) {
            try {
                waitUntil(new Callable<Boolean>() {
                    public Boolean call() {
                        // The intent is kept in next[0], because getNextStartedActivity hands out
                        // each intent only once.
                        next[0] = shadowOf(activity).getNextStartedActivity();
                        return next[0] != null;
                    }
                });
            } catch (AssertionError e) {
                // waits another 15 s
            }
        }
        // The latest toast goes into the failure message, since a screen that starts nothing
        // usually says why in a toast.
        assertNotNull("no screen started; " + ShadowToast.getTextOfLatestToast(), next[0]);
        return next[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the list's rows: section headers and customer names. */
    private static List<String> rows(CustomerListActivity list) {
        ListView lv = (ListView) list.findViewById(R.id.lv_customer);
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = lv.getAdapter();
        // Until the adapter is set, the list reads as empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, lv);
            // Header rows have a null item and show their letter in tv_item_cate; customer rows
            // show the name in tv_name.
            out.add(text(row, adapter.getItem(i) == null ? R.id.tv_item_cate : R.id.tv_name));
        }
        return out;
    }

    private static Callable<Boolean> rowsAre(final CustomerListActivity list, final String... expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).equals(Arrays.asList(expected));
            }
        };
    }

    /** Opens the card scan from the list and answers its camera with a card of these lines; answers the scan screen. */
    private static Activity scan(CustomerListActivity list, String... lines) throws Exception {
        Activity scan = open(addMenu(list, R.id.menu_scan));
        assertEquals(NameCardScanRes.class, scan.getClass());
        // The scan screen posts its camera request, and 100 ms of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent camera = shadowOf(scan).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo goes to the path the camera intent named in EXTRA_OUTPUT; RESULT_OK is then
        // delivered to the scan screen as the camera's answer.
        drawCard(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), lines);
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
        return scan;
    }

    /** A business card photographed: large plain lines of text on white. */
    private static void drawCard(File file, String... lines) throws Exception {
        // A 1000 by 600 RGB picture is filled white and written in black 56-point text, one line
        // every 100 pixels from a baseline of 120, so four lines end at 420.
        BufferedImage card = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1000, 600);
        g.setColor(Color.BLACK);
        g.setFont(new Font("WenQuanYi Micro Hei", Font.PLAIN, 56));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 60, 120 + 100 * i);
        }
        // Creates the folder the camera path points into, in case it does not exist yet, then
        // writes the picture as JPEG.
        file.getParentFile().mkdirs();
        ImageIO.write(card, "jpg", file);
    }
}
