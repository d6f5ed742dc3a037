/*
 * Sends the certification request for the ID number passed as "idCard" and routes to the success
 * or fail screen depending on the outcome. CertifiedHandler receives the response. A nonzero error
 * code or a connection failure goes to goToFail. A parsable success stores the returned certified
 * data, a display form of the ID and the certified status on the shared User, then opens
 * CertificateSuccessActivity. Every outcome finishes this screen, so it does not stay behind the
 * result screen.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpResponseData;

import java.io.IOException;

import org.json.JSONException;

public class CertificateProgressActivity extends BaseActivity{
    /**
     * Null until the first onResume reads the extra; after that it serves both as the guard
     * against sending the request again and as the value passed to the fail screen.
     */
    private String idCard;
    private boolean isFromActivityEntrance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_progress);
        setTitle("正在进行认证");
        isFromActivityEntrance = getIntent().getBooleanExtra("fromSpecialEntrance", false);
        DaqubaoApplication.getInstance().addActivityCache(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request is made on the first resume only; a later resume before the result arrives
        // keeps waiting for it. Without an "idCard" extra nothing is sent and the screen just waits.
        if (idCard != null) {
            return;
        }
        idCard = getIntent().getStringExtra("idCard");
        if(idCard != null){
            try {
                APIClient.certified(idCard,new CertifiedHandler());
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException while building the request is treated like a failed request, so
                // the user still lands on the fail screen.
                goToFail("请求失败，请重试");
            }
        }
    }

    /**
     * Carries idCard, the message and the entrance flag to CertificateFailActivity, which shows
     * them, then finishes so that back does not return to the waiting screen.
     */
    private void goToFail(String error){
        Intent intent = new Intent(CertificateProgressActivity.this, CertificateFailActivity.class);
        intent.putExtra("idCard", idCard);
        intent.putExtra("msg", error);
        intent.putExtra("fromSpecialEntrance", isFromActivityEntrance);
        startActivity(intent);
        finish();
    }

    private class CertifiedHandler extends BaseHttpResponseHandler {
        public HttpResponseData.CertificateRes resObject = null;

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);

            // A nonzero code from the base handler sends the server message to the fail screen;
            // only code 0 goes on to parsing.
            if(getErrorCode() != 0){
                goToFail(getMessage());
            }else{
                try {
                    // The body is parsed again as CertificateRes; if that throws IOException, the
                    // user goes to the fail screen with a generic error instead of the success
                    // screen.
                    resObject = new ObjectMapper().readValue(responseInfo.result, HttpResponseData.CertificateRes.class);
                    Intent intent = new Intent(CertificateProgressActivity.this, CertificateSuccessActivity.class);
                    User user = DaqubaoApplication.getInstance().getUserObject();
                    user.setCertifidInfo(resObject.data);
                    // The User keeps the display form from StringUtils.idCardToDisplayAble, not
                    // the raw number that was typed and sent.
                    String dispIdCard = StringUtils.idCardToDisplayAble(idCard);
                    user.setIdCard(dispIdCard);
                    user.setCertifiedStatus(User.USER_CERTIFIED_PROVE);
                    intent.putExtra("fromSpecialEntrance", isFromActivityEntrance);
                    startActivity(intent);
                    finish();
                } catch (IOException e) {
                    goToFail("未知错误，请重试");
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            e.printStackTrace();
            goToFail("连接失败，请重试");
        }
    }
}
