/*
 * Runs the login screen, which offers two forms in one layout, phone plus one-time code and phone
 * plus password, switched by hiding one frame and showing the other. A code request goes out
 * through APIClient.getVcode. On success the request time is stored and a one-second countdown
 * keeps the request button disabled for 60 seconds; onResume works that wait out again from the
 * stored time. Both forms call APIClient.loginAction with a different login type and share
 * loginCallback. That callback marks the application user as logged in, starts the contacts sync
 * service, registers for push, may open follow-up screens and finishes this activity.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.jalsalin.ContactsAsyncService;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.User;
import com.jalsalin.ui.adapter.LoginFragmentAdapter;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.GetVcodeHandler;
import com.jalsalin.utils.http.LoginHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class LoginActivity extends BaseActivity implements android.view.View.OnClickListener {
    /* 验证码登陆 */
    private View vcodeFrame;
    private AppCompatEditText vcodePhone;
    private AppCompatEditText vcode;
    private Button getCodeBtn;
    private Button vcodeLoginBtn;

    private View pwFrame;
    private AppCompatEditText phone;
    private AppCompatEditText passwd;
    private Button pwLoginBtn;
    private ScrollView scrollView;

    /**
     * Posts the once-per-second countdown ticks; it is replaced on each startTimmer call and
     * cleared in onDestroy.
     */
    private Handler handlerTimer;
    /**
     * Gate for code login: vcodeLoginAction refuses to submit while this is false.
     */
    private boolean hasGetVcode = false;

    ViewPager mViewPager;
    LoginFragmentAdapter loginFragmentAdapter;

    /**
     * Countdown label as HTML; startTimmer swaps the literal word seconds for the remaining count,
     * so 42 shows 42 in white inside the brackets.
     */
    private String leftSecondTips = "重发(<font color=\"#ffffff\">seconds</font>)";
    /**
     * Wait in seconds between two code requests, used both after a successful request and on
     * resume.
     */
    private int MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE = 60;
    /**
     * Seconds still to wait; set by checkVcodeLeftTime or the code-request callback and lowered by
     * the runnable in startTimmer.
     */
    private int leftSecond = 0;

    /**
     * Set from the fromSpecialEntrance extra; it changes the login button texts and, after login,
     * may lead to CertificateInputActivity with the same extra.
     */
    private boolean isFromActivityEntrance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login_v4);
        loginFragmentAdapter = new LoginFragmentAdapter(getSupportFragmentManager());

        // Read before initView, because initView picks the logo visibility and button texts from
        // this flag.
        isFromActivityEntrance = getIntent().getBooleanExtra("fromSpecialEntrance", false);

        setTitle("登录");
        initView();
        // The code form is the one shown first.
        showVcodeLogin();
    }

    /**
     * Only one frame is visible at a time, and focus moves to the phone field of the form that is
     * shown.
     */
    private void showVcodeLogin () {
        pwFrame.setVisibility(View.GONE);
        vcodeFrame.setVisibility(View.VISIBLE);
        vcodePhone.requestFocus();
    }

    private void showPasswdLogin () {
        pwFrame.setVisibility(View.VISIBLE);
        vcodeFrame.setVisibility(View.GONE);
        phone.requestFocus();
    }

    private void initView() {
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        pwFrame = findViewById(R.id.frame_login_passwd);
        phone = (AppCompatEditText) findViewById(R.id.et_phone);
        passwd = (AppCompatEditText) findViewById(R.id.et_passwd);
        pwLoginBtn = (Button) findViewById(R.id.btn_login);
        pwLoginBtn.setOnClickListener(this);

        findViewById(R.id.view_vcode_login).setOnClickListener(this);
        findViewById(R.id.view_reset_passwd).setOnClickListener(this);

        vcodeFrame = findViewById(R.id.frame_login_vcode);
        vcodePhone = (AppCompatEditText) findViewById(R.id.et_phone_vcode);
        getCodeBtn = (Button) findViewById(R.id.btn_get_vcode);
        getCodeBtn.setOnClickListener(this);
        vcode = (AppCompatEditText) findViewById(R.id.et_vcode);
        vcodeLoginBtn = (Button) findViewById(R.id.btn_login_vcode);
        vcodeLoginBtn.setOnClickListener(this);

        findViewById(R.id.view_passwd_login).setOnClickListener(this);
        findViewById(R.id.view_register).setOnClickListener(this);

        View logo = findViewById(R.id.view_logo);
        // Both the session key and the entrance flag must hold for the special texts and hidden
        // logo; otherwise the default logo and texts are set.
        if (Session.getSession().hasKey("isNewestActivityValiable") && isFromActivityEntrance) {  // 新手激活的入口
            logo.setVisibility(View.GONE);
            pwLoginBtn.setText("登录领流量");
            vcodeLoginBtn.setText("登录领流量");
        }else{
            logo.setVisibility(View.VISIBLE);
            pwLoginBtn.setText("登录");
            vcodeLoginBtn.setText("登录");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Runs on every resume, so a wait started before the user left the screen, or in an
        // earlier instance, goes on with the right remaining time.
        checkVcodeLeftTime();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen; a new one works out the wait from the stored time.
        if (handlerTimer != null) {
            handlerTimer.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Each view registered in initView is routed here by its id; any other id is ignored.
        switch (v.getId()) {
            case R.id.btn_login:
                passwdLoginAction();
                break;
            case R.id.view_vcode_login:
                showVcodeLogin();
                break;
            case R.id.view_reset_passwd:
                Intent intent = new Intent(this, ResetPasswdActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_get_vcode:
                getCodeAction();
                break;
            case R.id.btn_login_vcode:
                vcodeLoginAction();
                break;
            case R.id.view_passwd_login:
                showPasswdLogin();
                break;
            case R.id.view_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Example: a code requested 25 seconds ago gives 60 - 25 = 35, so the button is disabled and
     * counts down from 35; a request 70 seconds ago gives -10, and the button is left as it is.
     */
    private void checkVcodeLeftTime() {
        Long lastTime = sp.getLastGetVcodeTime();
        Long nowTime = System.currentTimeMillis();
        leftSecond = MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE - (int) ((nowTime - lastTime) / 1000);
        if (leftSecond > 0) {
            // A code was sent within the wait, so the one received can be entered here.
            hasGetVcode = true;
            getCodeBtn.setBackgroundResource(R.color.gray_dark);
            getCodeBtn.setClickable(false);
            startTimmer();
        }
    }

    /**
     * Expects leftSecond to hold the wait to show. The label shows that value at once; each tick
     * one second later lowers it by one and posts itself again, and at 0 the button gets back its
     * normal text, background and clickability, so from 60 it unlocks after 60 ticks.
     */
    protected void startTimmer() {
        String btnTips = leftSecondTips.replace("seconds", "" + leftSecond);
        getCodeBtn.setText(Html.fromHtml(btnTips));
        if (handlerTimer != null) {
            // 停止之前的倒计时，避免重复计时
            handlerTimer.removeCallbacksAndMessages(null);
        }
        // A fresh Handler bound to the looper of the calling thread, on which the ticks then run.
        handlerTimer = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                leftSecond--;
                if (leftSecond > 0) {
                    String btnTips = leftSecondTips.replace("seconds", "" + leftSecond);
                    getCodeBtn.setText(Html.fromHtml(btnTips));

                    handlerTimer.postDelayed(this, 1000);
                } else {
                    getCodeBtn.setBackgroundResource(R.drawable.bg_assent);
                    getCodeBtn.setClickable(true);
                    getCodeBtn.setText("发送验证码");
                }
            }
        };

        handlerTimer.removeCallbacks(runnable);
        handlerTimer.postDelayed(runnable, 1000);// 打开定时器，执行操作

    }

    /**
     * Checks run in the order phone, code requested, code entered; the first failure shows a toast
     * and returns without any network call.
     */
    private void vcodeLoginAction() {
        //验证码登录
        if (vcodePhone.getText() == null || vcodePhone.getText().length() == 0) {
            ToastUtils.showToast("请输入手机号");
            vcodePhone.setSelected(true);
            return;
        }
        // hasGetVcode is set by a successful code request, or on resume while the wait after one
        // is still running; a new instance after the wait starts with it false.
        if (!hasGetVcode) {
            ToastUtils.showToast("请先获取验证码");
            return;
        }
        if (vcode.getText() == null || vcode.getText().length() == 0) {
            ToastUtils.showToast("请输入验证码");
            vcode.setSelected(true);
            return;
        }
        String uPhone = vcodePhone.getText().toString();
        String uVcode = vcode.getText().toString();
        // Kept unclickable until loginCallback answers, so a second tap sends no duplicate
        // request; the catch makes it clickable again when the request cannot be built.
        vcodeLoginBtn.setClickable(false);
        try {
            // This shares loginCallback with password login, which passes LOGIN_TYPE_PASSWD here instead.
            APIClient.loginAction(uPhone, uVcode, Constants.LOGIN_TYPE_VCODE, loginCallback);
        } catch (JSONException e) {
            vcodeLoginBtn.setClickable(true);
            e.printStackTrace();
            ToastUtils.showToast("请重试");
        }

    }

    /**
     * Shared by both login forms, so each answer makes both login buttons clickable again, as it
     * cannot tell which one was disabled.
     */
    private LoginHandler loginCallback = new LoginHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            pwLoginBtn.setClickable(true);
            vcodeLoginBtn.setClickable(true);
            // An error code of 0 means the server accepted the login; any other code is shown with
            // its message, and the user stays on this screen.
            if (this.getErrorCode() == 0) {
                //success
                if (resObject != null) {
                    User user = DaqubaoApplication.getInstance().getUserObject();
                    if (resObject.data != null) {
                        // The user is marked logged in and filled from the response before
                        // registerXG, which reads the logged-in state and the open id.
                        user.setLogined();
                        user.setDataFromHttpResData(resObject.data);

                        Intent syncIntent = new Intent(LoginActivity.this, ContactsAsyncService.class);
                        startService(syncIntent);

                        registerXG();

                        if (resObject.data.login_counts == 1) {
                            // 首次登陆时 跳转到注册成功页面
                            Intent intent = new Intent(LoginActivity.this, RegisterSuccessActivity.class);
                            startActivity(intent);
                        }

                        // Only for the special entrance, and only while the user is not certified or was rejected.
                        if (isFromActivityEntrance && (user.getCertifiedStatus() == User.USER_CERTIFIED_REJECT || user.getCertifiedStatus() == User.USER_CERTIFIED_NONE)) {
                            Intent intent = new Intent(LoginActivity.this, CertificateInputActivity.class);
                            intent.putExtra("fromSpecialEntrance", true);
                            startActivity(intent);
                        }
                        // Runs after any follow-up screens have been started, so going back from
                        // them does not return to the login screen.
                        finish();

                    } else {
                        ToastUtils.showToast("登录失败，请重试");
                    }
                }
            } else {
                ToastUtils.showToast(this.getErrorCode() + ": " + this.getMessage());
            }
        }

        // A network failure only makes the buttons clickable again; no message is shown.
        @Override
        public void onFailure(HttpException error, String msg) {
            pwLoginBtn.setClickable(true);
            vcodeLoginBtn.setClickable(true);
        }
    };

    /**
     * Answers a code request; the wait and the hasGetVcode flag start only after the server
     * reports error code 0.
     */
    private GetVcodeHandler getVcodeHandler = new GetVcodeHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            if (this.getErrorCode() == 0) {
                //success
                if (resObject != null) {
                    // Stored before the countdown starts, so checkVcodeLeftTime can rebuild the
                    // wait after the screen is left or recreated.
                    sp.saveLastGetVcodeTime(System.currentTimeMillis());
                    hasGetVcode = true;
                    leftSecond = MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE;
                    getCodeBtn.setBackgroundResource(R.color.gray_dark);
                    getCodeBtn.setClickable(false);
                    startTimmer();
                }
            } else {
                ToastUtils.showToast(this.getErrorCode() + ": " + this.getMessage());
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {

        }
    };

    /**
     * Only a non-empty phone field is required here; during a wait the button itself is
     * unclickable, which blocks repeat requests.
     */
    private void getCodeAction() {
        //获取验证码

        if (vcodePhone.getText() == null || vcodePhone.getText().length() == 0) {
            ToastUtils.showToast("请输入手机号");
            vcodePhone.setSelected(true);
            return;
        }

        String uPhone = vcodePhone.getText().toString();
        try {
            APIClient.getVcode(uPhone, Constants.VCODE_TYPE_LOGIN, getVcodeHandler);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showToast("请重试");
        }
    }

    /**
     * Phone, then password, must be non-empty; the first empty field gets a toast and is marked
     * selected.
     */
    private void passwdLoginAction() {
        //密码登录
        if (phone.getText() == null || phone.getText().length() == 0) {
            ToastUtils.showToast("请输入手机号");
            phone.setSelected(true);
            return;
        }
        if (passwd.getText() == null || passwd.getText().length() == 0) {
            ToastUtils.showToast("请输入密码");
            passwd.setSelected(true);
            return;
        }

        String uPhone = phone.getText().toString();
        String uPwd = passwd.getText().toString();
        pwLoginBtn.setClickable(false);
        try {
            APIClient.loginAction(uPhone, uPwd, Constants.LOGIN_TYPE_PASSWD, loginCallback);
        } catch (JSONException e) {
            pwLoginBtn.setClickable(true);
            e.printStackTrace();
            ToastUtils.showToast("请重试");
        }
    }

    /**
     * Registers for push under an account built from the user's open id, or the placeholder * when
     * the user is not logged in or has no open id.
     */
    private void registerXG() {
        String xgAccount = "*";
        if (DaqubaoApplication.getInstance().getUserObject().isLogined() && DaqubaoApplication.getInstance().getUserObject().getOpenId() != null) {
            // The same contains-test check on this address decides both the _test suffix on the
            // account and, below, the development tag, so the account and the tag always agree.
            if ("http://v13.api.service.example".contains("test")) {
                xgAccount = DaqubaoApplication.getInstance().getUserObject().getOpenId() + "_test";
            } else {
                xgAccount = DaqubaoApplication.getInstance().getUserObject().getOpenId();
            }
        }
        // The outcome is only logged; login has already succeeded whatever it is.
        XGPushManager.registerPush(getApplicationContext(), xgAccount, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                LogUtils.i("XGRegister", "XGRegisterSuccess");
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                LogUtils.i("XGRegister", "XGRegisterFail");
            }
        });
        String versionTag = "http://v13.api.service.example".contains("test") ? Constants.PUSH_TAG_DEVELOPMENT : Constants.PUSH_TAG_PRODUCTION;
        XGPushManager.setTag(getApplicationContext(), versionTag);
    }
}
