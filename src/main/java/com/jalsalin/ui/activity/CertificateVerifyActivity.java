/*
 * Shows the confirmation screen after a certification submission, optionally with a share panel
 * for a promotion. On creation and on back it clears the application's activity cache, which
 * CertificateUploadImageActivity adds itself to. Sharing follows a fixed order: showShare fills
 * shareModel, then opens ShareCallbackFragment, whose buttons check that the target app is
 * installed and call back into wxShare or wbShare on the owning activity. Both share methods build
 * ShareSDK parameters from shareModel, append the user's openId to the link when the user is
 * logged in, and register this activity as the listener for the share result.
 */
package com.jalsalin.ui.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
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

public class CertificateVerifyActivity extends BaseActivity implements PlatformActionListener {

    private TextView wx;
    /**
     * Copied from the "fromSpecialEntrance" extra that CertificateUploadImageActivity forwards.
     */
    private boolean isFromActivityEntrance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_verify);
        setTitle("正在审核");
        isFromActivityEntrance = getIntent().getBooleanExtra("fromSpecialEntrance", false);
        DaqubaoApplication.getInstance().clearCacheActivity();
        initView();
    }

    private void initView() {
        wx = (TextView) findViewById(R.id.tv_wx);
        // Long-pressing the WeChat ID copies its displayed text to the clipboard. Returning false
        // leaves the long click unconsumed.
        wx.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(wx.getText().toString());
                ToastUtils.showToast("微信号已复制到剪切板，可直接粘贴使用");
                return false;
            }
        });
        TextView tv1 = (TextView) findViewById(R.id.tv1);
        TextView tv2 = (TextView) findViewById(R.id.tv2);
        TextView tv3 = (TextView) findViewById(R.id.tv3);

        View sharePanel = findViewById(R.id.view_activity_share);

        // The share panel and the promotional wording appear only when the session holds the
        // "isNewestActivityValiable" key and the screen was reached with the special-entrance
        // flag. Otherwise the plain submission wording is shown and the panel is hidden.
        if (!Session.getSession().hasKey("isNewestActivityValiable") || !isFromActivityEntrance) {
            sharePanel.setVisibility(View.GONE);
            tv1.setText("认证申请提交成功");
            tv2.setText("审核将在1个工作日内完成，谢谢您的耐心等待");
            tv3.setText("如需帮助，请联系以下客服MM微信");
        } else {
            sharePanel.setVisibility(View.VISIBLE);
            tv1.setText("认证申请已提交，审核将在1个工作日内完成");
            tv2.setText("待审核您的保险从业资质后，立马为您充流量哈~");
            tv3.setText("如需优先审核及相关帮助，请联系客服微信");
        }


        // Goes through onBackPressed so the activity cache is cleared the same way as with the
        // system back key.
        findViewById(R.id.btn_goto_index).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShare();
            }
        });

    }


    @Override
    public void onBackPressed() {
        DaqubaoApplication.getInstance().clearCacheActivity();
        super.onBackPressed();
    }

    /**
     * initshareModel must run before the dialog is shown, because wxShare and wbShare read
     * shareModel and would fail on a null model.
     */
    private void showShare() {
        initshareModel("超级圆桌助力保险人，狂送流量1000G！", "我抢到了100M流量，你也快来抢吧~",
                "http://m.share.example/activty/index", "http://m.share.example/static/images/special/15111101/weixin_share.jpg");
        showShareDialog();
    }

    private void showShareDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ShareCallbackFragment dialog = new ShareCallbackFragment();
        dialog.show(fm, "fragment_share");
    }

    /**
     * Static, as the fragment manager requires; it calls the share methods of the activity it is
     * shown in.
     */
    @SuppressLint("ValidFragment")
    public static class ShareCallbackFragment extends DialogFragment implements View.OnClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Uses the full platform theme without a title. onCreateView then pins the window to
            // the bottom with a transparent background, so only the inflated panel is seen.
            setStyle(STYLE_NO_TITLE, android.R.style.Theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_share_selection, container, false);

            view.findViewById(R.id.tv_share_wechat).setOnClickListener(this);
            view.findViewById(R.id.tv_share_moments).setOnClickListener(this);
            view.findViewById(R.id.tv_share_sina).setOnClickListener(this);
            view.findViewById(R.id.tv_share_qzone).setOnClickListener(this);
            view.findViewById(R.id.view_cancel).setOnClickListener(this);
            // Tapping the root view, outside the share options, dismisses the dialog just as the
            // cancel view does.
            view.findViewById(R.id.root_view).setOnClickListener(this);
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x0));
            return view;
        }

        @Override
        public void onClick(View v) {
            // The cast assumes the dialog is shown inside a CertificateVerifyActivity, which
            // showShareDialog ensures. Showing it from another activity would throw
            // ClassCastException.
            CertificateVerifyActivity owner = (CertificateVerifyActivity) getActivity();
            switch (v.getId()) {
                case R.id.root_view:
                    dismiss();
                    break;
                case R.id.tv_share_wechat:
                    // Both WeChat options require the same installed package. The argument to
                    // wxShare picks the target: 0 for a chat and 1 for Moments.
                    if (owner.isExistApp(Constants.WECHAT)) {
                        dismiss();
                        owner.wxShare(0);
                        owner.postShareArticle();
                    } else {
                        ToastUtils.showToast("请先安装微信！");
                    }
                    break;
                case R.id.tv_share_moments:
                    if (owner.isExistApp(Constants.WECHAT)) {
                        owner.wxShare(1);
                        owner.postShareArticle();
                        dismiss();
                    } else {
                        ToastUtils.showToast("请先安装微信！");
                    }
                    break;
                case R.id.tv_share_sina:
                    // Weibo is detected by its package name. Unlike the WeChat options, this
                    // branch leaves the dialog open after sharing.
                    if (owner.isExistApp("com.sina.weibo")) {
                        owner.wbShare();
                        owner.postShareArticle();
                    } else {
                        ToastUtils.showToast("请先安装新浪微博！");
                    }
                    break;
                // QZone is not wired to a platform; this option only shows a toast.
                case R.id.tv_share_qzone:
                    ToastUtils.showToast("即将开放分享到QQ空间功能");
                    break;
                case R.id.view_cancel:
                    dismiss();
                    break;
            }
        }
    }


    private BaseHttpResponseHandler shareCallback = new BaseHttpResponseHandler() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            ObjectMapper mapper;
            String response = responseInfo.result;
            HttpResponseData.CommonResWithId resObject = null;
            // Parses the body as a stream and takes the first CommonResWithId value. Any parse
            // failure replaces the error code and message with the response-format constants.
            try {
                mapper = new ObjectMapper();
                resObject = mapper.readValues(new JsonFactory().createParser(response),
                        HttpResponseData.CommonResWithId.class).next();
            } catch (Exception e) {
                setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
                setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
                e.printStackTrace();
            }

            if (getErrorCode() == 0 && (null != resObject && null != resObject.data)) {
            }
        }

    };

    private void postShareArticle() {


    }


    /**
     * ShareSDK calls this once a share completes, for the platforms whose listener was set in
     * wxShare or wbShare.
     */
    @Override
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> arg2) {
        ToastUtils.showToast("分享成功");
    }

    @Override
    public void onError(Platform arg0, int arg1, Throwable arg2) {

    }

    @Override
    public void onCancel(Platform arg0, int arg1) {

    }

    private ShareModel shareModel;

    /**
     * ShareSDK is initialised on every call. The model object is created once and then reused,
     * with all four fields overwritten each time.
     */
    private void initshareModel(String title, String text,
                                String url, String imageUrl) {
        ShareSDK.initSDK(this);
        if (shareModel == null) {
            shareModel = new ShareModel();
        }
        shareModel.setTitle(title);
        shareModel.setText(text);
        shareModel.setUrl(url);
        shareModel.setImageUrl(imageUrl);

    }

    private void wxShare(int type) {
        Platform.ShareParams sp = new Platform.ShareParams();
        // Shared as a web page, so the link set below is what recipients open.
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setText(shareModel.getText());
        sp.setTitle(shareModel.getTitle());
        sp.setImageUrl(shareModel.getImageUrl());

        User user = DaqubaoApplication.getInstance().getUserObject();

        String url;
        // A logged-in user's openId, when there is one, is appended as a path segment, giving
        // url + "/" + openId.
        // getUserObject is assumed non-null.
        if (user.isLogined() && user.getOpenId() != null) {
            url = shareModel.getUrl() + "/" + user.getOpenId();
        } else {
            url = shareModel.getUrl();
        }

        sp.setUrl(url);
        // Type 0 selects the "Wechat" platform for a chat; any other value selects
        // "WechatMoments".
        Platform wechat = ShareSDK
                .getPlatform(this,
                        type == 0 ? "Wechat"
                                : "WechatMoments");
        wechat.setPlatformActionListener(this);
        wechat.share(sp);
    }

    private void wbShare() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setText(shareModel.getText());
        sp.setTitle(shareModel.getTitle());
        sp.setImageUrl(shareModel.getImageUrl());

        User user = DaqubaoApplication.getInstance().getUserObject();
        String url;
        // Same openId rule as in wxShare: for example, an openId of "abc" gives the model URL
        // followed by "/abc".
        if (user.isLogined() && user.getOpenId() != null) {
            url = shareModel.getUrl() + "/" + user.getOpenId();
        } else {
            url = shareModel.getUrl();
        }
        // Replaces the text set above with the text, a space and the link, so the link appears in
        // the post body itself.
        sp.setText(shareModel.getText() + " " + url);
        Platform weiboShare = ShareSDK
                .getPlatform(this, "SinaWeibo");
        weiboShare.setPlatformActionListener(this);
        weiboShare.share(sp);
    }


    /**
     * Returns true when the package manager knows the given package name. A NameNotFoundException
     * is logged and reported as false.
     */
    private boolean isExistApp(String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

}
