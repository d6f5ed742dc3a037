/*
 * Shows a failed identity certification: the ID number and, when non-empty, the error message
 * passed by CertificateProgressActivity, plus a confirm button that continues to
 * CertificateUploadImageActivity. The fromSpecialEntrance flag is forwarded unchanged. The screen
 * registers itself in the application's activity cache, which CertificateSuccessActivity clears.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;

public class CertificateFailActivity extends BaseActivity{
    private boolean isFromActivityEntrance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_fail);
        setTitle("认证失败");
        isFromActivityEntrance = getIntent().getBooleanExtra("fromSpecialEntrance", false);
        initView();
        DaqubaoApplication.getInstance().addActivityCache(this);
    }
    private void initView(){
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CertificateFailActivity.this,CertificateUploadImageActivity.class);
                intent.putExtra("fromSpecialEntrance", isFromActivityEntrance);
                startActivity(intent);
            }
        });
        String idCard = getIntent().getStringExtra("idCard");
        TextView card = (TextView)findViewById(R.id.tv_idcard);
        card.setText(idCard);
        String msg = getIntent().getStringExtra("msg");
        TextView msgView = (TextView)findViewById(R.id.tv_msg);
        // A null or empty msg leaves the layout's default text in place.
        if(msg != null && !msg.equals("")) msgView.setText(msg);
    }
}
