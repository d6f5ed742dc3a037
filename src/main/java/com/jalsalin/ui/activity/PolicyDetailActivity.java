/*
 * Shows one insurance policy for viewing or editing, or a blank form for a new one, and sends the
 * result to the server. onCreate reads the intent, builds the views, fills them from the Policy
 * and then sets the action label, in that order because loadData and initAction use the views.
 * Three index-aligned lists hold the full image URLs, thumbnail URLs and image ids for up to three
 * pictures. loadImage turns these lists into grid items, and each item's OnImageItemAction keeps
 * an index into them. The action button first switches view mode into edit mode and then submits,
 * and httpProgress blocks it while a request runs.
 */
package com.jalsalin.ui.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.soundcloud.android.crop.Crop;
import com.jalsalin.R;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.module.Policy;
import com.jalsalin.ui.views.EditTextWithArrow;
import com.jalsalin.ui.views.ImageGridItem;
import com.jalsalin.ui.views.datepicker.MonthPickerDialog;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class PolicyDetailActivity extends BaseActivity implements View.OnClickListener, MonthPickerDialog.OnMyDateSetListener {
    /**
     * False means the fields are read-only; create mode and the first action press set it true,
     * and nothing here sets it back to false.
     */
    private boolean editAble = false;
    /**
     * Customer id sent with the policy; it is read from the intent, then replaced by the policy's
     * own cid when an existing policy is shown.
     */
    private int cid = 0;
    private EditText name;
    private EditText price;
    private LinearLayout imgListView;
    private BitmapUtils bitmapUtils;
    private View pb;
    private EditTextWithArrow pushDate;
    private Policy policy;
    /**
     * Parallel to imageUrlList and imageIdList: entry i of each list describes the same picture.
     */
    private ArrayList<String> imageThumbUrlList = new ArrayList<String>();
    private ArrayList<String> imageUrlList = new ArrayList<String>();
    /**
     * Server ids of the pictures; 0 marks a picture picked locally in onActivityResult that has no
     * server id yet.
     */
    private ArrayList<Integer> imageIdList = new ArrayList<Integer>();
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private View addView;
    private View addBtn;
    private File tempFile;
    /**
     * Set from the isPush extra; makes onBackPressed reopen TabHostActivity after finishing.
     */
    private boolean isPush = false;
    /**
     * True from onStart until a save or delete request ends; onActionClick does nothing while it
     * is set.
     */
    private boolean httpProgress = false;

    /**
     * Shared by create and update; the toast wording depends on whether a policy was passed in.
     */
    private BaseHttpResponseHandler httpCallback = new BaseHttpResponseHandler() {
        @Override
        public void onStart() {
            pb.setVisibility(View.VISIBLE);
            httpProgress = true;
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            pb.setVisibility(View.GONE);
            httpProgress = false;
            // An error code of 0 counts as success; any other code is shown together with the
            // server message, and the screen stays open.
            if (getErrorCode() == 0) {
                String toast;
                if (policy == null) {
                    toast = "创建成功";
                } else {
                    toast = "更新成功";
                }
                ToastUtils.showToast(toast + "，即将返回上一页");
                // Going back is posted 300 ms later rather than run inline, so the activity stays
                // on screen briefly after the toast appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                }, 300L);
            } else {
                ToastUtils.showToast("提交失败：" + getErrorCode() + ", " + getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            super.onFailure(e, s);
            ToastUtils.showToast("保存失败，请重试");
            e.printStackTrace();
            httpProgress = false;
            pb.setVisibility(View.GONE);
        }
    };

    /**
     * onStart greys out and disables the delete button, and both success and failure restore it,
     * so a second delete cannot start while one is in flight.
     */
    private BaseHttpResponseHandler deleteCallback = new BaseHttpResponseHandler() {
        @Override
        public void onStart() {
            pb.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_delete).setBackgroundResource(R.color.gray_background_press);
            findViewById(R.id.btn_delete).setClickable(false);
            httpProgress = true;
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            httpProgress = false;
            pb.setVisibility(View.GONE);
            findViewById(R.id.btn_delete).setBackgroundResource(R.drawable.bg_assent);
            findViewById(R.id.btn_delete).setClickable(true);
            if (getErrorCode() == 0) {
                ToastUtils.showToast("删除成功，即将返回上一页");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                }, 300L);
            } else {
                ToastUtils.showToast("提交失败：" + getErrorCode() + ", " + getMessage());
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            super.onFailure(e, s);
            httpProgress = false;
            findViewById(R.id.btn_delete).setBackgroundResource(R.drawable.bg_assent);
            findViewById(R.id.btn_delete).setClickable(true);
            pb.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_detail);

        cid = getIntent().getIntExtra("cid", 0);
        editAble = getIntent().getBooleanExtra("edit_able", false);
        policy = (Policy) getIntent().getSerializableExtra("policy");
        isPush = getIntent().getBooleanExtra("isPush", false);

        // With no Policy extra this is a new policy, so the form starts editable whatever
        // edit_able says.
        if (policy == null) {
            editAble = true;
            setTitle("添加保单");
        } else {
            setTitle("保单详情");
            cid = policy.cid;
        }
        bitmapUtils = new BitmapUtils(this);
        initView();
        loadData();
        initAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes this screen; when it was opened from a push,
        // TabHostActivity is then started with FLAG_ACTIVITY_CLEAR_TOP, which reuses an existing
        // instance and closes the activities above it.
        if (isPush) {
            Intent intent = new Intent(PolicyDetailActivity.this, TabHostActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void loadData() {
        if (policy != null) {
            name.setText(policy.name);
            price.setText(policy.pay);
            pushDate.setText(policy.pushTime);

            // The lists are cleared first so a repeated call does not duplicate pictures. Each
            // slot is kept only when it is set, so if img1 and img3 are present and img2 is empty,
            // each list gets two entries and img3 moves to index 1. Thumbnails, URLs and ids are
            // filtered separately, so they stay aligned only when a slot's three values are all
            // set or all empty.
            imageUrlList.clear();
            imageThumbUrlList.clear();
            imageIdList.clear();
            for (String url : new String[]{policy.img1Thumb, policy.img2Thumb, policy.img3Thumb}) {
                if (url != null && !url.equals("")) {
                    imageThumbUrlList.add(url);
                }
            }

            for (String url : new String[]{policy.img1, policy.img2, policy.img3}) {
                if (url != null && !url.equals("")) {
                    imageUrlList.add(url);
                }
            }

            for (int id : new int[]{policy.img1Id, policy.img2Id, policy.img3Id}) {
                if (id != 0) {
                    imageIdList.add(id);
                }
            }

            // loadImage must run before the child-count checks below, which read the rebuilt grid.
            loadImage();
        }

        pushDate.setSelectAble(editAble);
        if (editAble) {
            name.setEnabled(true);
            price.setEnabled(true);
            pushDate.setClickable(true);
            // At most three pictures: the add tile is hidden once the grid holds three.
            if (imgListView.getChildCount() >= 3) {
                addView.setVisibility(View.GONE);
            } else {
                addView.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.view_policy_image).setVisibility(View.VISIBLE);
        } else {
            name.setEnabled(false);
            price.setEnabled(false);
            pushDate.setClickable(false);
            addView.setVisibility(View.GONE);
            // In view mode the picture section is hidden entirely when there are no pictures.
            if (imgListView.getChildCount() == 0) {
                findViewById(R.id.view_policy_image).setVisibility(View.GONE);
            } else {
                findViewById(R.id.view_policy_image).setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onActionClick() {
        // Two-step action: from view mode the first press only turns on editing; in edit mode a
        // press validates the form and saves.
        if (!httpProgress) {
            if (!editAble) {
                setAction("保存");
                editAble = true;
                name.setEnabled(true);
                price.setEnabled(true);
                pushDate.setClickable(true);
                pushDate.setSelectAble(true);

                int imageCount = imgListView.getChildCount();
                for (int i = 0; i < imageCount; i++) {
                    ImageGridItem item = (ImageGridItem) imgListView.getChildAt(i);
                    item.setRemoveAble(editAble);
                }

                if (imageCount >= 3) {
                    addView.setVisibility(View.GONE);
                } else {
                    addView.setVisibility(View.VISIBLE);
                }

                findViewById(R.id.view_policy_image).setVisibility(View.VISIBLE);
                // The delete button is shown and wired only here, so it appears only after editing
                // an existing policy; in create mode editAble starts true and this branch is never
                // reached.
                findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_delete).setOnClickListener(this);
            } else {
                // Name and premium must be non-blank after trimming, but parseArgs sends the
                // untrimmed text.
                if (name.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast("请输入保险名称");
                    return;
                }

                if (price.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast("请输入保费金额");
                    return;
                }

                ContentValues cv = parseArgs();
                try {
                    // imageUrlList carries both server URLs and the local paths of new picks;
                    // update also passes imageIdList, whose 0 entries line up with the newly
                    // picked paths.
                    if (policy == null) {
                        APIClient.policyCreate(cv, imageUrlList, httpCallback);
                    } else {
                        APIClient.policyUpdate(cv, imageUrlList, imageIdList, httpCallback);
                    }
                } catch (JSONException e) {
                    ToastUtils.showToast("提交失败，请重试");
                    e.printStackTrace();
                }
            }
        }
    }

    private ContentValues parseArgs() {
        ContentValues cv = new ContentValues();
        // cupid is present only for an update and carries the policy's id; cid is sent as a
        // string.
        if(policy != null) cv.put("cupid", policy.id);
        cv.put("policy_name", name.getText().toString());
        cv.put("policy_pay", price.getText().toString());
        String pushTime = pushDate.getText().toString();
        // push_time is the MM-dd text set by onMyDateSet or loaded from the policy.
        cv.put("push_time", pushTime);
        cv.put("cid", "" + cid);
        return cv;
    }

    private void loadImage() {
        // Rebuilds every grid item from scratch, so each item's OnImageItemAction index equals its
        // position in the three lists. Requires imageIdList to have at least as many entries as
        // imageThumbUrlList.
        imgListView.removeAllViews();
        for (int i = 0; i < imageThumbUrlList.size(); i++) {
            String url = imageThumbUrlList.get(i);
            int id = imageIdList.get(i);
            ImageGridItem item = new ImageGridItem(this, new OnImageItemAction(i));
            item.setImageId(id);
            item.setImageUrl(url);
            item.setRemoveAble(editAble);
            imgListView.addView(item);
        }
    }

    private void initAction() {
        if (editAble) {
            setAction("保存");
        } else {
            setAction("编辑");
        }
    }

    private void initView() {
        pb = findViewById(R.id.pb);
        pb.setVisibility(View.GONE);
        name = (EditText) findViewById(R.id.edtv_policy_name);
        price = (EditText) findViewById(R.id.edtv_policy_price);
        pushDate = (EditTextWithArrow) findViewById(R.id.edtv_policy_push_date);
        imgListView = (LinearLayout) findViewById(R.id.lv_policy_image);
        addView = findViewById(R.id.view_policy_add);
        addBtn = findViewById(R.id.iv_policy_add);
        addBtn.setOnClickListener(this);
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int mon = calendar.get(Calendar.MONTH);
        // The picker is preset to today's month and day.
        datePicker = MonthPickerDialog.newInstance(this, -1, mon, day, false);
        // Both a click and gaining focus open the picker, and both check editAble, so a read-only
        // date never opens it.
        pushDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editAble) {
                    datePicker.show(PolicyDetailActivity.this.getSupportFragmentManager(), "date");
                }
            }
        });

        pushDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && editAble) {
                    datePicker.show(PolicyDetailActivity.this.getSupportFragmentManager(), "date");
                }
            }
        });
    }

    private MonthPickerDialog datePicker;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Asks ImagePickerActivity for one picture sized 360 by 480; the path comes back in
            // onActivityResult under GET_IMAGE.
            case R.id.iv_policy_add:
                if (editAble) {
                    Intent takephoto = new Intent(PolicyDetailActivity.this, ImagePickerActivity.class);
                    takephoto.putExtra("Width", 360);
                    takephoto.putExtra("Height", 480);
                    takephoto.putExtra("KeepImage", true);
                    takephoto.putExtra("type", ImagePickerActivity.TYPE_SELECT_ONLY);

                    startActivityForResult(takephoto, GET_IMAGE);
                }
                break;
            case R.id.btn_delete:
                // Deletion needs an existing policy and runs only after the user confirms in the
                // dialog; cancel just closes the dialog.
                if (policy != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    // 设置Content来显示一个信息
                    alertDialogBuilder.setMessage("确定删除吗？");
                    // 设置一个PositiveButton
                    alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                APIClient.policyDelete(policy.id, deleteCallback);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    // 设置一个NegativeButton
                    alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // 显示AlertDialog
                    alertDialogBuilder.create();
                    alertDialogBuilder.show();
                }
                break;
            default:
                break;
        }
    }


    private static final int GET_IMAGE = 1000;
    private static final int GET_IMAGE_IMG1 = 100;
    private static final int GET_IMAGE_IMG2 = 101;
    private static final int GET_IMAGE_IMG3 = 102;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not checked; a result counts only when it carries an ImagePath extra.
        if (requestCode == GET_IMAGE && intent != null && intent.getExtras() != null) {
            String path = intent.getExtras().getString("ImagePath");
            if (path != null) {
                // The new path goes into both URL lists with id 0, which keeps the three lists the
                // same length before the grid is rebuilt.
                imageUrlList.add(path);
                imageThumbUrlList.add(path);
                imageIdList.add(0);
                loadImage();
                if (imageUrlList.size() >= 3) {
                    addView.setVisibility(View.GONE);
                }
            }
        }
    }

    // Formats the picked date as MM-dd
    @Override
    public void onMyDateSet(MonthPickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        String mon;
        // monthOfYear arrives zero-based and each part is zero-padded, so month 0 and day 5 give
        // "01-05", and month 10 and day 23 give "11-23".
        monthOfYear++;
        if (monthOfYear < 10) {
            mon = "0" + monthOfYear;
        } else {
            mon = "" + monthOfYear;
        }
        String day;
        if (dayOfMonth < 10) {
            day = "0" + dayOfMonth;
        } else {
            day = "" + dayOfMonth;
        }
        pushDate.setText(mon + "-" + day);
    }

    private void imagePicker() {
        Crop.pickImage(this);
    }

    /**
     * Grid callback bound to the index one picture had when loadImage built it.
     */
    class OnImageItemAction implements MyInterface.OnImageGridActionListener {
        private int mIndex = 0;

        public OnImageItemAction(int index) {
            mIndex = index;
        }

        @Override
        public void onImageClick() {
            Intent intent = new Intent(PolicyDetailActivity.this, ImageBrowserActivity.class);
            intent.putExtra("image_index", mIndex);
            // The browser gets the full-size URL list, not the thumbnails, and starts at this
            // picture.
            intent.putExtra("image_urls", imageUrlList);
            startActivity(intent);
        }

        @Override
        public void onCloseClick() {
            // The same index is removed from all three lists. loadImage then recreates the items,
            // so the remaining pictures get shifted indexes; for example, removing index 0 of
            // three leaves items with indexes 0 and 1.
            imageUrlList.remove(mIndex);
            imageThumbUrlList.remove(mIndex);
            imageIdList.remove(mIndex);

            imgListView.removeViewAt(mIndex);
            if (imageUrlList.size() < 3) {
                addView.setVisibility(View.VISIBLE);
            }
            loadImage();
        }
    }
}
