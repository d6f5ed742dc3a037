/*
 * Signs a user in with a phone number and an SMS verification code. getCodeAction requests a code,
 * and on a successful reply getVcodeHandler stores the request time in DataPreference, sets
 * hasGetVcode and starts a 60-second countdown on the button; onResume resumes that countdown from
 * the stored time. loginAction requires a phone number, a successful code request in this instance
 * and a non-empty code before it calls APIClient.loginAction. The login handler then fills the
 * application's shared User and closes the hosting activity. Both handlers are fields built at
 * construction, and they use sp and the views, which exist only after onCreate and onCreateView.
 */
package com.jalsalin.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.User;
import com.jalsalin.ui.activity.RegisterActivity;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.GetVcodeHandler;
import com.jalsalin.utils.http.LoginHandler;

import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link VcodeLoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VcodeLoginFragment extends Fragment implements View.OnClickListener {
    private AppCompatEditText phone;
    private AppCompatEditText vcode;
    private Button getCodeBtn;
    private Button confirm;
    /**
     * Set only by a successful code response in this instance. Unlike the cooldown time it is not
     * persisted, so a recreated fragment needs a new code request before login.
     */
    private boolean hasGetVcode = false;
    private Handler handlerTimer;

    /**
     * startTimmer replaces the word "seconds" with the remaining count, and the text is parsed as
     * HTML so the number shows in white.
     */
    private String leftSecondTips = "重发(<font color=\"#ffffff\">seconds</font>)";
    /**
     * Cooldown length used both by checkVcodeLeftTime and by the code handler when it restarts the
     * countdown.
     */
    private int MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE = 60;
    /**
     * Remaining cooldown seconds, lowered once per tick by the runnable posted on handlerTimer.
     */
    private int leftSecond = 0;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment VcodeLoginFragment.
     */
    public static VcodeLoginFragment newInstance(String param1, String param2) {
        return new VcodeLoginFragment();
    }

    public VcodeLoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before onResume and the code handler read it.
        sp = new DataPreference(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vcode_login, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        phone = (AppCompatEditText) view.findViewById(R.id.et_phone);
        vcode = (AppCompatEditText) view.findViewById(R.id.et_passwd);
        getCodeBtn = (Button) view.findViewById(R.id.btn_get_vcode);
        getCodeBtn.setOnClickListener(this);
        confirm = (Button) view.findViewById(R.id.btn_login);
        confirm.setOnClickListener(this);

        view.findViewById(R.id.view_register).setOnClickListener(this);
        view.findViewById(R.id.view_reset_passwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                loginAction();
                break;
            case R.id.btn_get_vcode:
                getCodeAction();
                break;
            case R.id.view_register:
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                getActivity().startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the countdown when the screen returns, for example after the user left it
        // partway through the wait.
        checkVcodeLeftTime();
    }

    private void checkVcodeLeftTime() {
        Long lastTime = sp.getLastGetVcodeTime();
        Long nowTime = System.currentTimeMillis();
        // Whole seconds since the last successful code request. A request 45 s ago gives
        // leftSecond = 60 − 45 = 15 and a 15-second countdown. At 60 s or more, leftSecond is zero
        // or negative and the button is left as it is.
        int diff = (int) ((nowTime - lastTime) / 1000);
        leftSecond = MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE - diff;
        if (leftSecond > 0) {
            // Making the button unclickable blocks new requests until the runnable restores it
            // when the count reaches zero.
            getCodeBtn.setClickable(false);
            startTimmer();
        }

    }

    protected void startTimmer() {
        // The starting count is shown at once, and the first decrement comes one second later.
        String btnTips = leftSecondTips.replace("seconds", "" + leftSecond);
        getCodeBtn.setText(Html.fromHtml(btnTips));
        if (handlerTimer == null) {
            handlerTimer = new Handler();
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick lowers the count and reposts itself while the count stays above zero.
                // Starting from 15 it runs 15 times, showing 14 down to 1 and then the default
                // label.
                leftSecond = leftSecond - 1;
                if (leftSecond > 0) {
                    String btnTips = leftSecondTips.replace("seconds", "" + leftSecond);
                    getCodeBtn.setText(Html.fromHtml(btnTips));
                    handlerTimer.postDelayed(this, 1000);
                } else {
                    getCodeBtn.setClickable(true);
                    getCodeBtn.setText("发送验证码");
                }
            }
        };
        // Every chain posts on the same Handler: a chain still counting from an earlier start
        // (e.g. before onResume) is stopped, so only one counts down.
        handlerTimer.removeCallbacksAndMessages(null);
        handlerTimer.postDelayed(runnable, 1000);
    }

    /**
     * The checks run in the order phone, prior code request, code, and the first one that fails
     * shows a toast and returns without a request.
     */
    private void loginAction() {

        if (phone.getText() == null || phone.getText().length() == 0) {
            ToastUtils.showToast("请输入登录手机号");
            phone.setSelected(true);
            return;
        }

        if (!hasGetVcode) {
            ToastUtils.showToast("请先获取验证码");
            return;
        }

        if (vcode.getText() == null || vcode.getText().length() == 0) {
            ToastUtils.showToast("请输入密码");
            vcode.setSelected(true);
            return;
        }
        String uPhone = phone.getText().toString();
        String uVcode = vcode.getText().toString();
        try {
            // LOGIN_TYPE_VCODE selects the verification-code login type, so the second argument is
            // sent as that code.
            APIClient.loginAction(uPhone, uVcode, Constants.LOGIN_TYPE_VCODE, loginCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showToast("请重试");
        }
    }

    private LoginHandler loginCallback = new LoginHandler(){
        @Override
        public void onStart() {

        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            // Login succeeds only with error code 0, a non-null resObject and non-null data. A
            // non-zero code is shown as code and message, and a null resObject shows nothing.
            if (super.getErrorCode() == 0) {
                if (resObject != null) {
                    User user = DaqubaoApplication.getInstance().getUserObject();
                    if (resObject.data != null) {
                        // The shared user object is marked logged in and filled before the hosting
                        // activity is closed, if the user has not left it already.
                        user.setLogined();
                        user.setDataFromHttpResData(resObject.data);
                        // getActivity() returns null once the fragment is detached, for example
                        // when the user leaves while the request is pending, so finish is called
                        // only while attached.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    } else {
                        ToastUtils.showToast("登录失败，请重试");
                    }
                }
            } else {
                ToastUtils.showToast(super.getErrorCode() + ": " + super.getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {

        }
    };

    private DataPreference sp;
    /**
     * Only the phone field is checked here; the cooldown is enforced by the button being
     * unclickable.
     */
    private void getCodeAction() {

        if (phone.getText() == null || phone.getText().length() == 0) {
            ToastUtils.showToast("请输入登录名");
            phone.setSelected(true);
            return;
        }
        String uPhone = phone.getText().toString();

        try {
            // VCODE_TYPE_LOGIN marks the requested code as one for login.
            APIClient.getVcode(uPhone, Constants.VCODE_TYPE_LOGIN, getVcodeHandler);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showToast("请重试");
        }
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
            if (super.getErrorCode() == 0) {
                if (resObject != null) {
                    // The time is stored only on success, so a failed request starts no cooldown
                    // and can be retried at once.
                    sp.saveLastGetVcodeTime(System.currentTimeMillis());
                    hasGetVcode = true;
                    // Restarts the full 60-second countdown from the moment of this reply.
                    leftSecond = MINIMAL_SECONDS_BETWEEN_TWO_REQVCODE;
                    getCodeBtn.setClickable(false);
                    startTimmer();
                }
            } else {
                ToastUtils.showToast(super.getErrorCode() + ": " + super.getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {

        }
    };
}
