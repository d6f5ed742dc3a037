/*
 * Sends a feedback text and the email field, as typed, with APIClient.postFeedback, and shows
 * device model, OS release and app version on screen. The commit button stops taking clicks while
 * a request is out. The handler's success and failure callbacks make it clickable again, and so
 * does a JSONException while building the request. Error code 0 thanks the user and closes the
 * screen; any other code is shown with its message.
 */
package com.jalsalin.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.FeedbackHandler;

import org.json.JSONException;

public class FeedbackActivity extends BaseActivity {

    private EditText content;

    private EditText email;

    private Button comfirm;

    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle("意见反馈");
        initView();
    }

    private void initView() {
        content = (EditText) findViewById(R.id.et_feedback);
        email = (EditText) findViewById(R.id.et_emall);
        comfirm = (Button) findViewById(R.id.btn_commit);
        progress = findViewById(R.id.pb_feedback);
        comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the emptiness check trims; the untrimmed text is what gets posted.
                if (content.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast("别逗我啦，提点建议吧");
                } else {
                    // Blocks repeat submits until a handler callback or the catch below restores
                    // clicks.
                    comfirm.setClickable(false);
                    try {
                        APIClient.postFeedback(content.getText().toString(), email.getText().toString(), feedbackHandler);
                    } catch (JSONException e) {
                        comfirm.setClickable(true);
                        e.printStackTrace();
                    }
                }
            }
        });
        TextView deviceInfo = (TextView) findViewById(R.id.tv_device_info);
        deviceInfo.setText(getDeviceInfo());
    }

    /**
     * Joins Build.MODEL, Build.VERSION.RELEASE and the application's version name behind three
     * labels into one line.
     */
    private String getDeviceInfo(){
        return "设备 "+Build.MODEL + " 系统 " + Build.VERSION.RELEASE + " 客户端版本 "+
                DaqubaoApplication.getInstance().getVerName();
    }

    /**
     * Created with the activity, before onCreate, and used only after a commit click.
     */
    private FeedbackHandler feedbackHandler = new FeedbackHandler() {
        @Override
        public void onLoading(long total, long current, boolean isUploading) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            comfirm.setClickable(true);
            // Code 0 shows thanks and closes the screen; any other code shows as "code: message"
            // and the screen stays open.
            if(getErrorCode() == 0)
            {
                ToastUtils.showToast("谢谢您的宝贵意见");
                onBackPressed();
            }
            else
                ToastUtils.showToast(getErrorCode()+": "+getMessage());
        }

        @Override
        public void onFailure(HttpException e, String s) {
            // A network failure only restores clicks and shows no message.
            comfirm.setClickable(true);
        }
    };


}
