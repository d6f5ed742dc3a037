/*
 * First registration step: collects a phone number, requires the agreement box to be ticked, and
 * asks the server for a registration verification code. The request's result comes back to
 * getVcodeHandler, which opens SetPasswdActivity with the number saved in registerPhone when the
 * error code is 0. Two tappable views open AgreementInfoFragment dialogs that render a bundled
 * HTML asset. Umeng analytics is told of each resume and pause.
 */
package com.jalsalin.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.GetVcodeHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * 类描述：注册第一步获取手机号+协议
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private AppCompatEditText phone;
    private Button confirm;
    private CheckBox agreeMent;
    /**
     * Captured when the request is sent, so the handler forwards the number that was actually
     * submitted even if the field is edited while waiting.
     */
    private String registerPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        setTitle("手机快速注册");
    }

    /**
     * 初始化View
     */
    private void initView() {
        phone = (AppCompatEditText) findViewById(R.id.et_phone);
        confirm = (Button) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(this);
        agreeMent = (CheckBox) findViewById(R.id.cb_agreement);
        agreeMent.setOnClickListener(this);
        findViewById(R.id.view_agreement_content).setOnClickListener(this);
        findViewById(R.id.view_privacy_content).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Only an empty field is rejected here; no format check is made, and marking the
                // field selected flags it in the UI.
                if (phone.getText() == null || phone.getText().length() == 0) {
                    ToastUtils.showToast("请输入手机");
                    phone.setSelected(true);
                    return;
                }
                // The code request goes out only when the agreement is ticked; otherwise a toast
                // explains why.
                if (agreeMent.isChecked()) {
                    try {
                        registerPhone = phone.getText().toString();
                        // Asynchronous: the outcome arrives in getVcodeHandler, not here. A
                        // JSONException while building the request shows a retry toast instead.
                        APIClient.getVcode(registerPhone, Constants.VCODE_TYPE_REGISTER, getVcodeHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showToast("请重试");
                    }

                } else {
                    ToastUtils.showToast("需要同意用户协议才能注册");
                }
                break;
            case R.id.view_agreement_content:
                // The file name serves both as the fragment tag and as the asset that the dialog
                // loads.
                AgreementInfoFragment agree = new AgreementInfoFragment("agreement.html");
                agree.show(getSupportFragmentManager(), "agreement.html");
                break;
            case R.id.view_privacy_content:
                AgreementInfoFragment privacy = new AgreementInfoFragment("privacy.html");
                privacy.show(getSupportFragmentManager(), "privacy.html");
                break;
        }
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 获取验证码成功后跳转到设置密码界面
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
            // Error code 0 means success; any other code is shown with its message, for example
            // code 5 with message m appears as "5: m".
            if (getErrorCode() == 0) {
                Intent intent = new Intent(RegisterActivity.this, SetPasswdActivity.class);
                intent.putExtra("phone", registerPhone);
                startActivity(intent);
            } else {
                ToastUtils.showToast(getErrorCode() + ": " + getMessage());
            }

        }

        @Override
        public void onFailure(HttpException e, String s) {
            // Request failure only shows a toast; the screen stays, so the user can tap confirm
            // again.
            ToastUtils.showToast("获取验证码失败，请重试");
        }
    };


    /**
     * 类描述：对话框里面展示用户协议
     */
    @SuppressLint("ValidFragment")
    public static class AgreementInfoFragment extends DialogFragment {
        /**
         * Asset file name, refreshed from the arguments in onCreateView rather than relied on
         * across recreation.
         */
        private String htmlSource;

        /** For the fragment manager, which recreates the dialog with its arguments. */
        public AgreementInfoFragment() {
        }

        /**
         * Stores the file name in the arguments so that a dialog rebuilt through the empty
         * constructor still knows which asset to load.
         */
        public AgreementInfoFragment(String htmlFile) {
            Bundle args = new Bundle();
            args.putString("htmlSource", htmlFile);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Read from the arguments each time, which works for both constructors.
            this.htmlSource = getArguments().getString("htmlSource");
            View rootView = inflater.inflate(R.layout.dialog_agreement, container, false);
            TextView tv = (TextView) rootView.findViewById(R.id.tv_agreement);

            try {
                // The assets come from the hosting activity. The whole file is decoded as
                // UTF-8 and rendered through Html.fromHtml. On IOException the text stays empty
                // and the dialog still opens.
                InputStream is = getActivity().getAssets().open(this.htmlSource);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String text = new String(buffer, "UTF-8");
                tv.setText(Html.fromHtml(text));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Centers the dialog, drops its title bar and makes its window background transparent,
            // so only the layout's own drawing shows.
            getDialog().getWindow().setGravity(Gravity.CENTER);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return rootView;
        }
    }
}
