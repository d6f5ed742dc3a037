/*
 * Submits an 18-character ID number for real-name certification, or shows the stored number
 * read-only when the user is already certified. The confirm button is disabled while a request is
 * outstanding and re-enabled on every failure path, so it cannot be tapped again until the request
 * fails.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpResponseData;

import org.json.JSONException;

public class CertifiedActivity extends BaseActivity implements View.OnClickListener {
   private Button confirm;
   private AppCompatEditText input;
   private View certifiedFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certified);
        setTitle("实名认证");
        initView();
    }


    private void initView() {
        confirm= (Button) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(this);

        input= (AppCompatEditText) findViewById(R.id.et_input);
        certifiedFlag=findViewById(R.id.view_certified);

        User user = DaqubaoApplication.getInstance().getUserObject();

        // For a certified user the confirm button is hidden, and clearing the key listener stops
        // the field from accepting typing. This leaves the stored ID number shown greyed out.
        if(user.getCertified()){
            confirm.setVisibility(View.GONE);
            input.setTextColor(getResources().getColor(R.color.text_hint));
            input.setText(user.getIdCard());
            input.setKeyListener(null);
            certifiedFlag.setVisibility(View.VISIBLE);
        }else{
            certifiedFlag.setVisibility(View.GONE);
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Both checks use the trimmed text. A blank entry gets the empty prompt, and an
                // entry of, say, 17 or 19 characters gets the format prompt. Only the length is
                // checked, not the characters.
                if (input.getText().toString().trim().equals("")) {
                    ToastUtils.showToast("请输入身份证号码");
                } else if (input.getText().toString().trim().length() != 18) {
                    ToastUtils.showToast("请输入正确的身份证号码");
                } else {
                    // The button is made unclickable and greyed before the call. The catch block
                    // and the handler's failure paths restore both.
                    confirm.setClickable(false);
                    confirm.setBackgroundResource(R.color.gray_dark);
                    try {
                        APIClient.certified(input.getText().toString().trim(), new CertifiedHandler());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showToast("认证失败，请重试");
                        confirm.setClickable(true);
                        confirm.setBackgroundResource(R.drawable.bg_assent);
                    }
                }
                break;

        }
    }


    /**
     * After super.onSuccess, a nonzero error code is treated as no identity match and re-enables
     * the button. Code 0 locks the field and shows the certified flag, while the button stays
     * disabled.
     */
    private class CertifiedHandler extends BaseHttpResponseHandler {
        public HttpResponseData.DataResponse resObject = null;

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            if (getErrorCode() != 0) {
                ToastUtils.showToast("未查询到您的身份信息");
                confirm.setClickable(true);
                confirm.setBackgroundResource(R.drawable.bg_assent);
            } else {
                input.setKeyListener(null);
                ToastUtils.showToast("认证成功");
                certifiedFlag.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            ToastUtils.showToast("认证失败，请重试");
            confirm.setClickable(true);
            confirm.setBackgroundResource(R.drawable.bg_assent);
        }
    }


}
