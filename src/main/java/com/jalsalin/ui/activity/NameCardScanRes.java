/*
 * Photographs a business card with the system camera into a fixed file on external storage, shows
 * and compresses it, uploads it for recognition, and opens CustomerCreate with the recognized
 * contact. onCreate starts the camera only on a fresh start. onActivityResult takes the photo
 * through display, compression and upload. The recognition result comes back to
 * onNameCardParseFinished, because this activity is given to NameCardResponseHandler as its
 * listener. A cancelled camera, a failed step or an empty result closes the page.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.jalsalin.R;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.module.Constants;
import com.jalsalin.utils.PictureUtil;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.NameCardResponseHandler;

import ezvcard.VCard;
import ezvcard.property.Telephone;

import java.io.File;
import java.util.List;

/**
 * 名片识别结果页
 */
public class NameCardScanRes extends BaseActivity implements MyInterface.OnNameCardParseListener {
    private TextView status;
    private ImageView container;
    private File camerafile;
    private Uri cameraOutputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_card_scan_res);
        setTitle("名片识别");
        initView();
        // The file name is fixed, so every scan reuses the same path and can find a photo left by
        // an earlier run.
        camerafile = new File(Environment.getExternalStorageDirectory(),"camera.jpg");
        cameraOutputUri = Uri.fromFile(camerafile);
        // A page recreated while the camera runs keeps the photo and waits for the camera's result.
        if (savedInstanceState != null) {
            return;
        }
        // Removes a leftover photo before the camera writes a new one, so an earlier card is never
        // shown or uploaded by mistake.
        deleteCache();
        Handler handler = new Handler();
        // The camera starts 100 ms later through a Handler made on the main thread, not directly
        // inside onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraOutputUri);
                // REQUEST_CAMERA must match the check in onActivityResult.
                startActivityForResult(intent, Constants.REQUEST_CAMERA);
            }
        },100);
    }

    private void initView(){
        status = (TextView) findViewById(R.id.tv_status);
        status.setText("准备启动扫描");
        container = (ImageView) findViewById(R.id.iv_name_card);
    }

    private void deleteCache(){
        if(camerafile.isFile()) {
            camerafile.delete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as backing out of the camera, closes the page. An
        // OK result with another request code does nothing.
        if(resultCode == RESULT_OK){
            if(requestCode == Constants.REQUEST_CAMERA){
                try {
                    BitmapUtils bitmapUtils = new BitmapUtils(this);
                    bitmapUtils.display(container,camerafile.getPath());
                    status.setText("正在识别名片...");
                    // path is the path of camerafile, so the upload reads the file after
                    // compressFile has run on it.
                    String path = cameraOutputUri.getPath();
                    PictureUtil.compressFile(path,camerafile);
                    // The inner catch covers starting the upload and the outer one covers display
                    // and compression; both show the same toast and close the page.
                    try {
                        APIClient.namecardRecognice(path, new NameCardResponseHandler(this));
                    } catch (Exception e) {
                        ToastUtils.showToast("名片识别失败");
                        finish();
                        e.printStackTrace();
                    }
                }catch (Exception e){
                    ToastUtils.showToast("名片识别失败");
                    finish();
                    e.printStackTrace();
                }

            }
        }else{
            finish();
        }
    }

    /**
     * 名片识别结果回调
     */
    @Override
    public void onNameCardParseFinished(VCard card) {
        // A null card means nothing was recognized; the page closes, and the user must open it
        // again to take a new photo.
        if(card == null){
            ToastUtils.showToast("识别失败，请重试");
            finish();
        }else{
            Intent intent = new Intent(this,CustomerCreate.class);
            intent.putExtra("customer",vcardToCustomer(card));
            startActivity(intent);
            // The photo is deleted only on success; after a failure it stays until the next fresh
            // onCreate removes it.
            deleteCache();
            finish();
        }
    }

    /**
     * 把名片识别出来的联系人对象转换成Customer对象进行操作
     */
    private ContactsData vcardToCustomer(VCard card){
        // Copies only the first name, address label, email, title, organization value and note,
        // plus up to five phone numbers, and leaves the other fields unset. A null card yields an
        // empty ContactsData.
        ContactsData customer = new ContactsData();
        if(card != null){
            if(card.getFormattedName() != null)
                customer.setName(card.getFormattedName().getValue());
            if(card.getAddresses().size() > 0){
                customer.setCompanyAddr(card.getAddresses().get(0).getLabel());
            }
            if(card.getTelephoneNumbers().size() > 0){
                // Phones fill phone1 to phone5 in card order. With 2 numbers, phone3 to phone5
                // stay unset; with 7, the sixth and seventh are dropped.
                List<Telephone> phones = card.getTelephoneNumbers();
                customer.setPhone1(phones.get(0).getText());
                if(phones.size()  >= 2){
                    customer.setPhone2(phones.get(1).getText());
                }
                if(phones.size()  >= 3){
                    customer.setPhone3(phones.get(2).getText());
                }
                if(phones.size()  >= 4){
                    customer.setPhone4(phones.get(3).getText());
                }
                if(phones.size()  >= 5){
                    customer.setPhone5(phones.get(4).getText());
                }
            }
            if(card.getEmails().size() > 0){
                customer.setEmail(card.getEmails().get(0).getValue());
            }
            if(card.getTitles().size() != 0){
                customer.setPositon(card.getTitles().get(0).getValue());
            }
            if(card.getOrganization() != null){
                List<String> orgValues = card.getOrganization().getValues();
                if(!orgValues.isEmpty()){
                    customer.setCompany(orgValues.get(0));
                }
            }
            if(card.getNotes().size() != 0){
                customer.setRemark(card.getNotes().get(0).getValue());
            }
        }
        return customer;
    }
}
