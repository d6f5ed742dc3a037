/*
 * Lets the user report a customer by picking a reason from a radio group, or by typing one when
 * the cb_reason_5 option is picked. The submit button starts disabled and gray, and the radio
 * listener and a text watcher switch it between disabled gray and enabled bg_assent. onClick sends
 * askerId and the reason through APIClient.reportCustomer and disables the button until
 * reportHandler answers. reportHandler re-enables the button and, on error code 0, records the
 * report for the current user and leaves the screen.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.FeedbackHandler;

import org.json.JSONException;

/**
 * 类描述：举报客户界面
 */
public class ReportAskerActivity extends BaseActivity implements View.OnClickListener {
    private RadioGroup reasonGroup;
    private EditText otherReason;
    private AppCompatButton confirm;
    private int askerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_asker);
        setTitle("举报客户");
        // askerId is 0 when the "askerId" extra is missing. That value is still sent with the report.
        askerId = getIntent().getIntExtra("askerId", 0);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        reasonGroup = (RadioGroup) findViewById(R.id.cg_report_reason);
        otherReason = (EditText) findViewById(R.id.et_other_reason);
        confirm = (AppCompatButton) findViewById(R.id.btn_commit);
        confirm.setOnClickListener(this);
        // Starts disabled; a radio selection or typed text enables it.
        confirm.setClickable(false);
        confirm.setBackgroundResource(R.color.gray_dark);
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // The free-text option enables submit only when the trimmed text is non-empty,
                    // so "  " keeps it disabled.
                    case R.id.cb_reason_5:
                        otherReason.setVisibility(View.VISIBLE);
                        if (otherReason.getText().toString().trim().length() == 0) {
                            confirm.setClickable(false);
                            confirm.setBackgroundResource(R.color.gray_dark);
                        } else {
                            confirm.setClickable(true);
                            confirm.setBackgroundResource(R.drawable.bg_assent);
                        }
                        break;
                    // Any listed reason is enough on its own; the text box is hidden and its
                    // content is ignored on submit.
                    default:
                        confirm.setClickable(true);
                        confirm.setBackgroundResource(R.drawable.bg_assent);
                        otherReason.setVisibility(View.GONE);
                        break;
                }
            }
        });
        // Caps the typed reason through the StringUtils filter with a limit of 200.
        InputFilter[] filters = {StringUtils.getInputFilterWithChineseLenDouble(200)};
        otherReason.setFilters(filters);

        otherReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tests the raw, untrimmed length, so typing only spaces enables submit.
                if (s.length() == 0) {
                    confirm.setClickable(false);
                    confirm.setBackgroundResource(R.color.gray_dark);
                } else {
                    confirm.setClickable(true);
                    confirm.setBackgroundResource(R.drawable.bg_assent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_commit) {

            String reason;
            // The free-text option sends the typed text as-is; otherwise the checked button's
            // label becomes the reason.
            if (reasonGroup.getCheckedRadioButtonId() == R.id.cb_reason_5) {
                reason = otherReason.getText().toString();
            } else {
                RadioButton rb = (RadioButton) reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId());
                reason = rb.getText().toString();
            }
            try {
                // The button is disabled before the request so repeat taps don't send duplicates;
                // the catch below restores it if the request cannot be built.
                confirm.setClickable(false);
                confirm.setBackgroundResource(R.color.gray_dark);
                APIClient.reportCustomer(askerId, reason, reportHandler);
            } catch (JSONException e) {
                confirm.setClickable(true);
                confirm.setBackgroundResource(R.drawable.bg_assent);
                e.printStackTrace();
            }
        }
    }

    private FeedbackHandler reportHandler = new FeedbackHandler() {
        @Override
        public void onStart() {
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            // Re-enabled before the result is checked, so a rejected report can be sent again.
            confirm.setClickable(true);
            confirm.setBackgroundResource(R.drawable.bg_assent);
            if (getErrorCode() == 0) {
                ToastUtils.showToast("举报成功");
                // Sets the flag for the signed-in user's id and askerId, then closes the screen
                // through onBackPressed.
                sp.setReportFlag(DaqubaoApplication.getInstance().getUserObject().getUserId(), askerId);
                onBackPressed();
            } else {
                ToastUtils.showToast(getErrorCode() + ": " + getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            // A failed request only restores the button; no message is shown.
            confirm.setClickable(true);
            confirm.setBackgroundResource(R.drawable.bg_assent);
        }
    };
}
