/*
 * Invite screen: it shows the user's name and avatar and lets them share an invite link to WeChat
 * friends, WeChat Moments or Sina Weibo through ShareSDK. onCreate initialises ShareSDK and builds
 * one ShareModel from the logged-in user before the click handlers are wired, and every share
 * method reads that model. Each share first checks that the target app's package is installed. A
 * long press on the URL text copies the user's invite URL, and Umeng analytics is paused and
 * resumed with the activity.
 */
package com.jalsalin.ui.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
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
import com.umeng.analytics.MobclickAgent;

public class InviteActivity extends BaseActivity implements View.OnClickListener,View.OnLongClickListener{
	
	private TextView url;
	private ShareModel shareModel;
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invate);
		// Initialised before any ShareSDK.getPlatform call made by the share methods.
		ShareSDK.initSDK(getApplicationContext());
		user = DaqubaoApplication.getInstance().getUserObject();
		// Must run before initView wires the buttons, since every share handler reads shareModel.
		initshareModel(
				"我是" + user.getDisplayUserName() + "，邀请你使用超级圆桌" , 
				"保险资讯聚合平台，助力保险代理人更好展业、轻松增员、获客更容易！",
				user.getInviteUrl());
		initView();
		
	}
	
	private void initView(){
		
		findViewById(R.id.iv_share_wx).setOnClickListener(this);
		findViewById(R.id.iv_share_momentss).setOnClickListener(this);
		findViewById(R.id.iv_share_sina).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		url = (TextView)findViewById(R.id.tv_invate_url);
		// The shown text is fixed, but a long press copies user.getInviteUrl() instead.
		url.setText("http://m.app.example/user...");
		url.setOnLongClickListener(this);
		TextView userName = (TextView)findViewById(R.id.tv_truename);
		userName.setText("我是"+user.getDisplayUserName());
		CircleImageView avatar = (CircleImageView)findViewById(R.id.iv_avatar);
		avatar.setHttpBitmap(user.getHeadUrl());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_share_wx:
			if(!isExistApp(Constants.WECHAT)){
        		ToastUtils.showToast("请先安装微信");
        	}else{
        		// 0 selects WeChat friends; the Moments button below passes 1.
        		wxShare(0);
        	}
			break;
		case R.id.iv_share_momentss:
			if(!isExistApp(Constants.WECHAT)){
        		ToastUtils.showToast("请先安装微信");
        	}else{
        		wxShare(1);
        	}
			break;
		case R.id.iv_share_sina:
			if(!isExistApp("com.sina.weibo")){
        		ToastUtils.showToast("请先安装新浪微博");
        	}else{
        		wbShare();
        	}
			break;
		case R.id.back:
			InviteActivity.this.onBackPressed();
			break;
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(user.getInviteUrl());
        ToastUtils.showToast("地址已复制到剪切板，可直接粘贴发送");
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	/**
	 * Reuses the existing model if there is one. The share image is always the app's launcher
	 * icon.
	 */
	private void initshareModel(String title,String text,String url){
		if(shareModel == null)
			shareModel = new ShareModel();
		shareModel.setTitle(title);
		shareModel.setText(text);
		shareModel.setUrl(url);
		shareModel.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
	}
	
	private void wxShare(int type){
		Platform.ShareParams sp = new Platform.ShareParams();  
		sp.setShareType(Platform.SHARE_WEBPAGE);  //设置类型为网页
		sp.setText(shareModel.getText());  
		sp.setTitle(shareModel.getTitle());
		sp.setImageData(shareModel.getImageData());  
		sp.setUrl(shareModel.getUrl());  
	    
	    String pname = "Wechat"; //微信好友，否则微信朋友圈WechatMoments
	    // Type 0 shares to "Wechat"; any other value shares to "WechatMoments".
	    if(type != 0){
	    	pname = "WechatMoments";
	    }
	    Platform wechat = ShareSDK.getPlatform(this, pname);
	    // 执行图文分享  
	    wechat.share(sp); 
	}
	
	private void wbShare() {
		//适配新浪微博
		Platform.ShareParams sp = new Platform.ShareParams();  
		// Unlike wxShare, no URL field is set here; the text becomes the description, a space,
		// then the URL.
		sp.setShareType(Platform.SHARE_WEBPAGE);  
		sp.setTitle(shareModel.getTitle());
		sp.setImageData(shareModel.getImageData());  
		
		// Weibo takes the link inside the text; the invite URL already ends with the openId.
		String shareUrl = shareModel.getUrl();
		String text = shareModel.getText() + " " + shareUrl;
		sp.setText(text); 
	    // 新浪微博
	    Platform weiboShare = ShareSDK.getPlatform(this, "SinaWeibo");
	    // 执行图文分享  
	    weiboShare.share(sp);  
	}
	
	//判断apk是否存在
  		private boolean isExistApp(String packageName){
  			// Returns true only when PackageManager resolves the package. NameNotFoundException is
  			// logged and counts as not installed.
  			PackageInfo packageInfo = null;
  			boolean exists = false;
  			try {
  				packageInfo = getPackageManager().getPackageInfo(packageName, 0);
  			} catch (PackageManager.NameNotFoundException e) {
  				packageInfo = null;
  				e.printStackTrace();
  			}
  			if(packageInfo == null){
  				exists = false;
  			}else{
  				exists = true;
  			}
  			return exists;
  		}
  		
  		@Override
  		public void onResume() {
  		    super.onResume();
  		    // The Umeng session is tracked by pairing onResume here with onPause below.
  		    MobclickAgent.onResume(this);
  		}
  		
  		@Override
  		public void onPause() {
  		    super.onPause();
  		    MobclickAgent.onPause(this);
  		}

}
