/*
 * Shows the certified user's details after a successful certification and can offer a one-time
 * promotional share dialog. onCreate builds the views, fills them from the application's User
 * object and clears the application's activity cache, and every onResume clears it again. When the
 * session holds "isNewestActivityValiable" and this user has not yet seen the tip, a dialog offers
 * to share, which opens ShareCallbackFragment. The fragment checks that the chosen client app is
 * installed and then calls back into this activity's share methods. The activity is also the
 * ShareSDK PlatformActionListener for those shares.
 */
package com.jalsalin.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.ShareModel;
import com.jalsalin.module.User;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpConstants;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.HashMap;

public class CertificateSuccessActivity extends BaseActivity implements PlatformActionListener{
    private TextView idCard;
    private TextView name;
    private TextView gender;
    private TextView qualification;
    private TextView registration;
    private TextView area;
    private TextView company;
    private TextView wx;
    /**
     * Created on first use in showNewestActivity and reused afterwards; the isShowing check keeps
     * a second call from showing it again while it is up.
     */
    private AlertDialog ad = null;
    /**
     * Filled by initshareModel inside showShare; wxShare and wbShare read it, so they must run
     * only after showShare has set it.
     */
    private ShareModel shareModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_success);
        setTitle("认证成功");
        initView();
        // loadData writes into the views that initView looks up, so this order is required.
        loadData();
        // The certification input, progress and fail screens call addActivityCache; this is where
        // that cache is cleared.
        DaqubaoApplication.getInstance().clearCacheActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the clear on each resume; any exception is caught and logged, so the resume
        // carries on.
        try {
            DaqubaoApplication.getInstance().clearCacheActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadData(){
        User user = DaqubaoApplication.getInstance().getUserObject();
        idCard.setText(user.getIdCard());
        name.setText(user.getTrueName());
        // Gender code 1 is shown as male; every other value, including 0, is shown as female.
        gender.setText(user.getGender() == 1 ? "男":"女");
        qualification.setText(user.getQualificationId());
        registration.setText(user.getRegistrationId());
        area.setText(user.getCity());
        company.setText(user.getCompanyFullName());
        // The flag is saved before the dialog is shown, so the tip appears at most once per user
        // id even if the dialog is closed without sharing.
        if (Session.getSession().hasKey("isNewestActivityValiable") && !sp.getNewestActivityTipsHasShown(user.getUserId())) {
            sp.setNewestActivityTipsHasShown(true, user.getUserId());
            showNewestActivity();
        }
    }

    private void initView(){
        idCard = (TextView)findViewById(R.id.tv_attr_idcard);
        name = (TextView)findViewById(R.id.tv_attr_name);
        gender = (TextView)findViewById(R.id.tv_attr_gender);
        qualification = (TextView)findViewById(R.id.tv_attr_qualification_id);
        registration = (TextView)findViewById(R.id.tv_attr_registration_id);
        area = (TextView)findViewById(R.id.tv_attr_area);
        company = (TextView)findViewById(R.id.tv_attr_company);
        wx = (TextView)findViewById(R.id.tv_wx);
        wx.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                // Copies the text of wx to the clipboard; returning false reports the long click
                // as not consumed.
                cm.setText(wx.getText().toString());
                ToastUtils.showToast("微信号已复制到剪切板，可直接粘贴使用");
                return false;
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button takes the same path as the system back key.
                onBackPressed();
            }
        });
    }

    /**
     * 显示最新活动
     */
    private void showNewestActivity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A builder is created on every call, but only the first call uses it to create the
        // dialog.
        if (ad == null) {
            ad = builder.create();
        }
        ad.setCancelable(true);
        // Back can cancel the dialog, but a touch outside it cannot.
        ad.setCanceledOnTouchOutside(false);
        if (!ad.isShowing()) {
            ad.show();
            // The custom layout is set on the dialog window after show(), and both buttons are
            // looked up in that layout.
            ad.getWindow().setContentView(R.layout.dialog_adsense_share);
            ad.getWindow().findViewById(R.id.btn_goto_index).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going to the index closes this activity through onBackPressed and then
                    // cancels the dialog if it is still showing.
                    onBackPressed();
                    if (ad.isShowing()) {
                        ad.cancel();
                    }
                }
            });
            ad.getWindow().findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing opens the platform picker on top without closing this dialog.
                    showShare();
                }
            });
        }
    }

    private BaseHttpResponseHandler shareCallback = new BaseHttpResponseHandler(){
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            String response = responseInfo.result;
            HttpResponseData.CommonResWithId resObject = null;
            try {
                JsonParser jsonParser = new JsonFactory().createParser(response);
                ObjectMapper objectMapper = new ObjectMapper();
                // The body is read with a Jackson MappingIterator and its first value is taken;
                // any parse error sets the format-wrong code and message, so the check below
                // fails.
                MappingIterator<HttpResponseData.CommonResWithId> objectIter = objectMapper.readValues(jsonParser, HttpResponseData.CommonResWithId.class);
                resObject = objectIter.next();
            } catch (Exception e) {
                setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
                setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
                e.printStackTrace();
            }

            if(getErrorCode() == 0 && resObject != null) {
                if (resObject.data != null) {

                }
            }
        };
    };


    private void showShare() {
        // Sets the title, text, page URL and image URL that both wxShare and wbShare read, then
        // shows the picker.
        initshareModel("超级圆桌助力保险人，狂送流量1000G！",
                "我抢到了100M流量，你也快来抢吧~",
                "http://m.share-site.example/activty/index",
                "http://m.share-site.example/static/images/special/15111101/weixin_share.jpg");
        showShareDialog();
    }

    private void showShareDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // A new fragment instance is shown on each call under the tag "fragment_share".
        ShareCallbackFragment editDialog = new ShareCallbackFragment();
        editDialog.show(fm, "fragment_share");
    }

    /**
     * 分享到平台
     */
    @SuppressLint("ValidFragment")
    public static class ShareCallbackFragment extends DialogFragment implements View.OnClickListener{

        /**
         * Full-screen theme with no title; together with the bottom gravity and transparent
         * background set in onCreateView, the picker shows at the bottom of the screen over a
         * see-through backdrop.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.dialog_share_selection, container, false);
            rootView.findViewById(R.id.tv_share_wechat).setOnClickListener(this);
            rootView.findViewById(R.id.tv_share_moments).setOnClickListener(this);
            rootView.findViewById(R.id.tv_share_sina).setOnClickListener(this);
            rootView.findViewById(R.id.tv_share_qzone).setOnClickListener(this);
            rootView.findViewById(R.id.view_cancel).setOnClickListener(this);
            // A tap on the root area outside the options reaches the root_view case in onClick,
            // which dismisses.
            rootView.findViewById(R.id.root_view).setOnClickListener(this);
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return rootView;
        }

        @Override
        public void onClick(View v) {
            // getActivity is cast to CertificateSuccessActivity, so this fragment works only when
            // shown by that activity, as showShareDialog does.
            CertificateSuccessActivity owner = (CertificateSuccessActivity) getActivity();
            switch (v.getId()) {
                case R.id.root_view:
                    dismiss();
                    break;
                case R.id.tv_share_wechat:
                    // Each platform case checks for the client package first and returns without
                    // dismissing if it is missing, so the picker stays open after the toast.
                    if (!owner.isExistApp(Constants.WECHAT)) {
                        ToastUtils.showToast("请先安装微信！");
                        return;
                    }
                    dismiss();
                    // Type 0 shares to a chat and type 1 to moments; see wxShare.
                    owner.wxShare(0);
                    owner.postShareArticle();
                    break;
                case R.id.tv_share_moments:
                    if (!owner.isExistApp(Constants.WECHAT)) {
                        ToastUtils.showToast("请先安装微信！");
                        return;
                    }
                    owner.wxShare(1);
                    owner.postShareArticle();
                    dismiss();
                    break;
                case R.id.tv_share_sina:
                    if (!owner.isExistApp("com.sina.weibo")) {
                        ToastUtils.showToast("请先安装新浪微博！");
                        return;
                    }
                    owner.wbShare();
                    owner.postShareArticle();
                    break;
                case R.id.tv_share_qzone:
                    // Only a toast is shown; no share is attempted and the picker stays open.
                    ToastUtils.showToast("即将开放分享到QQ空间功能");
                    break;
                case R.id.view_cancel:
                    dismiss();
                    break;
            }
        }
    }


    private void postShareArticle() {
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {

    }

    @Override
    public void onCancel(Platform platform, int i) {

    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Only a completed share gives the user feedback; onError and onCancel do nothing.
        ToastUtils.showToast("分享成功");
    }


    private void initshareModel(String title, String text, String url, String imgUrl) {
        // ShareSDK is initialised here, before wxShare or wbShare fetch a platform, because
        // showShare calls this before the picker can appear.
        ShareSDK.initSDK(this);

        // One model is reused across calls, and all four of its fields are overwritten each time.
        if (shareModel == null) shareModel = new ShareModel();
        shareModel.setTitle(title);
        shareModel.setText(text);
        shareModel.setUrl(url);
        shareModel.setImageUrl(imgUrl);
    }

    private void wxShare(final int type) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);  //非常重要：一定要设置分享属性
        sp.setText(shareModel.getText());
        sp.setTitle(shareModel.getTitle());
        sp.setImageUrl(shareModel.getImageUrl());

        String url;
        User user = DaqubaoApplication.getInstance().getUserObject();
        if (user.isLogined() && user.getOpenId() != null) {
            // Logged-in users with an openId get it appended as a path segment, e.g. base + "/" +
            // openId. Others share the bare URL.
            url = shareModel.getUrl() + "/" + user.getOpenId();
        } else {
            url = shareModel.getUrl();
        }
        sp.setUrl(url);


        // Type 0 selects the "Wechat" platform and any other value selects "WechatMoments".
        Platform wechat = ShareSDK.getPlatform(this, type == 0 ? "Wechat" : "WechatMoments");
        wechat.setPlatformActionListener(this); // 设置分享事件回调
        // 执行分享
        wechat.share(sp);
    }

    private void wbShare() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);  // 非常重要：一定要设置分享属性
        sp.setText(shareModel.getText());
        sp.setTitle(shareModel.getTitle());
        sp.setImageUrl(shareModel.getImageUrl());

        String url;
        User user = DaqubaoApplication.getInstance().getUserObject();
        if (user.isLogined() && user.getOpenId() != null) {
            // Same URL rule as in wxShare: the openId is appended as a path segment only for a
            // logged-in user who has one.
            url = shareModel.getUrl() + "/" + user.getOpenId();
        } else {
            url = shareModel.getUrl();
        }
        // For Weibo the URL goes into the text instead, as the share text, a space and then the
        // URL, and setUrl is never called.
        sp.setText(shareModel.getText() + " " + url);

        Platform weiboShare = ShareSDK.getPlatform(this, "SinaWeibo");
        weiboShare.setPlatformActionListener(this); // 设置分享事件回调
        // 执行分享
        weiboShare.share(sp);
    }

    private boolean isExistApp(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, so
            // the exception path returns false and a found package returns true.
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo != null) {
            return true;
        }
        return false;
    }
}
