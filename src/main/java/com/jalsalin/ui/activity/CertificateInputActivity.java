/*
 * Collects an ID card number for real-name certification and, once it passes validation, starts
 * CertificateProgressActivity with the number and the fromSpecialEntrance flag. The activity is
 * its own TextWatcher so it can hide the keyboard when the input reaches 18 characters. Whether
 * the promotional tip or the normal certification view is shown depends on both a session key and
 * the entrance flag. Like the other certification screens, it registers itself in the
 * application's activity cache.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.ToastUtils;

public class CertificateInputActivity extends BaseActivity implements TextWatcher{
    private Button confirm;
    private EditText input;
    private TextView wx;
    private boolean isFromActivityEntrance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_input);
        setTitle("实名认证");
        isFromActivityEntrance = getIntent().getBooleanExtra("fromSpecialEntrance", false);
        initView();
        DaqubaoApplication.getInstance().addActivityCache(this);
    }

    private void initView(){
        input = (EditText)findViewById(R.id.et_input);
        confirm = (Button)findViewById(R.id.btn_confirm);
        input.addTextChangedListener(this);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String idCard = input.getText().toString();
                // Whitespace-only input counts as empty, but the untrimmed text is what gets
                // validated and sent.
                if(idCard.trim().length() == 0){
                    ToastUtils.showToast("请输入身份证号码");
                }else if(!StringUtils.isIdCardNumber(idCard)){
                    ToastUtils.showToast("请输入正确的身份证号码");
                }else{
                    Intent intent = new Intent(CertificateInputActivity.this, CertificateProgressActivity.class);
                    intent.putExtra("idCard", idCard);
                    intent.putExtra("fromSpecialEntrance", isFromActivityEntrance);
                    startActivity(intent);
                }
            }
        });
        // The tip layout is used only when the session holds "isNewestActivityValiable" and this
        // screen was opened through the special entrance; any other combination gets the normal
        // layout and button text.
        if (Session.getSession().hasKey("isNewestActivityValiable") && isFromActivityEntrance) {
            findViewById(R.id.tv_tips).setVisibility(View.VISIBLE);
            findViewById(R.id.view_certified_normal).setVisibility(View.GONE);
            confirm.setText("认证领流量");
        } else {
            findViewById(R.id.tv_tips).setVisibility(View.GONE);
            findViewById(R.id.view_certified_normal).setVisibility(View.VISIBLE);
            confirm.setText("立即认证");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The keyboard is hidden only when the length is exactly 18, for example when the 18th
        // character is typed; a length of 17 or 19 leaves it open.
        if(s.length() == 18){
            hideKeyboard();
        }
    }

    private void hideKeyboard(){
        // Hiding needs a focused view's window token, so nothing happens when no view has focus or
        // the soft input is already in the hidden state.
        if(getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        {
            if(getCurrentFocus()!=null)
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
