/*
 * Shows a push notification as a two-button dialog and, on confirm, takes the user to the screen
 * that the push's custom content points to. onCreate fills the title and body from the launching
 * intent's extras. It then parses the JSON custom content once with Jackson to read a type code,
 * parses it again into the class for that type, and keeps the result in a field. onClick reads
 * those fields back: cancel closes the dialog, and confirm switches on the same type code to start
 * a screen or send a broadcast. The parsed fields are the only state passed from onCreate to
 * onClick.
 */
package com.jalsalin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsalin.R;
import com.jalsalin.module.Policy;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.PushMsgData;

/**
 * 类描述：推送、透传弹窗界面
 */
public class PushDialogActivity extends Activity implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvContent;
    private TextView cancel;
    private TextView confirm;
    /**
     * Class name of the activity that was on top when the push arrived, taken from the intent; the
     * type 2 branch compares it with TabHostActivity.
     */
    private String topActivityName = "";
    private ObjectMapper mObjectMapper = new ObjectMapper();
    /**
     * Raw JSON from the push; both the empty default and a null extra count as no custom content.
     */
    private String customContent = "";
    /**
     * Stays "" when nothing was sent or parsing fails, and "" matches no branch in onClick.
     */
    private String type = "";
    /**
     * channelId, articleItem, html5Url, asker and policy are each filled only for their own type
     * (2, 3, 4, 1001, 1002); the others keep their defaults.
     */
    private String channelId = "";
    private HttpResponseData.ArticleItem articleItem;
    private String html5Url = "";
    private HttpResponseData.AskerListRes.Asker asker;
    private Policy policy;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_dialog);
        tvTitle = (TextView) findViewById(R.id.tv_push_dialog_title);
        tvContent = (TextView) findViewById(R.id.tv_push_dialog_content);
        cancel = (TextView) findViewById(R.id.tv_push_dialog_cancel);
        confirm = (TextView) findViewById(R.id.tv_push_dialog_confirm);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tvTitle.setText(bundle.getString("title"));
            tvContent.setText(bundle.getString("content"));
            customContent = bundle.getString("customContent");
            // Read only when extras exist; without them it keeps its empty default.
            topActivityName = getIntent().getStringExtra("topActivityName");
        }

        if (customContent != null && !customContent.equals("")) {
            try {
                // The first pass reads only the type through the generic class, and the same
                // string is then parsed again into the class for that type. Type 1 and unknown
                // codes get no second pass.
                type = mObjectMapper.readValue(customContent, PushMsgData.PushCustomContent.class).type;
                if (type.equals("2")) {
                    channelId = mObjectMapper.readValue(customContent, PushMsgData.PushModuleContent.class).data.channelId;
                } else if (type.equals("3")) {
                    articleItem = mObjectMapper.readValue(customContent, PushMsgData.PushArticleContent.class).data;
                } else if (type.equals("4")) {
                    html5Url = mObjectMapper.readValue(customContent, PushMsgData.PushActivityContent.class).data.html5Url;
                } else if (type.equals("1001")) {
                    asker = mObjectMapper.readValue(customContent, PushMsgData.PushAskerContent.class).data;
                } else if (type.equals("1002")) {
                    policy = mObjectMapper.readValue(customContent, PushMsgData.PushPolicyDetail.class).data;
                }
            } catch (Exception e) {
                // A parse failure is logged and swallowed, and fields already set stay set. For
                // example, type "3" with malformed data leaves type as "3" and articleItem null.
                e.printStackTrace();
            }

            // Listeners are attached only when custom content was present, so without it neither
            // button reacts to taps.
            cancel.setOnClickListener(this);
            confirm.setOnClickListener(this);
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_push_dialog_cancel:
                finish();
                break;
            case R.id.tv_push_dialog_confirm:

                // Type 1 opens StartActivity with no extras.
                if (type != null && type.equals("1")) {
                    Intent launchIntent = new Intent(this, StartActivity.class);
                    startActivity(launchIntent);
                    finish();
                } else if (type != null && type.equals("2")) {
                    // When TabHostActivity was already on top, the channel is handed over by a
                    // broadcast instead of starting a new screen.
                    if (topActivityName.equals("com.jalsalin.ui.activity.TabHostActivity")) {
                        Intent intent = new Intent("PUSH_OPEN_MODULE_ACTION");
                        intent.putExtra("channelId", channelId);
                        sendBroadcast(intent);
                    } else {
                        // Otherwise the start is posted 10 ms later on a handler for the current
                        // thread, so the finish call below runs first. The channel id goes both
                        // into the intent and into Session under pushOpenChannelId. CLEAR_TOP
                        // brings an existing TabHostActivity forward and removes the activities
                        // above it.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(PushDialogActivity.this, TabHostActivity.class);
                                intent.putExtra("channelId", channelId);
                                Session.getSession().put("pushOpenChannelId", channelId);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }, 10);

                    }
                    finish();
                } else if (type != null && type.equals("3")) {
                    // Null when parsing failed; the dialog then closes without opening anything.
                    if (articleItem != null) {
                        Intent goArticleDetail = new Intent(this, ArticleDetailActivity.class);
                        goArticleDetail.putExtra("aid", articleItem.id);
                        goArticleDetail.putExtra("title", articleItem.title);
                        goArticleDetail.putExtra("preview", articleItem.preview);
                        goArticleDetail.putExtra("source", articleItem.sourceName);
                        goArticleDetail.putExtra("forwards", articleItem.forwards);
                        goArticleDetail.putExtra("time", articleItem.publishTime);
                        goArticleDetail.putExtra("display_url", articleItem.display_url);
                        goArticleDetail.putExtra("forward_url", articleItem.forward_url);
                        goArticleDetail.putExtra("cover_url", articleItem.cover);
                        startActivity(goArticleDetail);
                    }
                    finish();
                } else if (type != null && type.equals("4")) {
                    // html5Url is still "" if parsing failed, and it is passed on unchanged.
                    Intent goWebView = new Intent(this, WebViewActivity.class);
                    goWebView.putExtra("url", html5Url);
                    startActivity(goWebView);
                    finish();
                } else if (type != null && type.equals("1001")) {
                    // This branch does not call finish, so the dialog remains in the back stack
                    // under the opened screen.
                    Intent askerInfo = new Intent(this, AskerInfoActivity.class);
                    askerInfo.putExtra("asker", asker);
                    startActivity(askerInfo);
                } else if (type != null && type.equals("1002")) {
                    if (policy != null) {
                        Intent intent = new Intent(this, PolicyDetailActivity.class);
                        // edit_able=false opens the policy read-only.
                        intent.putExtra("edit_able", false);
                        intent.putExtra("policy", policy);
                        startActivity(intent);
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
