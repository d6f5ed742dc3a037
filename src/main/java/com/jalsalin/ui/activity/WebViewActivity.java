/*
 * Hosts a WebView that loads the URL from the intent, or a bundled 404 page when none is given. It
 * also exposes a JavaScript bridge named Android, so the page can reload itself, open login, go
 * back or start a share. A share call stores the title, text, link and icon in shareModel and the
 * article id in aid, then opens a bottom dialog whose buttons run WeChat or Weibo shares through
 * ShareSDK. The activity is the ShareSDK listener: on completion it reports the share to the
 * server when the Session holds a share log id. Pressing back returns to TabHostActivity when the
 * page was opened from a push or the start page.
 */
package com.jalsalin.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.ShareModel;
import com.jalsalin.module.User;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpConstants;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.HashMap;

import org.json.JSONException;

public class WebViewActivity extends BaseActivity implements PlatformActionListener {

    private WebView browser;
    /**
     * Created on the first share call and reused after that; each share overwrites all four
     * fields, so wxShare and wbShare read whatever the last JavaScript share call supplied.
     */
    private ShareModel shareModel;
    private boolean fromStartPage;
    private boolean isPush;
    /**
     * Article id from the last JavaScript share call, used in the share broadcast and in the
     * server report; it stays 0 until the page calls share.
     */
    private int aid = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String title = getIntent().getStringExtra("title");
        // Without a title extra a fixed title is shown.
        if (title != null) {
            setTitle(title);
        } else {
            setTitle("超级圆桌");
        }

        // Must run before the load below, because initWebView is what assigns browser.
        initWebView();

        String url = getIntent().getStringExtra("url");
        isPush = getIntent().getBooleanExtra("isPush", false);
        if (url != null) {
            browser.loadUrl(url);
        } else {
            // With no url extra the bundled error page is loaded rather than leaving the view
            // blank.
            browser.loadUrl("file:///android_asset/404.html");
        }
        browser.requestFocus();

