/*
 * Tests for the Me tab's screens, run under Robolectric against the test server `ApiServer`.
 * `meTab` and `openFromMe` open a screen, and `start` builds each further screen the app asks for
 * and files its controller in `SCREENS`. `answer` and `back` then use that controller to hand a
 * result back to the parent with Android's lifecycle order. `SCREENS` is static and shared, so it
 * is emptied before and after every test. Touch, layout, image and text-search helpers let the
 * tests tap profile rows, feed gallery photos and find views by their text.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalsalin.module.User;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.ui.activity.CertificateFailActivity;
import com.jalsalin.ui.activity.CertificateProgressActivity;
import com.jalsalin.ui.activity.CertificateInputActivity;
import com.jalsalin.ui.activity.CertificateSuccessActivity;
import com.jalsalin.ui.activity.CertificateVerifyActivity;
import com.jalsalin.ui.activity.CitySelectorActivity;
import com.jalsalin.ui.activity.ImagePickerActivity;
import com.jalsalin.ui.activity.InviteActivity;
import com.jalsalin.ui.activity.NameCardActivity;
import com.jalsalin.ui.activity.RegisterActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.activity.UserProfileActivity;
import com.jalsalin.utils.IoUtils;
import com.jalsalin.ui.adapter.CityListAdapter;
import com.jalsalin.utils.db.CityData;
import com.jalsalin.ui.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import server.ApiServer;

/** The Me tab's profile, name card, invitation and certification. */
@RunWith(RobolectricTestRunner.class)
public class MeTest extends AppTestBase {

    /**
     * Holds the last tab host opened by `meTab`, so tests can read its labels or its started
     * activities after navigating away.
     */
    static TabHostActivity host;

    /** Opens the tab host on its Me tab. */
    static TabHostActivity meTab() {
        // Index 3 in the tab bar is the Me tab.
        host = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        ((ViewGroup) host.findViewById(R.id.ll_tabs)).getChildAt(3).performClick();
        idle();
        // The empty loop drains every pending started-for-result activity, so the next
        // `getNextStartedActivityForResult` call returns only what a later tap starts.
        while (shadowOf(host).getNextStartedActivityForResult() != null) {
        }
        return host;
    }

    /** Opens the Me tab, taps the view and starts the screen the tap asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openFromMe(int viewId) {
        meTab().findViewById(viewId).performClick();
        // The child screen is started through `start`, so its controller is recorded and results
        // can later be routed through it.
        return (T) start(shadowOf(host).getNextStartedActivityForResult().intent);
    }

    @Before
    @After
    public void forgetScreensAndShares() {
        // Both static state and the share library's recorded platform and parameters would
        // otherwise leak from one test into the next.
        SCREENS.clear();
        ShareSDK.reset();
    }

    /**
     * Maps each activity opened through `start` to its controller; `answer` needs an entry here
     * for the parent, so parents must be opened through `start`.
     */
    static final Map<Activity, ActivityController<?>> SCREENS = new HashMap<>();

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            // The class is resolved from the intent's component name, so the intent must name an
            // explicit component.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // `setup` runs create, start, postCreate, resume and visible, so the returned activity
            // is fully shown.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            SCREENS.put(controller.get(), controller);
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Brings `parent` back with the answer to the screen it started for a result, as Android does. */
    static void answer(Activity parent, ShadowActivity.IntentForResult asked, int code, Intent data) {
        ActivityController<?> controller = SCREENS.get(parent);
        // The parent is paused, stopped and restarted before the result arrives, then resumed
        // afterwards. This mirrors Android delivering `onActivityResult` just before `onResume`,
        // and code that reloads data in `onResume` sees the new value only in this order.
        controller.pause().stop().restart();
        shadowOf(parent).receiveResult(asked.intent, code, data);
        controller.resume();
    }

