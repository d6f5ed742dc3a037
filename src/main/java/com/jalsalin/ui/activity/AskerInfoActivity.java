/*
 * Shows one asker's details, passed in as a serializable "asker" extra, and lets the user dial the
 * asker's number or report the asker. initView reads the extras, fills the text views and wires
 * the call button, which opens the dialer and then posts a contact record for the asker's z001Id.
 * onResume runs after initView and reads the per-user report flag from sp on every resume, so
 * coming back from ReportAskerActivity can switch the report label to its disabled state. When the
 * screen was opened with isPush true, pressing back also brings TabHostActivity forward.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpResponseData;

import org.json.JSONException;

public class AskerInfoActivity extends BaseActivity{

    /**
     * Deserialized from the launching intent in initView; onResume and both click handlers read
     * it, so it must be set before any of them run.
     */
    private HttpResponseData.AskerListRes.Asker asker;
    /**
     * Kept as a field because onResume, not initView, sets its text, clickability and listener.
     */
    private TextView report;
    /**
     * True only when the launching intent carried "isPush" as true; only then does back navigation
     * route to TabHostActivity.
     */
    private boolean isPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asker_info);
        setTitle("客户信息");
        initView();
    }

    private void initView(){
        asker =  (HttpResponseData.AskerListRes.Asker) getIntent().getSerializableExtra("asker");
        isPush = getIntent().getBooleanExtra("isPush",false);
        TextView name = (TextView)findViewById(R.id.tv_customer_name);
        TextView age = (TextView)findViewById(R.id.tv_customer_age);
        TextView wanna = (TextView)findViewById(R.id.tv_wanna);
        TextView update = (TextView)findViewById(R.id.tv_update_time);
        TextView phone = (TextView)findViewById(R.id.tv_phone);
        report = (TextView)findViewById(R.id.tv_report);
        name.setText(asker.askerName);
        age.setText(asker.askerAgeGeneration);
        wanna.setText(asker.askerWantToKnow);
        // createTime is shown as the interval text produced by StringUtils.getTimeInterval rather
        // than as a raw timestamp.
        update.setText(StringUtils.getTimeInterval(asker.createTime));
        phone.setText(asker.askerMobile);
        findViewById(R.id.view_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL with a tel: URI only fills in the dialer and the user still places
                // the call, which needs no call permission.
                Uri uriDialFire = Uri.parse("tel:" + asker.askerMobile);
                Intent it = new Intent();
                it.setAction(Intent.ACTION_DIAL);
                it.setData(uriDialFire);
                startActivity(it);

                // The contact post is sent after the dialer is started, with an empty handler, so
                // its result is not acted on; a JSONException while building it is only logged.
                try {
                    APIClient.postContactAsker(asker.z001Id, new BaseHttpResponseHandler() {});
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        User user = DaqubaoApplication.getInstance().getUserObject();
        // The flag is keyed by both the current user id and the asker id, so different logged-in
        // users keep separate report states for the same asker.
        if(sp.getReportFlag(user.getUserId(),asker.z001Id)){
            report.setText("已举报");
            report.setClickable(false);
        }else{
            report.setText("举报该用户");
            report.setClickable(true);
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AskerInfoActivity.this,ReportAskerActivity.class);
                    intent.putExtra("askerId",asker.z001Id);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed finishes this screen first; for a push launch TabHostActivity is
        // then started with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance in the task is
        // brought to the top and the activities above it are cleared.
        super.onBackPressed();
        if(isPush){
            Intent intent = new Intent(this, TabHostActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
