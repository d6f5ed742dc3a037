/*
 * Collects two photos, an ID card and a business or work card, through an image picker and uploads
 * them together for manual certification. Each photo slot has an image view that opens
 * ImagePickerActivity with its own request code, and a remove button that resets the slot.
 * onActivityResult uses that request code to send the returned path to the right slot. Confirm
 * requires both paths before it calls APIClient.certificateUploadFile, and CertifiedHandler then
 * either moves on to CertificateVerifyActivity or reports failure. The activity registers itself
 * in the application's activity cache, which CertificateVerifyActivity clears.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;

import org.json.JSONException;

public class CertificateUploadImageActivity extends BaseActivity implements View.OnClickListener {
    private ImageView idCard;
    private Button confirm;
    private View idCardRemove;
    private ImageView nameCard;

    /**
     * Local file paths of the chosen photos. Null means the slot is empty, and both the remove
     * buttons and the confirm check rely on that.
     */
    private String idCardPath;
    private String nameCardPath;

    /**
     * Request codes that let onActivityResult tell the two picker launches apart; they only need
     * to differ from each other.
     */
    private final int GET_ID_CARD = 100;
    private final int GET_NAME_CARD = 101;
    private BitmapUtils bitmapUtils;
    private View nameCardRemove;
    private View pb;
    /**
     * Read from the launching intent's "fromSpecialEntrance" extra and passed on unchanged to
     * CertificateVerifyActivity after a successful upload.
     */
    private boolean isFromActivityEntrance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_upload_image);
        setTitle("人工认证");
        isFromActivityEntrance = getIntent().getBooleanExtra("fromSpecialEntrance", false);
        initView();
        bitmapUtils = new BitmapUtils(this);
        DaqubaoApplication.getInstance().addActivityCache(this);
    }


    private void initView() {
        idCard = (ImageView) findViewById(R.id.iv_idcard);
        idCardRemove = findViewById(R.id.iv_idcard_remove);

        nameCard = (ImageView) findViewById(R.id.iv_name_card);
        nameCardRemove = findViewById(R.id.iv_name_card_remove);

        idCard.setOnClickListener(this);
        idCardRemove.setOnClickListener(this);
        nameCard.setOnClickListener(this);
        nameCardRemove.setOnClickListener(this);


        confirm = (Button) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(this);

        pb = findViewById(R.id.pb);
        // Hidden until an upload request has been started.
        pb.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_idcard:
                intent = new Intent(this, ImagePickerActivity.class);
                intent.putExtra("KeepImage", true);
                intent.putExtra("type", ImagePickerActivity.TYPE_SELECT_ONLY);
                startActivityForResult(intent, GET_ID_CARD);
                break;
            case R.id.iv_idcard_remove:

                // Removing an empty slot does nothing, so the placeholder image and the hidden
                // remove button stay as they are.
                if (idCardPath != null) {
                    idCardPath = null;
                    idCard.setImageResource(R.drawable.img_add);
                    idCardRemove.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_name_card:
                intent = new Intent(this, ImagePickerActivity.class);
                intent.putExtra("type", ImagePickerActivity.TYPE_SELECT_ONLY);
                intent.putExtra("KeepImage", true);
                startActivityForResult(intent, GET_NAME_CARD);
                break;
            case R.id.iv_name_card_remove:
                if (nameCardPath != null) {
                    nameCardPath = null;
                    nameCard.setImageResource(R.drawable.img_add);
                    nameCardRemove.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_confirm:
                // The ID card is checked first, so with both slots empty only the ID card prompt
                // is shown.
                if (idCardPath == null) {
                    ToastUtils.showToast("请上传身份证照片");
                } else if (nameCardPath == null) {
                    ToastUtils.showToast("请上传名片或工牌");
                } else {
                    try {
                        APIClient.certificateUploadFile(idCardPath, nameCardPath, new CertifiedHandler());
                        // The progress bar is shown only after certificateUploadFile returns
                        // without throwing. On a JSONException no request is pending, so the bar
                        // is hidden again.
                        pb.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        ToastUtils.showToast("上传失败，请重试");
                        e.printStackTrace();
                        pb.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. A slot is filled only when the result carries a non-null
        // "ImagePath" extra, so a pick that returns no data leaves the previous photo in place.
        if (requestCode == GET_ID_CARD) {
            if (data != null && data.getExtras() != null) {
                String path;
                path = data.getExtras().getString("ImagePath");
                if (path != null) {
                    idCardPath = path;
                    bitmapUtils.display(idCard, path);
                    idCardRemove.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == GET_NAME_CARD) {
            if (data != null && data.getExtras() != null) {
                String path;
                path = data.getExtras().getString("ImagePath");
                if (path != null) {
                    nameCardPath = path;
                    bitmapUtils.display(nameCard, path);
                    nameCardRemove.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Reads the error code after super.onSuccess has handled the response. Code 0 opens the review
     * screen and finishes this activity, so back does not return to the upload form. Any other
     * code, or a transport failure, hides the progress bar and shows a retry toast.
     */
    private class CertifiedHandler extends BaseHttpResponseHandler {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            pb.setVisibility(View.GONE);
            if (getErrorCode() == 0) {
                Intent intent = new Intent(CertificateUploadImageActivity.this, CertificateVerifyActivity.class);
                intent.putExtra("fromSpecialEntrance", isFromActivityEntrance);
                startActivity(intent);
                finish();
            } else {
                ToastUtils.showToast("上传失败，请重试");
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            pb.setVisibility(View.GONE);
            e.printStackTrace();
            ToastUtils.showToast("上传失败，请重试");
        }
    }
}