        // Only onBackPressed reads this flag, so reading it after the load has started changes
        // nothing.
        fromStartPage = getIntent().getBooleanExtra("fromStartPage", false);
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity first; for push or start-page launches TabHostActivity is
        // then started with CLEAR_TOP, which closes any activities above an existing instance in
        // the task.
        super.onBackPressed();
        if (isPush || fromStartPage) {
            Intent intent = new Intent(WebViewActivity.this, TabHostActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        browser = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = browser.getSettings();
        // JavaScript must be on for page scripts to reach the Android bridge added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setUseWideViewPort(true); // support viewport attribute
        webSettings.setBuiltInZoomControls(false);
        webSettings.setAppCacheEnabled(true);
        browser.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and uses the
        // network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Page scripts see JsObject as window.Android; only its methods marked
        // @JavascriptInterface can be called.
        browser.addJavascriptInterface(new JsObject(), "Android");

        browser.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setProgressBarIndeterminateVisibility(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, including link clicks, is loaded in this same WebView;
                // returning true stops the default handling.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the bundled 404 page replaces the content and the progress
                // indicator is turned off.
                view.loadUrl("file:///android_asset/404.html");
                setProgressBarIndeterminateVisibility(false);
            }

        });
    }

    /**
     * Bridge methods called from page JavaScript: reload and back hand their work to the main
     * thread, while login and share call activity methods directly.
     */
    class JsObject {
        @JavascriptInterface
        public void reload() {
            // The bridge calls in on its own thread; the WebView is used on the main thread only.
            browser.post(new Runnable() {
                @Override
                public void run() {
                    browser.reload();
                }
            });
        }

        @JavascriptInterface
        public void login() {
            Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
            // Opens the login screen on top of this page.
            startActivity(intent);
        }

        @JavascriptInterface
        public void back() {
            // 转到主线程执行返回
            Message msg = new Message();
            // 100 is the only arg1 value that handleMessage maps to an action.
            msg.arg1 = 100;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void share(int id, String title, String content, String iconUrl, String targetUrl) {
            // The arguments are reordered here: targetUrl becomes the model's url and iconUrl
            // becomes its image URL.
            initshareModel(title, content, targetUrl, iconUrl);
            // aid must be set before the dialog opens, because the share buttons broadcast it.
            aid = id;
            showShareDialog();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and runs there. Only arg1 100 triggers onBackPressed; other messages are just logged.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            LogUtils.i(msg.arg1 + " " + msg.arg2);
            switch (msg.arg1) {
                case 100:
                    onBackPressed();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Each share creates a new dialog fragment, which reaches the share data through its host
     * activity.
     */
    private void showShareDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ShareCallbackFragment callback = new ShareCallbackFragment();
        callback.show(fm, "fragment_share");
    }

    /**
     * Static, with a public no-arg constructor, so the fragment manager can recreate it. It holds
     * no share data and casts getActivity() to WebViewActivity, so it must only be shown from this
     * activity.
     */
    @SuppressLint("ValidFragment")
    public static class ShareCallbackFragment extends DialogFragment implements View.OnClickListener {

        public ShareCallbackFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar, with the full platform theme.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.dialog_share_selection, container, false);
            rootView.findViewById(R.id.tv_share_wechat).setOnClickListener(this);
            rootView.findViewById(R.id.tv_share_moments).setOnClickListener(this);
            rootView.findViewById(R.id.tv_share_sina).setOnClickListener(this);
            rootView.findViewById(R.id.tv_share_qzone).setOnClickListener(this);
            rootView.findViewById(R.id.view_cancel).setOnClickListener(this);
            rootView.findViewById(R.id.root_view).setOnClickListener(this);
            // Pins the dialog window to the bottom and makes its background transparent, so only
            // the inflated layout is visible.
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            return rootView;
        }

        @Override
        public void onClick(View v) {
            WebViewActivity owner = (WebViewActivity) getActivity();
            switch (v.getId()) {
                case R.id.tv_share_wechat:
                    // The WeChat package is checked first; when it is missing, only a toast is
                    // shown and nothing is sent.
                    if (owner.isExistApp(Constants.WECHAT)) {
                        dismiss();
                        // wxShare(0) targets WeChat friends; the share broadcast goes out right
                        // after the ShareSDK call, before its outcome is known.
                        owner.wxShare(0);
                        owner.postShareArticle();
                    } else {
                        ToastUtils.showToast("请先安装微信！");
                    }
                    break;
                case R.id.tv_share_moments:
                    if (owner.isExistApp(Constants.WECHAT)) {
                        // wxShare(1) targets Moments.
                        owner.wxShare(1);
                        owner.postShareArticle();
                        dismiss();
                    } else {
                        ToastUtils.showToast("请先安装微信！");
                    }
                    break;
                case R.id.tv_share_qzone:
                    ToastUtils.showToast("即将开放分享到QQ空间功能");
                    break;
                case R.id.tv_share_sina:
                    // The Weibo branch checks the Weibo package and leaves the dialog open after
                    // sharing.
                    if (owner.isExistApp("com.sina.weibo")) {
                        owner.wbShare();
                        owner.postShareArticle();
                    } else {
                        ToastUtils.showToast("请先安装新浪微博！");
                    }
                    break;
                case R.id.view_cancel:
                case R.id.root_view:
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置分享模型
     */
    private void initshareModel(String title, String text, String url, String imgUrl) {
        // One model is reused across shares; each call replaces all four of its values.
        if (shareModel == null) {
            shareModel = new ShareModel();
        }
        shareModel.setTitle(title);
        shareModel.setText(text);
        shareModel.setUrl(url);
        shareModel.setImageUrl(imgUrl);
    }

    private void postShareArticle() {
        Intent intent = new Intent(Constants.ACTION_SHARE_ARTICLE);
        // The broadcast carries type 0 and the current aid.
        intent.putExtra("type", 0);
        intent.putExtra("aid", aid);
        sendBroadcast(intent);
    }

    /**
     * 微信好友/朋友圈分享
     */
    private void wxShare(int type) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setText(shareModel.getText());
        sp.setTitle(shareModel.getTitle());
        sp.setImageUrl(shareModel.getImageUrl());
        User user = DaqubaoApplication.getInstance().getUserObject();
        String url;
        // A logged-in user with an open id gets it appended as a path segment, so base URL U and
        // open id O give U/O; otherwise the bare URL is shared.
        if (user.isLogined() && user.getOpenId() != null) {
            url = shareModel.getUrl() + "/" + user.getOpenId();
        } else {
            url = shareModel.getUrl();
        }
        sp.setUrl(url);
        // Type 0 picks the Wechat platform; any other value picks WechatMoments.
        Platform wechat = ShareSDK.getPlatform(this, (type == 0) ? "Wechat" : "WechatMoments");
        // Share results come back to this activity's onComplete, onError and onCancel.
        wechat.setPlatformActionListener(this);
        wechat.share(sp);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {

        // The share is reported only when the Session holds a share log id. opArticle gets aid, 0,
        // that id and 1, and shareCallback handles the reply. The key is removed afterwards, so
        // each log id is reported at most once.
        if (Session.getSession().hasKey(Constants.SHARE_LOG_ID)) {
            int id = (Integer) Session.getSession().get(Constants.SHARE_LOG_ID);
            try {
                APIClient.opArticle(aid, 0, id, 1, shareCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Session.getSession().remove(Constants.SHARE_LOG_ID);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {

    }

    @Override
    public void onCancel(Platform platform, int action) {

    }

    /**
     * 新浪微博分享
     */
    private void wbShare() {
        Platform.ShareParams sp = new Platform.ShareParams();

        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setText(shareModel.getText());
        sp.setTitle(shareModel.getTitle());
        sp.setImageUrl(shareModel.getImageUrl());
        User user = DaqubaoApplication.getInstance().getUserObject();
        String shareUrl;
        if (user.isLogined() && user.getOpenId() != null) {
            shareUrl = shareModel.getUrl() + "/" + user.getOpenId();
        } else {
            shareUrl = shareModel.getUrl();
        }
        // This replaces the text set above, so Weibo receives the content, a space and the share
        // URL, built by the same rule as in wxShare.
        sp.setText(shareModel.getText() + " " + shareUrl);

        Platform weiboShare = ShareSDK.getPlatform(this, "SinaWeibo");
        weiboShare.setPlatformActionListener(this);
        weiboShare.share(sp);
    }

    /**
     * Parses the first JSON value of the reply as CommonResWithId. If parsing fails, the
     * format-error message and code are recorded and resObject stays null.
     */
    private BaseHttpResponseHandler shareCallback = new BaseHttpResponseHandler() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);

            String response = responseInfo.result;
            HttpResponseData.CommonResWithId resObject;

            try {
                ObjectMapper om = new ObjectMapper();
                MappingIterator readValues = om.readValues(new JsonFactory().createParser(response), HttpResponseData.CommonResWithId.class);
                resObject = (HttpResponseData.CommonResWithId) readValues.next();
            } catch (Exception e) {
                resObject = null;
                setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
                setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
                e.printStackTrace();
            }

            if (getErrorCode() == 0 && resObject != null) {
                if (resObject.data != null) {
                }
            }
        }
    };

    /**
     * 判断APP是否安装了
     */
    private boolean isExistApp(String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so the
        // method returns true only when package info comes back.
        boolean exists = false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            // packageInfo返回包的所有相关信息
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            exists = false;
        } // 判断是否有此包

        else {
            exists = true;
        }
        return exists;// 有此包返回true否则返回false
    }

}
