/*
 * Edits one profile text value and hands it back to the caller. initView runs once from onCreate.
 * Its switch on type sets the shared fields limit, limitToast, inputTips and inputHint, and the
 * code after the switch turns them into an input filter, a tip, a hint and a text watcher that
 * shows limitToast. For the WX type it also shows a QR code image. Tapping that image opens a
 * gallery pick, and onActivityResult shows the chosen file at once and uploads it through
 * APIClient with a QrCodeHandler. Umeng analytics is told of each resume and pause.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.ProfileItem;
import com.jalsalin.module.User;
import com.jalsalin.utils.ImageUtils;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.QrCodeHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

/**
 * Edits one text field picked by the INTENT_TYPE extra, a ProfileItem type, and returns the text
 * in the INTENT_RES extra. TRUENAME, COMPANY, DESC, QQ and WX set their own limits; any other type
 * keeps the defaults.
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener{

    private AppCompatEditText input;

    private ImageView qrCode;

    private TextView counts;
    /**
     * Stays 200 when type matches no case, including -1 when INTENT_TYPE is missing; every value
     * the shown code assigns is positive.
     */
    private int limit = 200;

    /**
     * Stays empty for the WX, QQ and unmatched types, which leaves tv_input_hint blank.
     */
    private String inputTips = "";

    /**
     * When this is blank after the switch, a generic message built from limit replaces it. Because
     * limit is always positive here, the text watcher is always added.
     */
    private String limitToast = "";

    /**
     * COMPANY sets no hint, so its input has an empty hint.
     */
    private String inputHint = "";

    private Button confirm;

    /**
     * Is -1 when the extra is missing, which matches no case and keeps the defaults.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        initView();
    }

    private void initView() {
        confirm = (Button) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(this);
        input = (AppCompatEditText)findViewById(R.id.et_input);
        counts = (TextView) findViewById(R.id.tv_input_count);

        TextView tips = (TextView) findViewById(R.id.tv_input_hint);
        String content = getIntent().getStringExtra("INTENT_CONTENT");
        type = getIntent().getIntExtra("INTENT_TYPE",-1);
        // Used when type matches no case; each listed type overwrites it.
        String title = "超级圆桌";
        // The QR code view is hidden for every type first. Only initWeiXinView, called for type
        // WX, shows it again, so this line must run before the switch.
        findViewById(R.id.view_weixin_qrcode).setVisibility(View.GONE);
        // With no INTENT_CONTENT the field starts empty and the counter keeps its layout text
        // until the first edit.
        if(content != null){
            input.setText(content);
            input.setSelection(content.length());
            counts.setText(""+content.length());
        }
        // The counter is hidden for every type. Only the DESC case shows it again at the step
        // below, so this must come before the switch.
        counts.setVisibility(View.GONE);
        switch (type){
            case ProfileItem.PROFILE_TYPE_TRUENAME:
                inputTips = "真实姓名能让展业更具说服力";
                limitToast = "名字限制为2-20个字符";
                limit = 20;
                title="修改姓名";
                inputHint = "请填写您的真实姓名";
                break;
            case ProfileItem.PROFILE_TYPE_COMPANY:
                inputTips = "输入公司名字能让展业更具说服力哦";
                limitToast = "公司名字限制为2-20个字符";
                limit = 20;
                title="输入公司名称";
                break;
            case ProfileItem.PROFILE_TYPE_DESC:
                inputTips = "你的个性化服务宣言将出现在名片上";
                limitToast = "个人描述最多为30个汉字";
                limit = 60;
                title="个人描述";
                inputHint = "请输入个人描述";
                counts.setVisibility(View.VISIBLE);
                break;
            case ProfileItem.PROFILE_TYPE_WX:
                // Called before this case sets its fields; initWeiXinView touches none of them.
                initWeiXinView();
                inputTips = "";
                limitToast = "微信号最多为50个字符";
                limit = 50;
                inputHint = "请您的微信号码";
                title="微信";
                break;
            case ProfileItem.PROFILE_TYPE_QQ:
                inputTips = "";
                limitToast = "QQ号码不能超过15位";
                limit = 15;
                inputHint = "请您的QQ号码";
                title="QQ";
                // Switches the keyboard and input to digits only.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
        }
        tips.setText(inputTips);
        input.setHint(inputHint);
        setTitle(title);

        if (limit > 0) {
            // Grows max lines with the limit: 60 gives 60/30+1 = 3 lines, 50 gives 2, and the
            // default 200 gives 7. Limits of 20 and 15 keep the layout's setting.
            if (limit > 30) {
                input.setMaxLines(limit / 30 + 1);
            }
            // setFilters replaces the view's whole filter array with this single filter.
            InputFilter[] filters = {StringUtils.getInputFilterWithChineseLenDouble(limit)};
            input.setFilters(filters);
            if (limitToast == null || limitToast.trim().equals("")) {
                limitToast = "最多只能输入 " + limit + " 个字符";
            }
        }


        if (limitToast != null && !limitToast.trim().equals("")) {
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Shows the raw String length, while the toast check below uses
                    // StringUtils.getCharacterNum. The counter is only visible for DESC.
                    counts.setText(""+s.toString().length());
                    // The condition "> limit - 1" fires once the count reaches limit. For QQ with
                    // limit 15, typing the 15th digit shows the toast, and so does every later
                    // change while the count stays at 15 or more.
                    if (StringUtils.getCharacterNum(s.toString()) > limit - 1)
                        ToastUtils.showToast(limitToast);
                }
            });
        }
    }

    /**
     * qrCode is assigned only here. The REQUEST_PHOTO result handler uses it, which is reached
     * only through the iv_qr_code click bound here.
     */
    private void initWeiXinView(){
        findViewById(R.id.view_weixin_qrcode).setVisibility(View.VISIBLE);
        qrCode = (ImageView) findViewById(R.id.iv_qr_code);
        qrCode.setOnClickListener(this);
        findViewById(R.id.tv_helper).setOnClickListener(this);
        User user = DaqubaoApplication.getInstance().getUserObject();
        BitmapUtils bitmapUtils = DaqubaoApplication.getInstance().getBitmapUtil();
        // A null or empty URL skips loading. An exception from display is printed and otherwise
        // ignored, so the view keeps its layout image.
        if(user.getWxQrCodeUrl() != null && !user.getWxQrCodeUrl().equals(""))
            try {
                bitmapUtils.display(qrCode,user.getWxQrCodeUrl());
            }catch (Exception e){
                e.printStackTrace();
            }

    }

    @Override
    public void onClick(View v) {
        // The iv_qr_code and tv_helper listeners are set only in initWeiXinView, so those cases
        // occur only for WX.
        switch (v.getId()){
            case R.id.iv_qr_code:
                Intent intentImg = new Intent(Intent.ACTION_PICK, null);
                intentImg.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // REQUEST_PHOTO is the request code handled in onActivityResult.
                startActivityForResult(intentImg, Constants.REQUEST_PHOTO);
                break;
            case R.id.tv_helper:
                Intent helperIntent = new Intent(this,WeixinHelperActivity.class);
                startActivity(helperIntent);
                break;
            case R.id.btn_confirm:
                // The text goes back exactly as typed, without trimming or checks.
                String content = input.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("INTENT_RES",content);
                // setResult must run before onBackPressed finishes the activity, or the caller
                // would not receive RESULT_OK and the text.
                setResult(RESULT_OK, intent);
                onBackPressed();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.REQUEST_PHOTO:
                // A cancelled pick, or a result with no URI, changes nothing.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    LogUtils.i(ImageUtils.getImageAbsolutePath(this, data.getData()));
                    String selPath = ImageUtils.getImageAbsolutePath(this, data.getData());
                    BitmapUtils bitmapUtils = DaqubaoApplication.getInstance().getBitmapUtil();
                    // Shows the local file at once, before the upload completes; QrCodeHandler
                    // receives the upload's outcome.
                    bitmapUtils.display(qrCode,selPath);
                    QrCodeHandler handler = new QrCodeHandler(this);
                    try {
                        APIClient.uploadWxQrCode(selPath,handler);
                    } catch (JSONException e) {
                        // A JSONException while building the request shows a retry toast. The
                        // local image stays on screen.
                        ToastUtils.showToast("上传失败，请重试");
                        e.printStackTrace();
                    }
                }
                break;
        }
        // Runs for every request code, after any REQUEST_PHOTO handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
