/*
 * Shows the user-center page. For a logged-in user it shows name, avatar, share and view counts
 * and a certification badge; otherwise it shows login placeholders. It also shows an optional
 * activity entrance read from the session. onCreateView binds the views and takes the
 * application's user object. onResume fills the views from that object and, when the user is
 * logged in, asks the server for fresh user info; the handler updates the object and redraws. Taps
 * lead to the user's screens when logged in, while a logged-out user reaches only feedback and
 * settings and every other tap goes to login. An expired-login reply clears the user and calls
 * registerPush with the account "*".
 */
package com.jalsalin.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;
import com.jalsalin.ui.activity.CertificateInputActivity;
import com.jalsalin.ui.activity.CertificateSuccessActivity;
import com.jalsalin.ui.activity.CertificateVerifyActivity;
import com.jalsalin.ui.activity.FeedbackActivity;
import com.jalsalin.ui.activity.InviteActivity;
import com.jalsalin.ui.activity.LoginActivity;
import com.jalsalin.ui.activity.NameCardActivity;
import com.jalsalin.ui.activity.PushMsgCenterActivity;
import com.jalsalin.ui.activity.SettingsActivity;
import com.jalsalin.ui.activity.UserProfileActivity;
import com.jalsalin.ui.activity.WebViewActivity;
import com.jalsalin.ui.views.CircleImageView;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.LoginHandler;

import org.json.JSONException;

public class MineFragment extends Fragment implements View.OnClickListener {

	private CircleImageView avatar;
	private TextView trueName;
	private TextView shareCount;
	private TextView viewCount;
	private TextView cerfitiedFlag;
	private View cerfitiedIcon;
	private View logout;

	/**
	 * The application's shared user object, taken in onCreateView. onResume and onClick read it,
	 * and the info handler writes into it, so it has to be set before either of them runs.
	 */
	private User user;

	public static MineFragment newInstance(String param1, String param2) {
		return new MineFragment();
	}