    static void back(Activity parent, ShadowActivity.IntentForResult asked, Activity child) {
        // Forwards whatever result code and data the child set, including `RESULT_CANCELED` with
        // null data if the child set none.
        answer(parent, asked, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Runs what the main looper has due within the next 100 ms. */
    static void later() {
        // The clock advances by the full 100 ms, so delayed posts such as dialog commits or
        // deferred finishes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Measures and lays the list out again at its current size, so `findViewByPosition` returns
     * rows that exist. Without this the list may not have attached its row views yet.
     */
    static RecyclerView laidOut(UserProfileActivity profile) {
        RecyclerView rv = (RecyclerView) profile.findViewById(R.id.rv_profile);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv;
    }

    /** Taps row `position` of the profile list as a finger would, a moment after the last tap. */
    static void tapRow(UserProfileActivity profile, int position) {
        // Advancing the clock a full second first lets pending layout or animation finish and
        // keeps consecutive taps apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView rv = laidOut(profile);
        View row = rv.getLayoutManager().findViewByPosition(position);
        // Aims at the row's centre in the list's coordinates, the same space `dispatchTouchEvent`
        // on the list expects.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, so the list's own click
        // handling runs, not a direct `performClick`.
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static File image(int w, int h) throws Exception {
        File file = File.createTempFile("img", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // A blank bitmap is enough because only the pixel size matters. The profile tests rely on
        // 100x100 being refused and 400x300 being accepted.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Waits until the server stand-in's USERINFO of the phone has this value under the key. */
    static void serverHas(String phone, String key, String value) {
        // The update is asynchronous, so this polls; a missing key makes `get` return null, and
        // the poll then fails on that rather than waiting.
        waitUntil(() -> value.equals(ApiServer.userInfo(phone).get(key).asText()));
    }

    /** Avatar row, gallery pick of a w x h photo, the crop screen's default frame, back to the profile. */
    static void pickAvatar(UserProfileActivity profile, int w, int h) throws Exception {
        tapRow(profile, 0);
        // The row opens the image picker for a result; its request is kept so the picker's result
        // can be routed back to the profile.
        ShadowActivity.IntentForResult toPicker = shadowOf(profile).getNextStartedActivityForResult();
        Activity picker = start(toPicker.intent);
        picker.findViewById(R.id.btn_pick).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The picker's gallery request is answered with a file URI to the generated JPEG, the way
        // a gallery app would return it.
        answer(picker, gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(w, h))));
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        Activity cropper = start(crop.intent);
        // The crop screen shows a dialog while it loads the image, and pressing done before that
        // dialog hides would find nothing to crop.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitUntil(() -> cropper.isFinishing());
        // Results flow back innermost first, cropper to picker and then picker to profile,
        // matching how they were started.
        back(picker, crop, cropper);
        back(profile, toPicker, picker);
    }

    @Test
    public void changeAvatarThroughPickerAndCrop() throws Exception {
        // Each test logs in as its own phone number, so the server records that tests read do not
        // collide.
        loginAs("13900000036");
        UserProfileActivity profile = openFromMe(R.id.view_see_profile);
        pickAvatar(profile, 400, 300);
        waitUntil(toastIs("更新成功"));
        String url = ApiServer.userInfo("13900000036").get("avatar").asText();
        // The server's new avatar URL must also be the one the app keeps for the logged-in user,
        // so both sides were updated from the same answer.
        assertEquals(url, DaqubaoApplication.getInstance().getUserObject().getHeadUrl());
        assertNotNull(ApiServer.fileBytes(url));
    }

    /** Taps the row, types into the editor that opens, confirms and hands its answer back. */
    static void edit(UserProfileActivity profile, int row, String text) {
        tapRow(profile, row);
        ShadowActivity.IntentForResult next = shadowOf(profile).getNextStartedActivityForResult();
        // Checks that the tap started exactly one screen, so a single tap cannot open the editor
        // twice.
        assertNull(shadowOf(profile).getNextStartedActivityForResult());
        Activity editor = start(next.intent);
        ((EditText) editor.findViewById(R.id.et_input)).setText(text);
        editor.findViewById(R.id.btn_confirm).performClick();
        back(profile, next, editor);
    }

    @Test
    public void editNameDescriptionQqAndWeixin() {
        loginAs("13900000037");
        // Opens the profile through a different entry on the Me tab than the other tests use; both
        // lead to the same profile screen.
        UserProfileActivity profile = openFromMe(R.id.view_pannel);
        // Rows 1, 6, 7 and 8 are the name, description, QQ and WeChat editors in the profile list.
        edit(profile, 1, "张三丰");
        // Waiting for the first toast lets that update finish before the next edits; the rest are
        // checked on the server afterwards.
        waitUntil(toastIs("更新成功"));
        edit(profile, 6, "专注家庭保障规划");
        edit(profile, 7, "12345678");
        edit(profile, 8, "zsf_wx");
        serverHas("13900000037", "realname", "张三丰");
        serverHas("13900000037", "intro", "专注家庭保障规划");
        serverHas("13900000037", "qq", "12345678");
        serverHas("13900000037", "weixin", "zsf_wx");
        // Resolves to the row-reading `text` overload, because that one takes the more specific
        // `UserProfileActivity`.
        assertEquals("张三丰", text(profile, 1));
    }

    @Test
    public void profileChecksAvatarSizeAndTextLengths() throws Exception {
        loginAs("13900000137");
        UserProfileActivity profile = openFromMe(R.id.view_see_profile);
        // At 100x100 the photo is under the size the app accepts, so the upload is refused after
        // cropping.
        pickAvatar(profile, 100, 100);
        assertEquals("请上传大于128x128的头像，可以更好地展现你的形象哦", ShadowToast.getTextOfLatestToast());
        // A single character is below the two-character minimum the toast states, so the name is
        // refused. The one-character description below fails the same way.
        edit(profile, 1, "张");
        assertEquals("名字应为2-20个字符", ShadowToast.getTextOfLatestToast());
        edit(profile, 6, "好");
        assertEquals("描述应为2-100个字符", ShadowToast.getTextOfLatestToast());
        // Lets any request that might have been posted run before checking that the server still
        // has nulls for all three fields.
        idle();
        JsonNode info = ApiServer.userInfo("13900000137");
        assertTrue(info.get("realname").isNull() && info.get("intro").isNull() && info.get("avatar").isNull());

        tapRow(profile, 7);
        Activity qq = start(shadowOf(profile).getNextStartedActivityForResult().intent);
        EditText input = (EditText) qq.findViewById(R.id.et_input);
        // Fifteen digits is exactly the limit, so the warning toast already appears when the input
        // reaches it.
        input.setText("123456789012345");
        assertEquals("QQ号码不能超过15位", ShadowToast.getTextOfLatestToast());
        // A sixteenth digit is dropped, so the text stays at fifteen characters.
        input.append("6");
        assertEquals("123456789012345", input.getText().toString());
    }

    @Test
    public void uploadWeixinQrCode() throws Exception {
        loginAs("13900000038");
        UserProfileActivity profile = openFromMe(R.id.view_see_profile);
        tapRow(profile, 8);
        Activity editor = start(shadowOf(profile).getNextStartedActivityForResult().intent);
        // The QR code slot opens the gallery directly, with no crop step, unlike the avatar row.
        editor.findViewById(R.id.iv_qr_code).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        answer(editor, gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(300, 300))));
        waitUntil(toastIs("上传成功"));
        String url = ApiServer.userInfo("13900000038").get("weixin_qrcode").asText();
        assertEquals(url, DaqubaoApplication.getInstance().getUserObject().getWxQrCodeUrl());
        assertNotNull(ApiServer.fileBytes(url));
    }

    @Test
    public void changeGender() {
        loginAs("13900000039");
        UserProfileActivity profile = openFromMe(R.id.view_see_profile);
        tapRow(profile, 3);
        // Row 3 opens a gender dialog tagged `fragment_gender`; the first radio button must store
        // gender 1 on the server and show the matching label in the row.
        tapInDialog(profile, "fragment_gender", R.id.radio_gender_1);
        waitUntil(toastIs("更新成功"));
        assertEquals(1, ApiServer.userInfo("13900000039").get("gender").asInt());
        assertEquals("男", text(profile, 3));
    }

    @Test
    public void chooseCityBySearchAndByHotCity() {
        loginAs("13900000040");
        UserProfileActivity profile = openFromMe(R.id.view_see_profile);
        tapRow(profile, 4);
        ShadowActivity.IntentForResult next = shadowOf(profile).getNextStartedActivityForResult();
        Activity cities = start(next.intent);
        ((EditText) cities.findViewById(R.id.et_city_list_search)).setText("深");
        ListView list = (ListView) cities.findViewById(R.id.lv_city);
        waitUntil(() -> findText(list, "深圳市") != null);
        View row = findText(list, "深圳市");
        // `performItemClick` drives the list's item listener, which picks the city and sets the
        // screen's result.
        list.performItemClick(row, list.getPositionForView(row), 0);
        back(profile, next, cities);
        waitUntil(toastIs("更新成功"));
        assertEquals(291, ApiServer.userInfo("13900000040").get("city_id").asInt());
        assertEquals("深圳市", text(profile, 4));

        tapRow(profile, 4);
        next = shadowOf(profile).getNextStartedActivityForResult();
        cities = start(next.intent);
        // The hot-city entry is clicked as a view, not as a list item, and the screen then
        // finishes by itself.
        findText((ListView) cities.findViewById(R.id.lv_city), "成都").performClick();
        idle();
        assertTrue(cities.isFinishing());
        back(profile, next, cities);
        // `findText` matches by containment, so the short label found above still leads to the
        // full city name saved on the server.
        serverHas("13900000040", "city", "成都市");
    }

    /** A tap on a section header picks no city, and a location section shows a row of its own. */
    @Test
    public void cityHeadersPickNothingAndTheLocationSectionHasItsRow() {
        // Built without a login or a parent, since only the list's behaviour is checked.
        Activity cities = Robolectric.buildActivity(CitySelectorActivity.class).setup().get();
        ListView list = (ListView) cities.findViewById(R.id.lv_city);
        waitUntil(() -> findText(list, "北京") != null);
        // Tapping the hot-cities section header must not send the city selection broadcast.
        findText(list, "热门").performClick();
        idle();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("ACTION_SELECT_CITY".equals(sent.getAction()));
        }

        // Builds an adapter by hand with a location section and an `S` section holding one city
        // loaded from the app's database. This checks the view types of a location row next to
        // headers.
        HashMap<String, ArrayList<CityData>> shenzhen = new HashMap<String, ArrayList<CityData>>();
        shenzhen.put("S", new ArrayList<CityData>(Arrays.asList(
                DaqubaoApplication.getInstance().getDbUtil().findById(CityData.class, 291))));
        CityListAdapter located = new CityListAdapter(cities, new ArrayList<String>(Arrays.asList("定位", "S")), shenzhen);
        View header = located.getView(0, null, list);
        assertNotNull(located.getView(1, null, list));
        // Position 1 is the location section's row, and the header view passed in must not be
        // reused for it.
        assertTrue(located.getView(1, header, list) != header);
        // a city row keeps its layout's height
        assertEquals(cities.getResources().getDimensionPixelSize(R.dimen.row_height),
                located.getView(3, null, list).getLayoutParams().height);
    }

    @Test
    public void chooseCompanyBySearch() {
        loginAs("13900000041");
        UserProfileActivity profile = openFromMe(R.id.view_see_profile);
        tapRow(profile, 5);
        ShadowActivity.IntentForResult next = shadowOf(profile).getNextStartedActivityForResult();
        final Activity companies = start(next.intent);
        final ListView list = (ListView) companies.findViewById(R.id.lv_city);
        // The full company list loads first; the search must then remove a non-matching company
        // and keep the matching one.
        waitUntil(() -> findText(list, "安泰人寿") != null);
        ((EditText) companies.findViewById(R.id.et_city_list_search)).setText("诚达");
        waitUntil(() -> findText(list, "安泰人寿") == null && findText(list, "诚达人寿") != null);
        View row = findText(list, "诚达人寿");
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The screen finishes on a delayed post after the pick, so the clock must advance before
        // the check.
        later();
        assertTrue(companies.isFinishing());
        back(profile, next, companies);
        waitUntil(toastIs("更新成功"));
        assertEquals("诚达人寿", ApiServer.userInfo("13900000041").get("company_shortname").asText());
        assertEquals("诚达人寿", text(profile, 5));
    }

    @Test
    public void certifiedUserCannotChangeNameGenderCityOrCompany() {
        loginAs("13900000141");
        // Marks the user certified on the server before the profile opens, so the app learns it
        // only from its own refresh; hence the wait below.
        ApiServer.reviewCertification("13900000141", true);
        UserProfileActivity profile = openFromMe(R.id.view_see_profile);
        waitUntil(() -> DaqubaoApplication.getInstance().getUserObject().getCertified());
        String[] toasts = {"已认证用户无需修改真实姓名", "已认证用户无需修改性别", "已认证用户无需修改所在城市", "已认证用户无需修改所在公司"};
        // Each protected row must show its refusal toast, pairing index by index with `toasts`.
        int[] rows = {1, 3, 4, 5};
        for (int i = 0; i < rows.length; i++) {
            tapRow(profile, rows[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // None of the four taps may open an editor screen or the gender dialog.
        assertNull(shadowOf(profile).getNextStartedActivityForResult());
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("fragment_gender"));
    }

    static void installWeChat() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.tencent.mm";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        // Registers a package under that name so the app's installed-app check for WeChat
        // succeeds.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    static void tapInDialog(FragmentActivity activity, String tag, int viewId) {
        // The dialog fragment is committed on a post, so the looper runs first or the tag lookup
        // returns null.
        later();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(viewId).performClick();
    }

    static String text(Activity activity, int viewId) {
        // Calls made with a `UserProfileActivity` resolve to the row-reading overload further
        // down, not to this one.
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void previewAndShareNameCard() {
        User user = loginAs("13900000042");
        NameCardActivity card = openFromMe(R.id.view_card);
        assertEquals("13900000042", text(card, R.id.tv_name_card_phone));
        card.findViewById(R.id.view_share).performClick();
        // With no Weibo package installed, choosing it shows a toast and shares nothing.
        tapInDialog(card, "fragment_share", R.id.tv_share_sina);
        assertEquals("请先安装新浪微博！", ShadowToast.getTextOfLatestToast());
        installWeChat();
        tapInDialog(card, "fragment_share", R.id.tv_share_wechat);
        assertEquals("Wechat", ShareSDK.getLastSharePlatform().getName());
        // The shared link ends in the user's open id, so it is tied to the logged-in account.
        assertEquals("http://m.app.example/user/mcard/" + user.getOpenId(), ShareSDK.getLastShareParams().getUrl());
    }

    /** Dialogs shown over these screens come back when the screen is recreated, as on rotation. */
    @Test
    public void dialogsOutliveTheRecreationOfTheirScreens() {
        loginAs("13900000047");
        // Each screen is recreated with its dialog showing, and the dialog's view must be found
        // again after recreation. This fails if the fragment cannot be restored, for example if it
        // has no no-argument constructor path the framework can use.
        recreateShowing(NameCardActivity.class, new NameCardActivity.ShareFragment(), R.id.tv_share_wechat);
        recreateShowing(CertificateSuccessActivity.class, new CertificateSuccessActivity.ShareCallbackFragment(), R.id.tv_share_wechat);
        recreateShowing(CertificateVerifyActivity.class, new CertificateVerifyActivity.ShareCallbackFragment(), R.id.tv_share_wechat);
        recreateShowing(WebViewActivity.class, new WebViewActivity.ShareCallbackFragment(), R.id.tv_share_wechat);
        recreateShowing(UserProfileActivity.class, new UserProfileActivity.ChangeGenderFragment(), R.id.radio_gender_1);
        TextView agreement = (TextView) recreateShowing(RegisterActivity.class,
                new RegisterActivity.AgreementInfoFragment("agreement.html"), R.id.tv_agreement);
        // The agreement dialog must reload its text after recreation, not just show an empty view.
        assertTrue(agreement.getText().toString().startsWith("用户协议"));
    }

    /** Shows the dialog over a new screen of the class and recreates the screen; answers the view of the dialog shown again. */
    static View recreateShowing(Class<? extends FragmentActivity> type, DialogFragment dialog, int viewId) {
        ActivityController<? extends FragmentActivity> screen = Robolectric.buildActivity(type).setup();
        // Every dialog uses the tag `dialog`, which is how it is found again after recreation.
        dialog.show(screen.get().getSupportFragmentManager(), "dialog");
        later();
        // `recreate` destroys the activity and builds a new one from the saved state, the way a
        // rotation does.
        screen.recreate();
        later();
        View shown = ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(viewId);
        // The class name is the failure message, so a failing run shows which screen lost its
        // dialog.
        assertNotNull(type.getSimpleName(), shown);
        return shown;
    }

    @Test
    public void inviteColleaguesByLinkWeChatAndWeibo() {
        User user = loginAs("13900000043");
        InviteActivity invite = openFromMe(R.id.view_invite);
        // A long press on the invite link copies it and confirms with a toast.
        invite.findViewById(R.id.tv_invate_url).performLongClick();
        assertEquals("地址已复制到剪切板，可直接粘贴发送", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://m.app.example/user/invite/" + user.getOpenId(), clip.getText().toString());
        // Before WeChat is installed the share refuses with a toast; after installing it, the
        // Moments share goes through.
        invite.findViewById(R.id.iv_share_wx).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        installWeChat();
        invite.findViewById(R.id.iv_share_momentss).performClick();
        assertEquals("WechatMoments", ShareSDK.getLastSharePlatform().getName());
        assertEquals(user.getInviteUrl(), ShareSDK.getLastShareParams().getUrl());
        // Weibo is installed through another test class's helper, taking the package name.
        ArticleTest.install("com.sina.weibo");
        invite.findViewById(R.id.iv_share_sina).performClick();
        assertEquals("SinaWeibo", ShareSDK.getLastSharePlatform().getName());
        // The Weibo text must end with a space and the invite URL, since that platform gets the
        // link inside the text.
        assertTrue(ShareSDK.getLastShareParams().getText().endsWith(" " + user.getInviteUrl()));
    }

    /** From the Me tab's certification entry: types the ID number and follows the progress screen. */
    static Activity certify(String idCard) {
        final CertificateInputActivity input = openFromMe(R.id.view_authentication);
        ((EditText) input.findViewById(R.id.et_input)).setText(idCard);
        input.findViewById(R.id.btn_confirm).performClick();
        // Confirming starts the progress screen for a result; it asks the server and then starts
        // the outcome screen.
        final Activity progress = start(shadowOf(input).getNextStartedActivityForResult().intent);
        // Uses `peek` so the start waited for is left in place for the line below to take.
        waitUntil(() -> shadowOf(progress).peekNextStartedActivityForResult() != null);
        // Returns whichever outcome screen the progress screen chose, success or failure, so
        // callers check its type.
        return start(shadowOf(progress).getNextStartedActivityForResult().intent);
    }

    @Test
    public void certifyByIdNumber() {
        User user = loginAs("13900000044");
        // The server recognises this ID number and returns the agent's name, area and company
        // shown on the success screen.
        Activity success = certify("440305198209211535");
        assertTrue(success instanceof CertificateSuccessActivity);
        assertEquals("陈志强", text(success, R.id.tv_attr_name));
        assertEquals("深圳市", text(success, R.id.tv_attr_area));
        assertEquals("诚达人寿保险有限公司", text(success, R.id.tv_attr_company));
        // Status 1 appears both on the app's user object and on the server.
        assertEquals(1, user.getCertifiedStatus());
        assertEquals(1, ApiServer.userInfo("13900000044").get("certified_status").asInt());
        // After certification, the same Me tab entry opens the success screen instead of the input
        // screen.
        assertTrue(openFromMe(R.id.view_authentication) instanceof CertificateSuccessActivity);
        assertEquals("已认证", text(host, R.id.view_certified));
    }

    /** The waiting screen sends the ID number once, even when it is left and resumed before the answer. */
    @Test
    public void certificationIsSentOnceAcrossResumes() {
        loginAs("13900004005");
        ActivityController<CertificateProgressActivity> progress = Robolectric.buildActivity(CertificateProgressActivity.class,
                new Intent().putExtra("idCard", "110105198506152319")).setup();
        // Pausing and resuming before the server answers must not send the request a second time.
        progress.pause().resume();
        waitUntil(() -> shadowOf(progress.get()).peekNextStartedActivity() != null);
        idle();
        assertEquals(CertificateSuccessActivity.class.getName(), shadowOf(progress.get()).getNextStartedActivity().getComponent().getClassName());
        // Exactly one screen may be started, so a second answer from a repeated request would fail
        // here.
        assertNull(shadowOf(progress.get()).getNextStartedActivity());
    }

    /** With the storage unavailable the picker says so and opens no gallery. */
    @Test
    public void pickerNeedsStorage() {
        // Storage is marked unmounted before the picker is built, so the picker checks it on the
        // pick tap.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        picker.findViewById(R.id.btn_pick).performClick();
        assertEquals("存储卡不可用，无法使用此功能", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivityForResult());
    }

    @Test
    public void readFullyKeepsCharactersThatCrossAReadBoundary() throws Exception {
        // The leading one-byte `a` shifts every later character, and the loop stops at 1001
        // characters, 3001 bytes in UTF-8. Most characters are three bytes, so a fixed-size read
        // boundary is likely to fall inside one. Decoding each chunk on its own would then garble
        // it.
        StringBuilder text = new StringBuilder("a");
        while (text.length() < 1000) {
            text.append("保险");
        }
        assertEquals(text.toString(), IoUtils.readFully(new ByteArrayInputStream(text.toString().getBytes("utf-8"))));
    }

    @Test
    public void aRotatedScreenIsNotFinishedAgainByItsListsLater() {
        loginAs("13900000048");
        CertificateInputActivity input = openFromMe(R.id.view_authentication);
        DaqubaoApplication app = DaqubaoApplication.getInstance();
        // Registers the old instance in the app's activity list; the recreated instance is what
        // remains showing.
        app.addActivity(input);
        Activity rotated = SCREENS.get(input).recreate().get();
        // After exit and clearing the list, the old instance must stay unfinished while the
        // recreated one must be finished. So the list must track the live instance and not finish
        // one already replaced.
        app.exit();
        app.clearCacheActivity();
        assertFalse(input.isFinishing());
        assertTrue(rotated.isFinishing());
    }

    @Test
    public void unknownAgentCertifiesByTwoPhotos() throws Exception {
        loginAs("13900000045");
        CertificateInputActivity input = openFromMe(R.id.view_authentication);
        // An empty ID number and a 17-digit one are each refused with their own toast, and neither
        // starts the progress screen.
        input.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入身份证号码", ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.et_input)).setText("11010519850615231");
        input.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入正确的身份证号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(input).getNextStartedActivityForResult());

        // The server does not know this ID number, so the outcome is the failure screen, which
        // offers a manual photo review.
        Activity fail = certify("110105199001011234");
        assertTrue(fail instanceof CertificateFailActivity);
        assertEquals("未查询到您的执业信息，请上传证件照片进行人工审核", text(fail, R.id.tv_msg));
        fail.findViewById(R.id.btn_confirm).performClick();
        Activity upload = start(shadowOf(fail).getNextStartedActivityForResult().intent);
        // The upload screen demands the ID photo first and the name card second, each with its own
        // toast.
        upload.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请上传身份证照片", ShadowToast.getTextOfLatestToast());
        pickPhoto(upload, R.id.iv_idcard);
        upload.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请上传名片或工牌", ShadowToast.getTextOfLatestToast());
        // Lets the picker's return settle before the second slot is tapped, so the two picks don't
        // overlap.
        later();
        pickPhoto(upload, R.id.iv_name_card);
        upload.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> shadowOf(upload).peekNextStartedActivityForResult() != null);
        Activity verify = start(shadowOf(upload).getNextStartedActivityForResult().intent);
        assertTrue(verify instanceof CertificateVerifyActivity);
        assertEquals("认证申请提交成功", text(verify, R.id.tv1));
        // Status 2 is what the server holds while the photos await review.
        assertEquals(2, ApiServer.userInfo("13900000045").get("certified_status").asInt());
        // Reopening the Me tab must show the under-review label, and the certification entry must
        // now lead to the verify screen.
        meTab();
        waitUntil(() -> "审核中".equals(text(host, R.id.view_certified)));
        host.findViewById(R.id.view_authentication).performClick();
        assertEquals(CertificateVerifyActivity.class.getName(),
                shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Taps the photo slot and picks a photo from the gallery in the picker that opens. */
    static void pickPhoto(Activity screen, int slot) throws Exception {
        screen.findViewById(slot).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(screen).getNextStartedActivityForResult();
        Activity picker = start(toPicker.intent);
        picker.findViewById(R.id.btn_pick).performClick();
        answer(picker, shadowOf(picker).getNextStartedActivityForResult(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image(640, 400))));
        back(screen, toPicker, picker);
    }

    @Test
    public void campaignShareAfterCertification() {
        User user = loginAs("13900000046");
        installWeChat();
        CertificateSuccessActivity success = (CertificateSuccessActivity) certify("510107199305127645");
        // The success screen shows an alert dialog whose share button opens the share dialog.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.btn_share).performClick();
        tapInDialog(success, "fragment_share", R.id.tv_share_wechat);
        waitUntil(toastIs("分享成功"));
        assertEquals("http://m.share-site.example/activty/index/" + user.getOpenId(), ShareSDK.getLastShareParams().getUrl());
    }

    @Test
    public void campaignShareWhileUnderReview() throws Exception {
        User user = loginAs("13900000146");
        final BaseHttpResponseHandler sent = new BaseHttpResponseHandler();
        // Uploads both photos straight through the API client to reach the under-review state
        // without going through the screens.
        APIClient.certificateUploadFile(image(64, 64).getPath(), image(64, 64).getPath(), sent);
        // An error code of 0 marks a successful upload.
        waitUntil(() -> sent.getErrorCode() == 0);
        installWeChat();
        meTab();
        waitUntil(() -> user.getCertifiedStatus() == 2);
        ((ViewGroup) host.findViewById(R.id.ll_tabs)).getChildAt(0).performClick();
        idle();
        // Searches the whole window for the banner by its text, since it has no view id used here.
        findText(host.getWindow().getDecorView(), "实名认证即可领取奖励啦").performClick();
        Activity verify = start(shadowOf(host).getNextStartedActivityForResult().intent);
        verify.findViewById(R.id.btn_share).performClick();
        tapInDialog((FragmentActivity) verify, "fragment_share", R.id.tv_share_moments);
        waitUntil(toastIs("分享成功"));
        assertEquals("WechatMoments", ShareSDK.getLastSharePlatform().getName());
        assertEquals("http://m.share.example/activty/index/" + user.getOpenId(), ShareSDK.getLastShareParams().getUrl());
    }

    static String text(UserProfileActivity profile, int row) {
        // Reads the value column of the laid-out row, so `laidOut` must make the row present
        // first.
        return ((TextView) laidOut(profile).getLayoutManager().findViewByPosition(row).findViewById(R.id.tv_profile_value)).getText().toString();
    }

    /** The first view in the tree whose text contains the given text, or null. */
    static View findText(View view, String text) {
        // Matches on containment, not equality, so a short label finds a longer text such as a
        // full city name.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth first, checking each view before its children, so the first match in
            // layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
