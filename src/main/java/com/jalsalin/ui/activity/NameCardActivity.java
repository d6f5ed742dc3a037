/*
 * Shows a preview of the logged-in user's name card and lets the user share its link. onCreate
 * binds the views, then loadContent fills them from the application's user object and builds a
 * ShareModel from the same user. The share view opens ShareFragment as a dialog at the bottom of
 * the screen. The fragment calls back into its activity to check whether the target app is
 * installed and to run wxShare or wbShare, both of which read the ShareModel built at creation.
 */
package com.jalsalin.ui.activity;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.ShareModel;
import com.jalsalin.module.User;
import com.jalsalin.ui.views.CircleImageView;
import com.jalsalin.utils.ToastUtils;

public class NameCardActivity extends BaseActivity {

    private CircleImageView avatar;
    private TextView trueName;
    private TextView desc;
    private TextView cityCompany;
    private TextView phone;

    private ShareModel shareModel;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_name_card);
        setTitle("微名片预览");

        initView();
        // Must follow initView, because loadContent writes into the views that initView binds.
        loadContent();
    }

    private void loadContent() {
        user = DaqubaoApplication.getInstance().getUserObject();

        avatar.setHttpBitmap(user.getHeadUrl());
        trueName.setText(user.getTrueName());
        desc.setText(user.getDescription());
        // City and company are joined by a single space.
        cityCompany.setText(user.getCity() + " " + user.getCompany());
        phone.setText(user.getMobile());
        // Built after the views are filled, from the same user object, so the card and the share
        // show the same data.
        initshareModel();
    }

    private void initView() {
        findViewById(R.id.view_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        avatar = (CircleImageView) findViewById(R.id.iv_avatar);
        trueName = (TextView) findViewById(R.id.tv_truename);
        desc = (TextView) findViewById(R.id.tv_name_card_desc);
        cityCompany = (TextView) findViewById(R.id.tv_name_card_city_company);
        phone = (TextView) findViewById(R.id.tv_name_card_phone);
    }

    private void showShareDialog() {
        FragmentManager fm = this.getSupportFragmentManager();
        ShareFragment shareDialog = new ShareFragment();
        shareDialog.show(fm, "fragment_share");
    }

    /**
     * Keeps an existing model but overwrites all four fields; the image is the launcher icon, not
     * the avatar.
     */
    private void initshareModel() {
        if (shareModel == null) {
            shareModel = new ShareModel();
        }
        shareModel.setTitle(user.getTrueName() + "的微名片");
        shareModel.setText(user.getDescription());
        shareModel.setUrl(user.getNameCardUrl());
        shareModel.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
    }

    /**
     * A type of 0 picks the Wechat platform and any other value picks WechatMoments; both send a
     * webpage share with title, text, image and link.
     */
    private void wxShare(int type) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setText(shareModel.getText());
        sp.setTitle(shareModel.getTitle());
        sp.setImageData(shareModel.getImageData());
        sp.setUrl(shareModel.getUrl());
        Platform wechat = ShareSDK.getPlatform(this, type ==0 ? "Wechat" : "WechatMoments");
        wechat.share(sp);
    }

    private void wbShare() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(shareModel.getTitle());
        sp.setImageData(shareModel.getImageData());
        // The link is not set as a URL field here; it is appended to the text after one space, so
        // text hi and a link give hi followed by the link.
        sp.setText(shareModel.getText() + " " + shareModel.getUrl());
        Platform weiboShare = ShareSDK.getPlatform(this, "SinaWeibo");
        weiboShare.share(sp);
    }

    /**
     * Static, as the fragment manager requires; it shares through the activity it is shown in.
     */
    @SuppressLint("ValidFragment")
    public static class ShareFragment extends DialogFragment implements android.view.View.OnClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar with a full-screen theme; onCreateView then moves the window to the
            // bottom and makes its background transparent.
            int style = DialogFragment.STYLE_NO_TITLE;
            int theme = android.R.style.Theme;
            setStyle(style, theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.dialog_share_selection,
                    container, false);

            rootView.findViewById(R.id.tv_share_wechat).setOnClickListener(this);
            rootView.findViewById(R.id.tv_share_moments).setOnClickListener(this);
            rootView.findViewById(R.id.tv_share_sina).setOnClickListener(this);
            rootView.findViewById(R.id.tv_share_qzone).setOnClickListener(this);
            rootView.findViewById(R.id.view_cancel).setOnClickListener(this);

            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            return rootView;
        }

        @Override
        public void onClick(View view) {
            // The cast requires the host activity to be NameCardActivity, since the share methods
            // called below belong to it.
            NameCardActivity owner = (NameCardActivity) getActivity();
            switch (view.getId()) {
                // When the app is missing, a toast is shown and the dialog stays open; this option
                // dismisses before sharing, while the moments option dismisses after.
                case R.id.tv_share_wechat:
                    if (!owner.isExistApp(Constants.WECHAT)) {
                        ToastUtils.showToast("请先安装微信！");
                        break;
                    }
                    dismiss();
                    owner.wxShare(0);
                    break;
                case R.id.tv_share_moments:
                    if (!owner.isExistApp(Constants.WECHAT)) {
                        ToastUtils.showToast("请先安装微信！");
                        break;
                    }
                    owner.wxShare(1);
                    dismiss();
                    break;
                case R.id.tv_share_sina:
                    if (!owner.isExistApp("com.sina.weibo")) {
                        ToastUtils.showToast("请先安装新浪微博！");
                        break;
                    }
                    // This option shares without dismissing, so the dialog stays open behind the
                    // share.
                    owner.wbShare();
                    break;
                case R.id.tv_share_qzone:
                    ToastUtils.showToast("即将开放分享到QQ空间功能");
                    break;
                case R.id.view_cancel:
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns whether a package of this name is installed; a lookup failure is caught, logged and
     * turned into false.
     */
    private boolean isExistApp(String name) {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }
}
