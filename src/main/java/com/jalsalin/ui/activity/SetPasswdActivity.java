/*
 * Completes registration for a phone number passed in the intent extra phone. The user enters a
 * password and a verification code, and confirm sends both, with the phone, to APIClient.register.
 * A 60-second countdown disables the resend button from creation. onResume recalculates it from
 * the stored last request time, and a successful resend through APIClient.getVcode restarts it. A
 * successful registration marks the shared user as logged in, copies the returned data into it and
 * opens RegisterSuccessActivity.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.User;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.GetVcodeHandler;
import com.jalsalin.utils.http.RegisterHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class SetPasswdActivity extends BaseActivity implements View.OnClickListener {
    private AppCompatEditText passwd;
    private AppCompatEditText vCode;
    private Button getCodeBtn;
    private Button confirm;
    /**
     * The word seconds is replaced with the remaining count before Html.fromHtml renders the
     * label.
     */
    private String leftSecondTips = "重发(<font>seconds</font>)";
    private int MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE = 60;
    private int leftSecond = 0;

    private Handler handlerTimer;

    private String uPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_passwd);
        setTitle("设置密码");
        // The phone number for both the code request and registration comes only from this extra;
        // no field on this screen edits it.
        uPhone = getIntent().getStringExtra("phone");
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs after onCreate, so the countdown started in initView is recalculated from the
        // stored time. If that time is 60 s or more old, leftSecond becomes zero or below, and the
        // running countdown ends at its next tick, enabling the button.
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
        // The countdown ends with the screen.
        if (handlerTimer != null) {
            handlerTimer.removeCallbacksAndMessages(null);
        }
    }

    private void initView() {
        passwd = (AppCompatEditText) findViewById(R.id.et_passwd);
        vCode = (AppCompatEditText) findViewById(R.id.et_vcode);

        getCodeBtn = (Button) findViewById(R.id.btn_get_vcode);
        getCodeBtn.setOnClickListener(this);
        confirm = (Button) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(this);

        // The countdown starts at creation from the full 60 seconds with the button locked, before
        // this screen has made any request.
        leftSecond = MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE;
        getCodeBtn.setClickable(false);
        startTimmer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.btn_get_vcode:
                getCodeAction();
                break;
            case R.id.btn_confirm:
                registerAction();
                break;
        }
    }

    private void getCodeAction() {
        try {
            // The code is requested with Constants.VCODE_TYPE_LOGIN as its type.
            APIClient.getVcode(uPhone, Constants.VCODE_TYPE_LOGIN, getVcodeHandler);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showToast("请重试");
        }
    }

    /**
     * Fields are sent as typed with no local checks, so empty or short values are left to the
     * server's error code and message.
     */
    private void registerAction() {
        try {
            APIClient.register(uPhone, passwd.getText().toString(), vCode.getText().toString(), registerHandler);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showToast("请重试");
        }
    }

    private void checkVcodeLeftTime() {
        Long lastTime = sp.getLastGetVcodeTime();
        Long nowTime = System.currentTimeMillis();
        // A request 20 s ago gives 60 - 20 = 40 seconds left; the long division truncates, so
        // 20900 ms counts as 20 s.
        leftSecond = MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE - (int) ((nowTime - lastTime) / 1000);
        if (leftSecond > 0) {
            getCodeBtn.setClickable(false);
            startTimmer();
        }
    }

    /**
     * Each call replaces handlerTimer after clearing the old one's callbacks, so only one
     * countdown ticks. From 60 the label steps down each second, and the button is enabled when
     * the count reaches zero, 60 seconds later.
     */
    protected void startTimmer() {
        String btnTips = leftSecondTips.replace("seconds", leftSecond + "");
        getCodeBtn.setText(Html.fromHtml(btnTips));
        // stop a countdown that is still running so only one ticks
        if (handlerTimer != null) {
            handlerTimer.removeCallbacksAndMessages(null);
        }
        handlerTimer = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                leftSecond--;
                if (leftSecond > 0) {
                    String btnTips = leftSecondTips.replace("seconds", leftSecond + "");
                    getCodeBtn.setText(Html.fromHtml(btnTips));
                    handlerTimer.postDelayed(this, 1000);
                } else {
                    getCodeBtn.setClickable(true);
                    getCodeBtn.setText("发送验证码");
                }
            }
        };
        handlerTimer.removeCallbacks(runnable);
        handlerTimer.postDelayed(runnable, 1000);

    }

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
                if (resObject != null) {
                    sp.saveLastGetVcodeTime(System.currentTimeMillis());
                    // Success with a response object stores the request time for
                    // checkVcodeLeftTime and restarts the countdown from 60.
                    leftSecond = MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE;
                    getCodeBtn.setClickable(false);
                    startTimmer();
                }
            } else {
                ToastUtils.showToast(this.getErrorCode() + ": " + this.getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {

        }
    };

    private RegisterHandler registerHandler = new RegisterHandler() {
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
                User user = DaqubaoApplication.getInstance().getUserObject();
                // Error code 0 without data is still reported as a failed registration.
                if (resObject.data != null) {
                    user.setLogined();
                    user.setDataFromHttpResData(resObject.data);
                    Intent intent = new Intent(SetPasswdActivity.this, RegisterSuccessActivity.class);
                    // This screen is not finished here; only the success screen is started.
                    startActivity(intent);
                } else {
                    ToastUtils.showToast("注册失败，请重试");
                }
            } else {
                ToastUtils.showToast(this.getErrorCode() + ": " + this.getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            // Transport failures show the same message as a reply that is missing its data.
            ToastUtils.showToast("注册失败，请重试");
        }
    };

}
