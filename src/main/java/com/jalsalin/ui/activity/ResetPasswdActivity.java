/*
 * Resets a forgotten password with a phone verification code. The user enters a phone number and
 * requests a code through APIClient.getVcode. A successful reply records the request time, sets
 * hasGetVcode and starts a one-second countdown that keeps the code button disabled. Submitting
 * then checks the fields in a fixed order and sends phone, code and new password through
 * APIClient.resetPasswd, closing the screen when the server answers with error code 0. The
 * countdown state lives in leftSecond and handlerTimer, which the timer runnable, the code handler
 * and onDestroy all share.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.GetVcodeHandler;

import org.json.JSONException;

public class ResetPasswdActivity extends BaseActivity implements View.OnClickListener {
    private AppCompatEditText vcodePhone;
    private AppCompatEditText passwd;
    private AppCompatEditText vcode;
    private Button getCodeBtn;
    private Button vcodeLoginBtn;
    private View vcodeFrame;
    /**
     * Set only after a code request succeeds with a non-null response object; until then
     * resetPasswdAction refuses to submit, even if a code has been typed.
     */
    private boolean hasGetVcode = false;
    
    /**
     * The word seconds is replaced by the remaining count and the result is rendered through
     * Html.fromHtml, so with 45 left the number 45 appears inside the white font tag.
     */
    private String leftSecondTips = "重发(<font color=\"#ffffff\">seconds</font>)";
    private int MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE = 60;
    /**
     * Seconds still to wait before another code may be requested; the timer runnable decrements it
     * and restores the button once it is no longer above zero.
     */
    private int leftSecond = 0;

    private Handler handlerTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_passwd);
        setTitle("重置密码");
        initView();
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
        vcodeFrame = findViewById(R.id.frame_login_vcode);
        vcodePhone = (AppCompatEditText) findViewById(R.id.et_phone_vcode);
        getCodeBtn = (Button)findViewById(R.id.btn_get_vcode);
        getCodeBtn.setOnClickListener(this);
        vcode = (AppCompatEditText) findViewById(R.id.et_vcode);
        passwd = (AppCompatEditText) findViewById(R.id.et_passwd);

        vcodeLoginBtn = (Button)findViewById(R.id.btn_login_vcode);
        vcodeLoginBtn.setText("重置密码");
        vcodeLoginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            default:
                break;
            case R.id.btn_get_vcode:
                getCodeAction();
                break;
            case R.id.btn_login_vcode:
                resetPasswdAction();
                break;
        }
    }


    /**
     * Used by every submit; both outcomes make the reset button clickable again, undoing the lock
     * that resetPasswdAction sets just before the request.
     */
    private BaseHttpResponseHandler resetPasswdHandler = new BaseHttpResponseHandler() {
        @Override
        public void onStart() {

        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            vcodeLoginBtn.setClickable(true);
            // Error code 0 means the server accepted the new password; any other code is shown
            // with its message and the screen stays open for another try.
            if(getErrorCode()== 0){
                ToastUtils.showToast("重置密码成功，请使用新密码登录");
                finish();
            }else{
                ToastUtils.showToast(getErrorCode() + ": " + getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            vcodeLoginBtn.setClickable(true);
        }
    };

    /**
     * Checks run in this order: phone, requested code, entered code, password present, password
     * length; the first failure shows its toast and stops. For example, a five-character password
     * passes the empty check but fails the length check, while six characters pass.
     */
    private void resetPasswdAction() {
        if(vcodePhone.getText() ==null || vcodePhone.getText().length() ==0){
            ToastUtils.showToast("请输入手机号");
            vcodePhone.setSelected(true);
            return;
        }
        if(!hasGetVcode){
            ToastUtils.showToast("请先获取验证码");
            return;
        }
        if(vcode.getText() ==null || vcode.getText().length() ==0){
            ToastUtils.showToast("请输入验证码");
            vcode.setSelected(true);
            return;
        }

        if(passwd.getText() ==null || passwd.getText().length() ==0){
            ToastUtils.showToast("请输入密码");
            passwd.setSelected(true);
            return;
        }

        if(passwd.getText().length()<6){
            ToastUtils.showToast("请输入6位以上密码");
            passwd.setSelected(true);
            return;
        }
        String uPhone =vcodePhone.getText().toString();
        String uVcode =vcode.getText().toString();
        String uPasswd =passwd.getText().toString();
        // Locked until resetPasswdHandler answers, so repeated taps cannot send several reset
        // requests; the catch below unlocks it when building the request throws.
        vcodeLoginBtn.setClickable(false);
        try {
            APIClient.resetPasswd(uPhone,uVcode,uPasswd,resetPasswdHandler);
        } catch (JSONException e) {
            vcodeLoginBtn.setClickable(true);
            e.printStackTrace();
            ToastUtils.showToast("请重试");
        }

    }

    /**
     * Derives the wait from the stored last request time. A request 15 s ago gives 60 - 15 = 45,
     * so the button is greyed and locked and the countdown starts at 45. At 60 s or more the
     * result is zero or below and nothing changes.
     */
    private void checkVcodeLeftTime(){
        Long lastTime = sp.getLastGetVcodeTime();
        Long nowTime = System.currentTimeMillis ();
        leftSecond = MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE - (int)((nowTime - lastTime)/1000);
        if(leftSecond >0 ){
            getCodeBtn.setBackgroundResource(R.color.gray_dark);
            getCodeBtn.setClickable(false);
            startTimmer();
        }
    }

    /**
     * Shows the current count at once, then decrements it once per second on a fresh Handler.
     * Starting at 60, the button reads 60, then 59 after one second, and 1 after 59 seconds; at 60
     * seconds the count reaches zero and the button gets its normal background, clickability and
     * label back.
     */
    protected void startTimmer(){
        String btnTips = leftSecondTips.replace("seconds", leftSecond + "");
        getCodeBtn.setText(Html.fromHtml(btnTips));
        // stop a countdown that is still running so only one ticks
        if (handlerTimer != null) {
            handlerTimer.removeCallbacksAndMessages(null);
        }
        handlerTimer = new Handler();
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                leftSecond--;
                if(leftSecond >0 ){
                    String btnTips = leftSecondTips.replace("seconds", leftSecond + "");
                    getCodeBtn.setText(Html.fromHtml(btnTips));
                    handlerTimer.postDelayed(this, 1000);
                }else {
                    getCodeBtn.setBackgroundResource(R.drawable.bg_assent);
                    getCodeBtn.setClickable(true);
                    getCodeBtn.setText("发送验证码");
                }
            }
        };
        handlerTimer.removeCallbacks(runnable);
        handlerTimer.postDelayed(runnable, 1000);

    }

    private GetVcodeHandler getVcodeHandler = new GetVcodeHandler(){
        @Override
        public void onStart() {

        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            if(this.getErrorCode()== 0){
                if(resObject!=null){
                    // The saved time is what checkVcodeLeftTime later reads, and the countdown
                    // restarts from the full 60 seconds.
                    sp.saveLastGetVcodeTime(System.currentTimeMillis());
                    hasGetVcode = true;
                    leftSecond = MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE;
                    getCodeBtn.setBackgroundResource(R.color.gray_dark);
                    getCodeBtn.setClickable(false);
                    startTimmer();
                }
            }else{
                ToastUtils.showToast(this.getErrorCode()+": "+this.getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {

        }
    };

    /**
     * Only a non-empty phone field is checked here; the request is sent with
     * Constants.VCODE_TYPE_RESET_PASSWD as its type.
     */
    private void getCodeAction() {
        if(vcodePhone.getText() ==null || vcodePhone.getText().length() ==0){
            ToastUtils.showToast("请输入手机号");
            vcodePhone.setSelected(true);
        }else{
            String uPhone =vcodePhone.getText().toString();
            try {
                APIClient.getVcode(uPhone,Constants.VCODE_TYPE_RESET_PASSWD,getVcodeHandler);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showToast("请重试");
            }
        }
    }
}
