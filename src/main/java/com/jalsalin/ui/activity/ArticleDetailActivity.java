/*
 * Shows one article in a WebView loaded from the URL passed in the launching Intent, with the
 * current user's name card below it and share actions to WeChat, WeChat Moments and Sina Weibo.
 * onCreate reads the Intent extras, fills the share model, then calls initView to find views,
 * configure the WebView and start loading, and only then loadNameCard, which needs the views
 * initView finds. Tapping the share icon opens ShareCallbackFragment, or UnLoginFragment first for
 * a logged-out user. That dialog calls back into this activity to bump the shown forward count,
 * report the share and hand it to the platform; the platform's completion callback sends a second
 * report when Session holds a share log id.
 */
package com.jalsalin.ui.activity;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.ShareModel;
import com.jalsalin.module.User;
import com.jalsalin.ui.views.CircleImageView;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.ArticleDetailHandler;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpConstants;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.ShareArticleHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 文章详情
 */

public class ArticleDetailActivity extends BaseActivity implements View.OnClickListener ,PlatformActionListener{
    /**
     * Time in milliseconds of the last toolbar tap that did not scroll; together with
     * PRESS_TOP_STEP (1000 ms) it drives the double-tap-to-top check set up in initView.
     */
    long lastPressTopTime=0;
    int PRESS_TOP_STEP=1000;

    // 详情内容
    private WebView content;

    // 转发数量
    private TextView forwardText;
    private Toolbar toolbar;
    private ScrollView mScollView;
    // 标题
    private AppCompatTextView title;
    // 来源栏目
    private AppCompatTextView sourceName;
    /**
     * Article id from the "aid" extra, -1 when the extra is absent; loadData and every share
     * report send it to the server.
     */
    private int aid;
    private String aTitle;
    private String aSource;
    private String aPreview;
    private int aTime;
    /**
     * Forward count from the Intent; postShareArticle shows this value plus one without storing
     * it, so several shares in one visit all show the same count.
     */
    private int forwards;
    /**
     * Page loaded into the WebView; onCreate appends "/<openId>" for a logged-in user, and the
     * JavaScript reload() reloads this value.
     */
    private String displayUrl;
    private String forwardUrl;
    private String coverUrl;
    /**
     * True when the Intent marks the launch as coming from a push; onBackPressed then reopens
     * TabHostActivity.
     */
    private boolean isPush;
    // 分享Model
    private ShareModel shareModel;

    // 图片加载工具
    private BitmapUtils  bitmapUtils;
    // 颜色渐变
    private ArgbEvaluator mColorEvaluator;

    private ImageView qrCode;