	public MineFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.activity_user_center_md, container, false);
		initView(view);
		// user is assigned after initView. This is enough because nothing reads the field until
		// onResume or a tap, and the entrance listener fetches its own user object.
		user = DaqubaoApplication.getInstance().getUserObject();
		bitmapUtils = new BitmapUtils(getActivity());
		return view;
	}

	private BitmapUtils bitmapUtils;
	@Override
	public void onResume() {
		super.onResume();
		loadData();
		// The refresh runs only for a logged-in user. loadData has already drawn the stored
		// values, and callback redraws when the reply arrives.
		if(user.isLogined())
			try {
				APIClient.getUserInfo(callback);
			}catch (JSONException e){
				e.printStackTrace();
			}
	}

	/**
	 * Runs after an expired login. It calls registerPush with the account "*", and both outcomes
	 * are only logged.
	 */
	private void clearXGInfo(){
		XGPushManager.registerPush(getActivity(),"*",new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				LogUtils.i("XGRegister", "XGRegisterSuccess");
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				LogUtils.i("XGRegister","XGRegisterFail");
			}
		});
	}

	private void loadData(){
		if (user.isLogined()) {
			trueName.setText(user.getDisplayUserName());
			avatar.setHttpBitmap(user.getHeadUrl());
			shareCount.setText("" + user.getForwardCounts());
			viewCount.setText("" + user.getForwardViews());
			cerfitiedFlag.setVisibility(View.VISIBLE);
			// Status 1 gets the badge background, white text and the certified icon. Status 2 and
			// any other value get the gray style and hide the icon, differing only in text.
			// onClick uses the same codes to choose a screen.
			if (user.getCertifiedStatus() == 1) {
				cerfitiedFlag.setText("已认证");
				cerfitiedFlag.setBackgroundResource(R.drawable.bg_cerfitied);
				cerfitiedFlag.setTextColor(getResources().getColor(R.color.white));
				cerfitiedIcon.setVisibility(View.VISIBLE);
			} else if(user.getCertifiedStatus() == 2){
				cerfitiedFlag.setText("审核中");
				cerfitiedFlag.setBackgroundResource(R.color.gray_background);
				cerfitiedFlag.setTextColor(getResources().getColor(R.color.text_content));
				cerfitiedIcon.setVisibility(View.GONE);
			}else{
				cerfitiedFlag.setText("未认证");
				cerfitiedFlag.setBackgroundResource(R.color.gray_background);
				cerfitiedFlag.setTextColor(getResources().getColor(R.color.text_content));
			cerfitiedIcon.setVisibility(View.GONE);
			}

		} else {
			// Logged-out placeholders: prompt text, default avatar, zero counts and a hidden
			// badge.
			trueName.setText("点击登录/注册");
			avatar.setImageResource(R.drawable.ic_default_avatar);
			shareCount.setText("0");
			viewCount.setText("0");
			cerfitiedFlag.setVisibility(View.GONE);
		}
	}

	private void initView(View view) {
		avatar = (CircleImageView) view.findViewById(R.id.iv_avatar);
		trueName = (TextView) view.findViewById(R.id.tv_truename);
		shareCount = (TextView) view.findViewById(R.id.tv_share_conut);
		viewCount = (TextView) view.findViewById(R.id.tv_view_conut);

		view.findViewById(R.id.view_see_profile).setOnClickListener(this);
		view.findViewById(R.id.view_invite).setOnClickListener(this);
		view.findViewById(R.id.view_pannel).setOnClickListener(this);
		view.findViewById(R.id.view_card).setOnClickListener(this);
		view.findViewById(R.id.view_setting).setOnClickListener(this);
		view.findViewById(R.id.view_feedback).setOnClickListener(this);
		view.findViewById(R.id.view_authentication).setOnClickListener(this);
		view.findViewById(R.id.view_push_msg_center).setOnClickListener(this);
		logout = view.findViewById(R.id.tv_logout);
		logout.setOnClickListener(this);
		cerfitiedFlag = (TextView) view.findViewById(R.id.view_certified);
		cerfitiedIcon = view.findViewById(R.id.iv_certified_flag);

		View entrance = view.findViewById(R.id.view_activity_entrance);
		TextView entranceName = (TextView)view.findViewById(R.id.tv_entrance_title);
		TextView entranceHint = (TextView)view.findViewById(R.id.tv_entrance_hint);
		final View icon = view.findViewById(R.id.iv_price);
		// The entrance stays hidden unless the session holds an Entrance whose ucenter block has
		// both a title and a url.
		entrance.setVisibility(View.GONE);
		// The value is cast without a type check, so whatever is stored under "activityEntrance"
		// has to be this Entrance type.
		final HttpResponseData.NewestActivityRes.Entrance activityEntranceInfo = (HttpResponseData.NewestActivityRes.Entrance)Session.getSession().get("activityEntrance");
		if(activityEntranceInfo != null && activityEntranceInfo.ucenter != null && activityEntranceInfo.ucenter.title != null && activityEntranceInfo.ucenter.url != null){
			entrance.setVisibility(View.VISIBLE);
			icon.setVisibility(View.GONE);
			entranceName.setText(activityEntranceInfo.ucenter.title);
			if(activityEntranceInfo.ucenter.hint != null){
				entranceHint.setText(activityEntranceInfo.ucenter.hint);
				// The prize icon is shown only when the hint contains the character 奖. Otherwise
				// it stays hidden as set above.
				if( activityEntranceInfo.ucenter.hint.contains("奖"))
					icon.setVisibility(View.VISIBLE);
			}
			entrance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					String url = activityEntranceInfo.ucenter.url;
					User user = DaqubaoApplication.getInstance().getUserObject();
					// The open id is appended only when the url already has a query string. For
					// example, "p?x=1" becomes "p?x=1&&id=42" for open id 42, with the double
					// ampersand as written. A url without "?" is passed unchanged.
					if(user.isLogined() && user.getOpenId() != null && url.contains("?")){
						url = url + "&&id=" + user.getOpenId();
					}
					intent.putExtra("title", activityEntranceInfo.ucenter.title);
					intent.putExtra("url", url);
					MineFragment.this.startActivity(intent);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Login state is read at tap time from the shared user object, so it reflects whatever the
		// info handler last set.
		if (user.isLogined()) {
			switch (v.getId()) {
				// view_pannel falls through to view_see_profile, so both open the profile screen.
				case R.id.view_pannel:
				case R.id.view_see_profile: {
					Intent intent = new Intent(getActivity(), UserProfileActivity.class);
					startActivity(intent);
				}
				break;
				case R.id.view_push_msg_center:{
					Intent intent = new Intent(getActivity(), PushMsgCenterActivity.class);
					startActivity(intent);
				}
				break;
				case R.id.view_authentication:
					// intent is declared in this case with no braces, so it stays in scope for the
					// later cases of the switch, which assign it again.
					Intent intent;
					// Statuses 0 and 3 and any unknown value open the input screen. Status 1 opens
					// the success screen and 2 the verify screen.
					switch (user.getCertifiedStatus()) {
						case 0:
							intent = new Intent(getActivity(), CertificateInputActivity.class);
							break;
						case 1:
							intent = new Intent(getActivity(), CertificateSuccessActivity.class);
							break;
						case 2:
							intent = new Intent(getActivity(), CertificateVerifyActivity.class);
							break;
						case 3:
							intent = new Intent(getActivity(), CertificateInputActivity.class);
							break;
						default:
							intent = new Intent(getActivity(), CertificateInputActivity.class);
					}

					startActivity(intent);
					break;
				case R.id.view_card: {
					intent = new Intent(getActivity(), NameCardActivity.class);
					startActivity(intent);
				}
				break;
				case R.id.view_invite: {
					intent = new Intent(getActivity(), InviteActivity.class);
					startActivity(intent);
				}
				break;
				case R.id.view_feedback: {
					intent = new Intent(getActivity(), FeedbackActivity.class);
					startActivity(intent);
				}
				break;
				case R.id.view_setting: {
					intent = new Intent(getActivity(), SettingsActivity.class);
					startActivity(intent);
				}
				break;
			}
		} else {
			switch (v.getId()) {
				case R.id.view_feedback: {
					Intent intent = new Intent(getActivity(), FeedbackActivity.class);
					startActivity(intent);
				}
				break;
				case R.id.view_setting: {
					Intent intent = new Intent(getActivity(), SettingsActivity.class);
					startActivity(intent);
				}
				break;
				// Any other bound view, such as profile, invite, card, push center, authentication
				// or logout, opens login for a logged-out user.
				default:
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
			}
		}
	}

	/**
	 * Answers getUserInfo sent from onResume. Failures get no handling here.
	 */
	private LoginHandler callback = new LoginHandler(){
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			// Code 0 copies the reply into the shared user object. The redraw happens only while
			// the fragment is still added, since loadData uses its views and getResources.
			if(getErrorCode() == 0){
				if(resObject != null){
					user.setDataFromHttpResData(resObject.data);
				}
				if(isAdded())
					loadData();
			} else if (getErrorCode() == 204004) {
				ToastUtils.showToast("登录信息已过期，请重新登录");
				user.clearLoginInfo();
				trueName.setText("点击登录/注册");
				avatar.setImageResource(R.drawable.ic_default_avatar);
				shareCount.setText("0");
				viewCount.setText("0");
				cerfitiedFlag.setVisibility(View.GONE);
				cerfitiedIcon.setVisibility(View.GONE);
				clearXGInfo();
			}else{
				// Any other code is shown as code and message, and the views keep their current
				// values.
				ToastUtils.showToast(getErrorCode() + ": " + getMessage());
			}
		}
		@Override
		public void onFailure(HttpException e, String s) {
		}
	};

}
