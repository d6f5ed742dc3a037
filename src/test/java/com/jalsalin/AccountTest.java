/*
 * Drives the account screens under Robolectric against the local ApiServer. It covers login by SMS
 * code and by password, registration, password reset, logout, session expiry, input checks and the
 * code-button countdown. The helpers click a view and then pump the main looper through waitUntil
 * until a toast, a started activity or a finishing screen appears, because HTTP answers come back
 * on other threads. Accounts live in the server's records and the login in the app's User, so each
 * test uses its own phone number.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.jalsalin.module.User;
import com.jalsalin.ui.activity.LoginActivity;
import com.jalsalin.ui.activity.RegisterActivity;
import com.jalsalin.ui.activity.RegisterSuccessActivity;
import com.jalsalin.ui.activity.ResetPasswdActivity;
import com.jalsalin.ui.activity.SetPasswdActivity;
import com.jalsalin.ui.activity.SettingsActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.fragment.PasswordLoginFragment;
import com.jalsalin.ui.fragment.VcodeLoginFragment;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.time.Duration;

import server.ApiServer;

/** Log in (code, password), register, reset the password, log out, an expired session. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * setup() runs the activity through create, start and resume, so its views exist before any
     * text is typed.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks and answers the next toast. */
    private static String toast(Activity activity, int id) {
        // Clears the recorded toast, so an earlier toast with the same text cannot end the wait.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks and answers the activity the click starts. */
    private static Intent started(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // peek leaves the intent queued and get then removes it, so the next call sees the next
        // started activity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the code button and waits for the code to be sent (the button counts down). */
    private static String requestCode(Activity activity, String phone) {
        Button button = (Button) activity.findViewById(R.id.btn_get_vcode);
        button.performClick();
        // The countdown text appears only after the request has returned, so lastCaptcha then
        // reads the code just sent for this phone.
        waitUntil(() -> button.getText().toString().startsWith("重发"));
        return ApiServer.lastCaptcha(phone);
    }

    private static void clickUntilFinished(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The screens finish themselves on success, which marks the end of the asynchronous login.
        waitUntil(activity::isFinishing);
    }

    private static User user() {
        return DaqubaoApplication.getInstance().getUserObject();
    }

    @Test
    public void smsCodeFirstLoginOpensRegisterSuccessSyncsAndRegistersPush() {
        String phone = "13800000021";
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.et_phone_vcode, phone);
        type(login, R.id.et_vcode, requestCode(login, phone));
        // First login by code with an unknown phone: the sync service and the register-success
        // screen should start, and the push account should be the server's open_id.
        clickUntilFinished(login, R.id.btn_login_vcode);

        assertTrue(user().isLogined());
        assertEquals(phone, user().getMobile());
        // Started services and started activities sit in separate queues, so the order in which
        // they were started is not checked.
        assertEquals(ContactsAsyncService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        assertEquals(RegisterSuccessActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ApiServer.userInfo(phone).get("open_id").asText(), XGPushManager.getRegisteredAccount());
    }

    @Test
    public void passwordLoginOfAKnownUserJustReturns() {
        String phone = "13800000022";
        ApiServer.createUser(phone, "secret1");
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.view_passwd_login).performClick();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_passwd, "secret1");
        clickUntilFinished(login, R.id.btn_login);

        assertTrue(user().isLogined());
        assertEquals(phone, user().getMobile());
        // A known user gets no follow-up screen; the login activity only finishes.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerFromTheLoginScreen() {
        String phone = "13800000023";
        LoginActivity login = open(LoginActivity.class, null);
        RegisterActivity reg = open(RegisterActivity.class, started(login, R.id.view_register));
        reg.findViewById(R.id.view_agreement_content).performClick();
        // Lets the agreement fragment load its text before it is read.
        idle();
        TextView agreement = (TextView) reg.getSupportFragmentManager().findFragmentByTag("agreement.html")
                .getView().findViewById(R.id.tv_agreement);
        assertTrue(agreement.getText().toString().startsWith("用户协议"));

        type(reg, R.id.et_phone, phone);
        reg.findViewById(R.id.cb_agreement).performClick();
        Intent toSetPasswd = started(reg, R.id.btn_confirm);
        assertEquals(phone, toSetPasswd.getStringExtra("phone"));
        SetPasswdActivity set = open(SetPasswdActivity.class, toSetPasswd);
        // The code is read straight from the server instead of being requested through this
        // screen.
        type(set, R.id.et_vcode, ApiServer.lastCaptcha(phone));
        type(set, R.id.et_passwd, "secret1");
        RegisterSuccessActivity done = open(RegisterSuccessActivity.class, started(set, R.id.btn_confirm));

        assertTrue(user().isLogined());
        assertEquals(phone, user().getMobile());
        assertEquals(TabHostActivity.class.getName(), started(done, R.id.btn_goto_home).getComponent().getClassName());
        assertTrue(done.isFinishing());
    }

    @Test
    public void resetThePasswordThenLogInWithTheNewOne() {
        String phone = "13800000024";
        ApiServer.createUser(phone, "old1234");
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.view_passwd_login).performClick();
        ResetPasswdActivity reset = open(ResetPasswdActivity.class, started(login, R.id.view_reset_passwd));
        type(reset, R.id.et_phone_vcode, phone);
        type(reset, R.id.et_vcode, requestCode(reset, phone));
        type(reset, R.id.et_passwd, "new4567");
        // A successful reset toasts and finishes the reset screen, leaving the login screen open
        // with its password form, which is reused below.
        assertEquals("重置密码成功，请使用新密码登录", toast(reset, R.id.btn_login_vcode));
        assertTrue(reset.isFinishing());

        type(login, R.id.et_phone, phone);
        type(login, R.id.et_passwd, "new4567");
        clickUntilFinished(login, R.id.btn_login);
        assertTrue(user().isLogined());
    }

    @Test
    public void logOutInSettingsFromTheMeTab() {
        // loginAs logs in through APIClient directly, and registerXG then binds a push account, so
        // logout has one to clear.
        loginAs("13800000025");
        DaqubaoApplication.getInstance().registerXG();
        ActivityController<TabHostActivity> host = Robolectric.buildActivity(TabHostActivity.class).setup();
        SettingsActivity settings = open(SettingsActivity.class, started(host.get(), R.id.view_setting));
        assertEquals("已退出登录", toast(settings, R.id.tv_logout));

        assertTrue(settings.isFinishing());
        assertFalse(user().isLogined());
        // Logging out resets the registered push account to "*".
        assertEquals("*", XGPushManager.getRegisteredAccount());
        // Pausing and resuming the host makes the me tab redraw its header from the now logged-out
        // user.
        host.pause().resume();
        assertEquals("点击登录/注册", ((TextView) host.get().findViewById(R.id.tv_truename)).getText().toString());
    }

    @Test
    public void anExpiredSessionLogsOutOnTheMeTab() {
        String phone = "13800000026";
        loginAs(phone);
        DaqubaoApplication.getInstance().registerXG();
        // Once the server has expired the session, the tab host's next request fails, which should
        // log out locally, show a toast and reset the push account.
        ApiServer.expireSessions(phone);
        TabHostActivity host = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        waitUntil(() -> ShadowToast.showedToast("登录信息已过期，请重新登录"));

        assertFalse(user().isLogined());
        assertEquals("点击登录/注册", ((TextView) host.findViewById(R.id.tv_truename)).getText().toString());
        assertEquals("*", XGPushManager.getRegisteredAccount());
    }

    /** The login forms as pages of the login screen. */
    private static View form(LoginActivity login, Fragment form) {
        // commitNow attaches the fragment synchronously, so its view exists when this returns.
        login.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        return form.getView();
    }

    @Test
    public void leavingThePasswordFormBeforeTheAnswerStillLogsIn() {
        String phone = "13800000031";
        ApiServer.createUser(phone, "secret1");
        LoginActivity login = open(LoginActivity.class, null);
        PasswordLoginFragment page = new PasswordLoginFragment();
        View formView = form(login, page);
        ((TextView) formView.findViewById(R.id.et_phone)).setText(phone);
        ((TextView) formView.findViewById(R.id.et_passwd)).setText("secret1");
        formView.findViewById(R.id.btn_login).performClick();
        // Removes the form while the login request is in flight; the login must still complete
        // without it.
        login.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        waitUntil(() -> user().isLogined());
        assertEquals(phone, user().getMobile());
    }

    @Test
    public void theCodeFormCountsDownOnceASecondAfterComingBack() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        View formView = form(screen.get(), new VcodeLoginFragment());
        ((TextView) formView.findViewById(R.id.et_phone)).setText("13800000032");
        Button code = (Button) formView.findViewById(R.id.btn_get_vcode);
        code.performClick();
        waitUntil(() -> code.getText().toString().startsWith("重发"));
        // The pause and resume must not start a second timer, so each one-second idle below must
        // lower the count by exactly one.
        screen.pause().resume();
        // Keeps only the digits, so a text such as 重发(59) gives 59.
        int left = Integer.parseInt(code.getText().toString().replaceAll("\\D", ""));
        for (int second = 1; second <= 5; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("重发(" + (left - second) + ")", code.getText().toString());
        }
        assertFalse(code.isClickable());
    }

    @Test
    public void loginChecksItsInput() {
        String phone = "13800000027";
        LoginActivity login = open(LoginActivity.class, null);
        assertEquals("请输入手机号", toast(login, R.id.btn_get_vcode));
        assertEquals("请输入手机号", toast(login, R.id.btn_login_vcode));
        type(login, R.id.et_phone_vcode, phone);
        assertEquals("请先获取验证码", toast(login, R.id.btn_login_vcode));
        requestCode(login, phone);
        assertEquals("请输入验证码", toast(login, R.id.btn_login_vcode));
        // Appending a digit makes the code wrong; the toast shows the server's error number and
        // message.
        type(login, R.id.et_vcode, ApiServer.lastCaptcha(phone) + "0");
        assertEquals("201002: 验证码错误或已过期", toast(login, R.id.btn_login_vcode));
        // A freshly opened login screen already shows the button disabled, so the wait outlives
        // the screen that started it.
        assertFalse(open(LoginActivity.class, null).findViewById(R.id.btn_get_vcode).isClickable());

        login.findViewById(R.id.view_passwd_login).performClick();
        assertEquals("请输入手机号", toast(login, R.id.btn_login));
        type(login, R.id.et_phone, phone);
        assertEquals("请输入密码", toast(login, R.id.btn_login));
        type(login, R.id.et_passwd, "wrong12");
        assertEquals("201005: 手机号或密码错误", toast(login, R.id.btn_login));
        assertFalse(user().isLogined());
    }

    /** The code wait outlives the login screen, and the code asked for logs in on the reopened one; countdowns end with their screens. */
    @Test
    public void theCodeWaitOutlivesTheLoginScreenAndCountdownsEndWithTheirScreens() {
        String phone = "13800000029";
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        type(first.get(), R.id.et_phone_vcode, phone);
        // The code asked for on the first screen is used below on a second, newly opened screen.
        String code = requestCode(first.get(), phone);
        LoginActivity again = open(LoginActivity.class, null);
        assertFalse(again.findViewById(R.id.btn_get_vcode).isClickable());
        type(again, R.id.et_phone_vcode, phone);
        type(again, R.id.et_vcode, code);
        clickUntilFinished(again, R.id.btn_login_vcode);
        assertTrue(user().isLogined());

        ActivityController<SetPasswdActivity> set = Robolectric.buildActivity(SetPasswdActivity.class).setup();
        ActivityController<ResetPasswdActivity> reset = Robolectric.buildActivity(ResetPasswdActivity.class).setup();
        type(reset.get(), R.id.et_phone_vcode, phone);
        reset.get().findViewById(R.id.btn_get_vcode).performClick();
        requestCode(reset.get(), phone);
        idle();
        // Advances the main looper clock by 10.5 seconds and expects the reset screen's countdown
        // to read 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals("重发(50)", ((Button) reset.get().findViewById(R.id.btn_get_vcode)).getText().toString());

        Button[] buttons = new Button[3];
        String[] shown = new String[3];
        ActivityController<?>[] screens = {first, set, reset};
        for (int i = 0; i < 3; i++) {
            buttons[i] = (Button) screens[i].get().findViewById(R.id.btn_get_vcode);
            // Destroys each screen, then records the text its button was left showing.
            screens[i].pause().stop().destroy();
            shown[i] = buttons[i].getText().toString();
        }
        // Three more seconds pass; a countdown still running on a destroyed screen would change
        // the recorded text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 3; i++) {
            assertEquals(shown[i], buttons[i].getText().toString());
        }
    }

    @Test
    public void resetAndRegisterCheckTheirInput() {
        String phone = "13800000028";
        ApiServer.createUser(phone, "old1234");
        ResetPasswdActivity reset = open(ResetPasswdActivity.class, null);
        assertEquals("请输入手机号", toast(reset, R.id.btn_get_vcode));
        assertEquals("请输入手机号", toast(reset, R.id.btn_login_vcode));
        type(reset, R.id.et_phone_vcode, phone);
        assertEquals("请先获取验证码", toast(reset, R.id.btn_login_vcode));
        String code = requestCode(reset, phone);
        assertEquals("请输入验证码", toast(reset, R.id.btn_login_vcode));
        type(reset, R.id.et_vcode, code);
        assertEquals("请输入密码", toast(reset, R.id.btn_login_vcode));
        type(reset, R.id.et_passwd, "12345");
        // A five-character password gets its own toast, and the screen stays open.
        assertEquals("请输入6位以上密码", toast(reset, R.id.btn_login_vcode));
        assertFalse(reset.isFinishing());

        RegisterActivity register = open(RegisterActivity.class, null);
        assertEquals("请输入手机", toast(register, R.id.btn_confirm));
        type(register, R.id.et_phone, phone);
        assertEquals("需要同意用户协议才能注册", toast(register, R.id.btn_confirm));
        register.findViewById(R.id.cb_agreement).performClick();
        // With the box ticked the request reaches the server, which rejects the already registered
        // phone with 201003.
        assertEquals("201003: 该手机号已注册，请直接登录", toast(register, R.id.btn_confirm));
    }
}
