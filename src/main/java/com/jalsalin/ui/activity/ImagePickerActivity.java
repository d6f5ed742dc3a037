/*
 * Lets the user take a photo or pick one from the gallery and returns a compressed copy's path in
 * the ImagePath extra. onCreate reads the extras and prepares output files under .jalsalin on
 * external storage. onActivityResult then chains the steps: for TYPE_SELECT_ONLY, camera or picker
 * output goes straight to PictureUtil.compressFile; otherwise it first passes through the Crop
 * library at the Width:Height aspect. Any non-OK result leaves the activity open with no result
 * set.
 */
package com.jalsalin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.soundcloud.android.crop.Crop;
import com.jalsalin.R;
import com.jalsalin.utils.PictureUtil;
import com.jalsalin.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ImagePickerActivity extends Activity implements View.OnClickListener {

    public static final int TYPE_SELECT_AND_CROP = 0;
    /**
     * The result handlers compare only with TYPE_SELECT_ONLY, so any other value takes the crop
     * path.
     */
    public static final int TYPE_SELECT_ONLY = 1;

    /**
     * Aspect ratio parts for the crop; the defaults give a square crop.
     */
    private int mWidth = 1;
    private int mHeight = 1;

    private int type = TYPE_SELECT_AND_CROP;

    /**
     * Lets onActivityResult tell apart camera, gallery and crop results.
     */
    private final int REQUEST_CAMERA = 200;
    private final int REQUEST_PICKER = 201;
    private final int REQUEST_CROPER = 202;

    private final String CACHE_CAMERA_OUTPUT = "c1101.jpg";
    private final String CACHE_PICKER_OUTPUT = "s1102.jpg";
    private final String CACHE_CROPER_OUTPUT = "cr1103.jpg";
    private final String CACHE_FINAL_OUTPUT = "f1101.jpg";

    private final String CACHE_ROOT_DIR = ".jalsalin";

    /**
     * cacheCamera receives the camera shot, cacheCroper the crop output, and finalOutPut the
     * compressed file whose path is returned.
     */
    private File cacheCamera;
    private File cacheCroper;
    private File finalOutPut;

    /**
     * When false, both buttons only show a toast.
     */
    private boolean hasSdCard = false;

    /**
     * When true, a timestamp prefix gives each run new file names instead of reusing fixed ones.
     */
    private boolean keepImage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_picker);
        // A missing extra keeps the field's default.
        mWidth = getIntent().getIntExtra("Width", mWidth);
        mHeight = getIntent().getIntExtra("Height", mHeight);
        type = getIntent().getIntExtra("type", TYPE_SELECT_AND_CROP);
        keepImage = getIntent().getBooleanExtra("KeepImage",false);

        Button camera = (Button) findViewById(R.id.btn_camera);
        Button photo = (Button) findViewById(R.id.btn_pick);
        camera.setOnClickListener(this);
        photo.setOnClickListener(this);

        Window window = this.getWindow();
        // Anchors the window at the bottom on a transparent background, so it shows as a sheet
        // over the caller.
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initCacheFiles();
    }

    private void initCacheFiles() {

        // External storage counts as usable only in the MEDIA_MOUNTED state.
        hasSdCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        File cacheRoot = new File(Environment.getExternalStorageDirectory(),
                CACHE_ROOT_DIR);
        // mkdir creates only the .jalsalin folder directly under external storage.
        if (!cacheRoot.exists())
            cacheRoot.mkdir();
        // one timestamp prefix shared by all kept files
        String prefix  = ""+System.currentTimeMillis();
        // With prefix "123" and KeepImage set, the names become 123c1101.jpg, 123cr1103.jpg and
        // 123f1101.jpg.
        String fileName  = keepImage ? prefix + CACHE_CAMERA_OUTPUT : CACHE_CAMERA_OUTPUT;

        // A writable file already at each path is deleted. Without KeepImage the same names are
        // reused, so this clears the previous run's files.
        cacheCamera = new File(cacheRoot.getPath(), fileName);
        if (cacheCamera.exists() && cacheCamera.canWrite()) {
            cacheCamera.delete();
        }

        fileName  = keepImage ? prefix + CACHE_CROPER_OUTPUT : CACHE_CROPER_OUTPUT;
        cacheCroper = new File(cacheRoot.getPath(), fileName);
        if (cacheCroper.exists() && cacheCroper.canWrite()) {
            cacheCroper.delete();
        }

        fileName  = keepImage ? prefix + CACHE_FINAL_OUTPUT : CACHE_FINAL_OUTPUT;
        finalOutPut = new File(cacheRoot.getPath(), fileName);
        if (finalOutPut.exists() && finalOutPut.canWrite()) {
            finalOutPut.delete();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_camera:
                if(!hasSdCard) {
                    ToastUtils.showToast("存储卡不可用，无法使用此功能");
                    // This break leaves the switch, so the camera does not start.
                    break;
                }
                startCamera();
                break;
            case R.id.btn_pick:
                if(!hasSdCard) {
                    ToastUtils.showToast("存储卡不可用，无法使用此功能");
                    break;
                }
                startPicker();
                break;
        }
    }

    private void startPicker() {
        Intent intentImg = new Intent(Intent.ACTION_PICK, null);
        intentImg.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intentImg, REQUEST_PICKER);
    }

    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to cacheCamera; the returned data intent is not read
        // for this request.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cacheCamera));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void startCroper(File input) {
        // Used for camera shots on disk. The Uri overload below takes the picker's content Uri;
        // both write to cacheCroper.
        Crop.of(Uri.fromFile(input), Uri.fromFile(cacheCroper)).withAspect(mWidth, mHeight).start(this, REQUEST_CROPER);
    }

    private void startCroper(Uri input) {
        Crop.of(input, Uri.fromFile(cacheCroper)).withAspect(mWidth, mHeight).start(this, REQUEST_CROPER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED or any other code is ignored and the sheet stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:

                    if (type == TYPE_SELECT_ONLY) {
                        Intent intent = new Intent();
                        // Camera plus TYPE_SELECT_ONLY skips cropping and compresses the shot
                        // directly.
                        PictureUtil.compressFile(cacheCamera.getPath(), finalOutPut);
                        intent.putExtra("ImagePath", finalOutPut.getPath());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        startCroper(cacheCamera);
                    }
                    break;
                case REQUEST_PICKER:
                    if (type == TYPE_SELECT_ONLY) {
                        if (data != null && data.getData() != null) {
                            Uri selectedImage = data.getData();
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};

                            // Resolves the picked content Uri to a file path through the DATA
                            // column. When the query returns a null cursor, the Uri's own path is
                            // used instead.
                            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                            String picturePath = null;
                            if (cursor != null) {
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                picturePath = cursor.getString(columnIndex);
                                cursor.close();
                            }else{
                                picturePath = selectedImage.getPath();
                            }
                            Intent intent = new Intent();

                            // The compressed copy goes to finalOutPut; the picked file itself is
                            // left unchanged.
                            PictureUtil.compressFile(picturePath, finalOutPut);
                            intent.putExtra("ImagePath", finalOutPut.getPath());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        if (data != null && data.getData() != null) {
                            startCroper(data.getData());
                        }
                    }
                    break;
                case REQUEST_CROPER:
                    Intent intent = new Intent();

                    // The crop always writes to cacheCroper, so this step is the same whether the
                    // image came from the camera or the gallery.
                    PictureUtil.compressFile(cacheCroper.getPath(), finalOutPut);
                    intent.putExtra("ImagePath", finalOutPut.getPath());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so Umeng analytics can track time spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