    private CircleImageView avatar;
    private AppCompatTextView myName;
    private AppCompatTextView myDesc;
    private TextView myPhone;
    private TextView cityCompany;
    /**
     * Channel name from the Intent, used as the screen title; set to "" when absent so setTitle
     * never receives null.
     */
    private String mChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail_h5);

        // 初始化SDK
        ShareSDK.initSDK(getApplicationContext());
        // 加载前先隐藏详情
        hideDetailView();

        aid = getIntent().getIntExtra("aid", -1);
        aTitle = getIntent().getStringExtra("title");
        aPreview = getIntent().getStringExtra("preview");
        aSource = getIntent().getStringExtra("source");
        forwards = getIntent().getIntExtra("forwards", 0);
        aTime = getIntent().getIntExtra("time", -1);
        displayUrl = getIntent().getStringExtra("display_url");

        User user = DaqubaoApplication.getInstance().getUserObject();
        // Only a logged-in user with an openId changes the URL: a displayUrl ending in "/a/12"
        // with openId "x9" becomes "/a/12/x9". The forward URL read below is left as is and gets
        // the same suffix only at share time.
        if (user.isLogined() && user.getOpenId() != null) {
            displayUrl += "/" + user.getOpenId();
        }
        forwardUrl = getIntent().getStringExtra("forward_url");
        coverUrl = getIntent().getStringExtra("cover_url");
        isPush = getIntent().getBooleanExtra("isPush", false);


        // 文章封面信息免空处理
        if (coverUrl == null || coverUrl.equals("") ) {
            coverUrl = "http://www.share-site.example/weixin_share_logo.png";
        }

        // 初始化分享内容
        initshareModel(aTitle, aPreview, forwardUrl, coverUrl);

        bitmapUtils = new BitmapUtils(this);
        mColorEvaluator = new ArgbEvaluator();

        // 初始化组建
        initView();

        loadNameCard();
        mChannel = getIntent().getStringExtra("channel");
        if( mChannel == null ) {
            mChannel = "";
        }
        setTitle(mChannel);

    }



    private Object getHtmlObject()
    {
        return new Object(){
            @JavascriptInterface
            public void reload()
            {
                content.loadUrl(displayUrl);
            }};
    }

    /**
     * Refreshes the name card on every return to the screen, so a login done from UnLoginFragment
     * or profile edits made elsewhere show up; MobclickAgent.onResume is paired with onPause
     * below.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        loadNameCard();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * super.onBackPressed finishes this activity first. For a push launch TabHostActivity is then
     * started with CLEAR_TOP, so an existing instance in the task is brought forward and
     * activities above it are closed; otherwise back just returns to the previous screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(isPush) {
            Intent intent = new Intent(this, TabHostActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    // 隐藏文章详情
    private void hideDetailView() {
        findViewById(R.id.wv_article_detail).setVisibility(View.GONE);
    }

    // 显示文章详情
    private void showDetailView() {
        findViewById(R.id.wv_article_detail).setVisibility(View.VISIBLE);
    }

    // 加载文章详情
    private void loadData() {
        try {
            APIClient.getArticleDetail(aid, getDetailCallback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 文章详情回调
    private ArticleDetailHandler getDetailCallback=new ArticleDetailHandler(){

        @Override
        public void onStart() {
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {

            // The progress bar shows only for upload progress; download progress hides it.
            if (isUploading) {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);

            // An error code of 0 means success; any other code shows a toast such as "1001:
            // message" and leaves the WebView unchanged.
            if (getErrorCode() == 0 ){

                if (resObject != null) {
                    // 请求数据成功

                    // 显示文章内容
                    showDetailView();
                    // Loads the returned HTML string with no base URL, then replaces the
                    // WebViewClient set in initView, so from here on that client's progress-bar
                    // hiding and 404 fallback no longer apply.
                    content.loadDataWithBaseURL(null, resObject.data.content, "text/html", "utf-8", null);
                    content.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            new  Handler().postDelayed(new Runnable(){
                                public void run() {
                                }
                            }, 100L);
                            super.onPageFinished(view, url);
                        }
                    });


                }

            } else {
                ToastUtils.showToast(getErrorCode() + ": " + getMessage());
            }

        }

        @Override
        public void onFailure(HttpException e, String msg) {

        }

    };


    /**
     * Finds all views, wires click handlers, configures and starts the WebView, and shows the
     * activity-entrance banner when Session holds one that was not closed.
     */
    private void initView() {
        mScollView = (ScrollView)findViewById(R.id.view);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two taps within PRESS_TOP_STEP scroll to the top. Taps at 5000 and 5600 ms
                // differ by 600 ms, so the view scrolls; lastPressTopTime stays 5000, so a tap at
                // 5900 also scrolls, while one at 6200 only records the new time.
                long now= Calendar.getInstance().getTimeInMillis();
                if(now-lastPressTopTime<PRESS_TOP_STEP){
                   //点击间隔在1s内，滑动ScrollView到起始位置
                    mScollView.scrollTo(0,0);
                }else{
                   //更新与上次点击的时间间隔
                    lastPressTopTime=now;
                }
            }
        });

        content = (WebView) findViewById(R.id.wv_article_detail);
        forwardText = (TextView) findViewById(R.id.forwad_counts);
        // Shows the count passed in the Intent; it is not refreshed from the server here.
        forwardText.setText(StringUtils.friendNumberView(forwards) + " 次");



        avatar = (CircleImageView)findViewById(R.id.iv_name_card_avatar);
        myName = (AppCompatTextView) findViewById(R.id.tv_name_card_name);
        myDesc = (AppCompatTextView) findViewById(R.id.tv_name_card_desc);
        myPhone = (TextView) findViewById(R.id.tv_name_card_phone);
        cityCompany = (TextView) findViewById(R.id.tv_name_card_city_company);


        // The share icon is a glyph from a font bundled in assets, so its text must be set in that
        // font to render as an icon.
        Typeface fontIcon = Typeface.createFromAsset(getAssets(),"fontawesome-webfont.ttf");
        TextView shareIcon = (TextView) findViewById(R.id.tv_ic_share);
        shareIcon.setTypeface(fontIcon);


        // Both the share icon and the phone number are handled by this activity's onClick.
        findViewById(R.id.tv_ic_share).setOnClickListener(this);
        myPhone.setOnClickListener(this);

        WebSettings webSettings = content.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);//自动加载图片
        webSettings.setAppCacheEnabled(true);

        // Uses a cached copy whenever one exists, even a stale one, and goes to the network only
        // when nothing is cached, so a changed article can keep showing old content.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // SINGLE_COLUMN fits the page content to the WebView width.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        content.clearFocus();
        showDetailView();
        content.loadUrl(displayUrl);

        content.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                // Every page hides the progress bar once it finishes loading.
                if( url.contains("news_source/detail")){
                    new  Handler().postDelayed(new Runnable(){
                        public void run() {
                        }
                    }, 100L);
                }else {
                    if (!content.getUrl().equals("file:///android_asset/404.html"))
                    {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                            }
                        }, 100L);

                    }
                    else{
                        new  Handler().postDelayed(new Runnable(){
                            public void run() {
                            }
                        }, 100L);
                    }
                    super.onPageFinished(view, url);
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);

                if( url.contains("news_source/detail")){
                    new  Handler().postDelayed(new Runnable(){
                        public void run() {
                        }
                    }, 100L);
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                findViewById(R.id.progressBar).setVisibility(View.GONE);

                content.loadUrl("file:///android_asset/404.html");
                new  Handler().postDelayed(new Runnable(){
                    public void run() {

                    }
                }, 100L);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        content.setWebChromeClient(new WebChromeClient() {
            //重写网页加载进度事件
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the progress bar early once the rendered content is taller than the screen
                // height, so reading can start before the page has finished loading.
                if( content.getContentHeight() > getResources().getDisplayMetrics().heightPixels ) {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }
        });

        final View entrance = findViewById(R.id.view_activity_entrance);
        final TextView entranceName = (TextView) findViewById(R.id.tv_activity_name);
        final View entranceClose = findViewById(R.id.iv_close);
        entrance.setVisibility(View.GONE);
        // The banner shows only when Session holds an entrance with both an article title and URL
        // and the closed flag read through sp is false; otherwise it stays GONE.
        final HttpResponseData.NewestActivityRes.Entrance activityEntranceInfo = (HttpResponseData.NewestActivityRes.Entrance)Session.getSession().get("activityEntrance");
        if( activityEntranceInfo != null && activityEntranceInfo.article != null && activityEntranceInfo.article.title != null && activityEntranceInfo.article.url != null && !sp.getArticlePageBannerClosed() ) {
            entrance.setVisibility(View.VISIBLE);
            entranceName.setText(activityEntranceInfo.article.title);
            entrance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ArticleDetailActivity.this, WebViewActivity.class);


                    String url = activityEntranceInfo.article.url;
                    User user = DaqubaoApplication.getInstance().getUserObject();
                    // The openId is appended only to URLs that already have a query: "p?a=1"
                    // becomes "p?a=1&&id=x9"; a URL without "?" is passed unchanged.
                    if (user.isLogined() && user.getOpenId() != null && url.contains("?")) {
                        url += "&&id=" + user.getOpenId();
                    }

                    intent.putExtra("title", activityEntranceInfo.article.title);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });

            entranceClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entrance.setVisibility(View.GONE);
                    // Stores the closed state, so the banner stays hidden on later article screens
                    // as well.
                    sp.setArticlePageBannerClosed(true);
                }
            });
        }

    }

    /**
     * A logged-in user's card shows stored fields, with an empty field replaced by a prompt text;
     * a logged-out user sees the default avatar and fixed placeholder texts. The equals("") checks
     * expect the user fields to be non-null.
     */
    private void loadNameCard() {
        User user = DaqubaoApplication.getInstance().getUserObject();
        if (user.isLogined()) {
            avatar.setHttpBitmap(user.getHeadUrl());
            myName.setText(user.getTrueName().equals("") ? "您的姓名" : user.getTrueName());
            myDesc.setText(user.getDescription().equals("")?"请编辑个人描述":user.getDescription());

            myPhone.setText(user.getMobile());

            String city = user.getCity().equals("")?"您的城市":user.getCity();
            String companyName = user.getCompany().equals("")?"您所在公司":user.getCompany();
            cityCompany.setText(city + "  " + companyName);
        } else {
            avatar.setImageResource(R.drawable.ic_default_avatar);
            myName.setText("你的姓名");
            myDesc.setText("你的个性化宣言");
            myPhone.setText("你的手机号码");
            cityCompany.setText("你所在的城市");
        }
    }

    /**
     * Tapping the phone opens the dialer with the number filled in, only for a logged-in user
     * whose number passes StringUtils.isMobile; ACTION_DIAL does not place the call itself.
     * Tapping share opens the share dialog when logged in, else the login prompt, which can still
     * open sharing.
     */
    @Override
    public void onClick(View v) {
        User user = DaqubaoApplication.getInstance().getUserObject();
        switch(v.getId())
        {
            case R.id.tv_name_card_phone:
                if( user.isLogined() && StringUtils.isMobile(user.getMobile()) ) {
                    Uri uriDialFire = Uri.parse("tel:" + user.getMobile());
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_DIAL);
                    it.setData(uriDialFire);
                    startActivity(it);
                }
                break;
            case R.id.tv_ic_share:
                if (user.isLogined()) {
                    showShareDialog();
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    UnLoginFragment loginDialog = new UnLoginFragment();
                    loginDialog.show(fm, "fragment_tips");
                }
                break;
        }
    }


    public int shareLogId = -1;

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        if( Session.getSession().hasKey(Constants.SHARE_LOG_ID) ) {
            int id = (Integer) Session.getSession().get(Constants.SHARE_LOG_ID);
            try {
                APIClient.opArticle( aid, 0, id, 1, shareCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Session.getSession().remove(Constants.SHARE_LOG_ID);
        }
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {

    }

    @Override
    public void onCancel(Platform platform, int i) {

    }

    /**
     * The displayed count becomes forwards + 1 before the platform share starts, so it changes
     * even if the user then cancels; the server report goes through postShareInfo with type 0.
     */
    private void postShareArticle() {
        forwardText.setText(StringUtils.friendNumberView(forwards + 1) + " 次");
        Intent intent = new Intent(Constants.ACTION_SHARE_ARTICLE);
        intent.putExtra("type", 0);
        intent.putExtra("aid", aid);
        postShareInfo(0,aid);
    }

    /**
     * Reports the action with the last two arguments fixed at 0 and a fresh ShareArticleHandler; a
     * JSONException is only printed.
     */
    private void postShareInfo(int type,int id) {
        try {
            APIClient.opArticle(id, type, 0,0, new ShareArticleHandler() );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the first JSON value of the response into CommonResWithId; if parsing fails, the
     * format-wrong code and message are set, so the error-code check below fails.
     */
    private BaseHttpResponseHandler shareCallback = new BaseHttpResponseHandler() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);

            String response = responseInfo.result;
            HttpResponseData.CommonResWithId resObject = null;
            try {
                resObject = new ObjectMapper().readValues(new JsonFactory().createParser(response), HttpResponseData.CommonResWithId.class).next();
            } catch (Exception e) {
                setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
                setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
                e.printStackTrace();
            }

            if (getErrorCode() == 0 ) {
                if( resObject != null && resObject.data != null) {

                }
            }
        }
    };

    /**
     * Used both by the share icon and by UnLoginFragment when the user skips login.
     */
    private void showShareDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ShareCallbackFragment shareDialog = new ShareCallbackFragment();
        shareDialog.show(fm, "fragment_share");
    }

    /**
     * Reuses an existing model and overwrites all four fields, so calling it again changes what
     * later shares send.
     */
    private void initshareModel( String title, String text, String url, String imgUrl) {
        if (shareModel == null) {
            shareModel = new ShareModel();
        }
        shareModel.setTitle(title);
        shareModel.setText(text);
        shareModel.setUrl(url);
        shareModel.setImageUrl(imgUrl);
    }

    /**
     * Type 0 shares to a WeChat chat and any other value to WeChat Moments; this activity is the
     * listener, so a finished share reaches onComplete.
     */
    private void wxShare(int type) {

        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setText(shareModel.getText());
        sp.setTitle(shareModel.getTitle());
        sp.setImageUrl(shareModel.getImageUrl());

        User user = DaqubaoApplication.getInstance().getUserObject();
        // A logged-in user's share URL gets "/<openId>" appended when there is an openId,
        // matching the suffix on displayUrl.
        String url = user.isLogined() && user.getOpenId() != null ? shareModel.getUrl() + "/" + user.getOpenId() : shareModel.getUrl();
        sp.setUrl(url);

        Platform wechat = ShareSDK.getPlatform(ArticleDetailActivity.this, (type == 0 ? "Wechat" : "WechatMoments") );
        wechat.setPlatformActionListener(this);


        wechat.share(sp);
    }

    /**
     * Weibo gets the URL inside the text: the second setText replaces the first, so text "A" with
     * URL "u/7" and openId "x" is sent as "A u/7/x".
     */
    private void wbShare(){
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setText(shareModel.getText());
        sp.setTitle(shareModel.getTitle());
        sp.setImageUrl(shareModel.getImageUrl());

        User user = DaqubaoApplication.getInstance().getUserObject();
        String shareUrl = user.isLogined() && user.getOpenId() != null ? shareModel.getUrl() + "/" + user.getOpenId() : shareModel.getUrl();
        sp.setText(shareModel.getText() + " " + shareUrl);

        Platform weiboShare = ShareSDK.getPlatform (ArticleDetailActivity.this, "SinaWeibo");
        weiboShare.setPlatformActionListener(this);
        // 执行分享
        weiboShare.share(sp);
    }

    /**
     * Static, as the fragment manager requires; it calls the showing activity's share methods.
     */
    @SuppressLint("ValidFragment")
    public static class ShareCallbackFragment extends DialogFragment implements View.OnClickListener {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, android.R.style.Theme);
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
            // 对话框样式
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x0000000));
            return rootView;
        }


        @Override
        public void onClick(View v) {
            // The cast means this dialog works only when shown by ArticleDetailActivity.
            ArticleDetailActivity owner = (ArticleDetailActivity) getActivity();
            switch (v.getId()) {
                case R.id.root_view:
                    dismiss();
                    break;
                case R.id.tv_share_wechat:
                    // The app check comes first, so without WeChat nothing is counted or reported
                    // and only a toast is shown.
                    if( owner.isExistApp(Constants.WECHAT) ) {
                        owner.postShareArticle();
                        owner.wxShare(0);
                        dismiss();
                    }else{
                        ToastUtils.showToast("请先安装微信！");
                    }
                    break;
                case R.id.tv_share_moments:
                    if( owner.isExistApp(Constants.WECHAT) ) {
                        owner.postShareArticle();
                        owner.wxShare(1);
                        dismiss();
                    }else {
                        ToastUtils.showToast("请先安装微信！");
                    }
                    break;
                case R.id.tv_share_sina:
                    if( owner.isExistApp( "com.sina.weibo" ) ) {
                        owner.postShareArticle();
                        owner.wbShare();
                        dismiss();
                    }else {
                        ToastUtils.showToast("请先安装新浪微博！");
                    }
                    break;
                case R.id.tv_share_qzone:
                    // QZone sharing only shows a notice and keeps the dialog open.
                    ToastUtils.showToast("即将开放分享到QQ空间功能");
                    break;
                case R.id.view_cancel:
                    dismiss();
                    break;
            }
        }
    }

    /**
     * 根据包名查询是否安装了APP
     */
    private boolean isExistApp(String packName){
        boolean isExist = false;
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = getPackageManager().getPackageInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pkgInfo = null;
            e.printStackTrace();
        }
        if (pkgInfo != null) {
            isExist = true;
        }
        return isExist;
    }

    @SuppressLint("ValidFragment")
    public static class UnLoginFragment extends DialogFragment implements View.OnClickListener {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, android.R.style.Theme);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.dialog_not_login, container, false);
            rootView.findViewById(R.id.tv_login).setOnClickListener(this);
            rootView.findViewById(R.id.tv_article_ignore_login).setOnClickListener(this);

            // 对话框样式
            getDialog().getWindow().setGravity(Gravity.CENTER);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x0000000));
            return rootView;
        }


        @Override
        public void onClick(View v) {
            // Both buttons dismiss first, and the skip-login button relies on getActivity being
            // ArticleDetailActivity for its cast.
            switch (v.getId()) {
                case R.id.tv_login:
                    dismiss();
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_article_ignore_login:
                    dismiss();
                    ((ArticleDetailActivity) getActivity()).showShareDialog();
                    break;
            }
        }
    }
}
