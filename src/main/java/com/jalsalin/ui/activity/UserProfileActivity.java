/*
 * Lists the user's profile fields in a RecyclerView and lets the user edit them. Tapping a row
 * opens an image picker, text editor, city or company selector, or a gender dialog. Each editor is
 * started for a result under the row's type, which serves as the request code. onActivityResult
 * checks the returned value and writes it into the User, the list row and a ContentValues keyed by
 * server field names, then uploads that ContentValues through APIClient. The avatar uses its own
 * upload, and the reply supplies the new image URL. The gender dialog reaches back into the
 * activity's fields and takes the same upload path.
 */
package com.jalsalin.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.ProfileItem;
import com.jalsalin.module.User;
import com.jalsalin.ui.adapter.ProfileAdapter;
import com.jalsalin.ui.listener.RecyclerItemClickListener;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.AvatarHandler;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

import org.json.JSONException;

public class UserProfileActivity extends BaseActivity {
	private User user;
	private RecyclerView mRecyclerView;
	private ProfileAdapter mAdapter;
	/**
	 * initData sets the row order, and the result handlers index into it directly: 0 avatar, 1
	 * true name, 2 phone, 3 gender, 4 city, 5 company, 6 description, 7 QQ, 8 weixin, then a
	 * trailing item from the no-argument constructor. Reordering initData means updating those
	 * indexes.
	 */
	private ArrayList<ProfileItem> dataList = new ArrayList<ProfileItem>();
	/**
	 * Reset at the start of each result and set once a changed value has been put into the upload
	 * set.
	 */
	private boolean uploadIsNeeded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);
		// initView must come before onResume's initData, which sets an adapter on mRecyclerView.
		initView();
		setTitle("个人资料");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onActivityResult when returning from an editor. The rebuild replaces that
		// method's edits to dataList, so they survive only because the handlers also write to
		// user.
		initData();
		MobclickAgent.onResume(this); 
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
	}

	private void initData() {
		// Cleared in place because the gender dialog and each new adapter use this same list
		// object.
		dataList.clear();
		user = DaqubaoApplication.getInstance().getUserObject();
		dataList.add(new ProfileItem("头像", user.getHeadUrl(), ProfileItem.PROFILE_TYPE_AVATAR));
		dataList.add(new ProfileItem("真实姓名", user.getTrueName(), ProfileItem.PROFILE_TYPE_TRUENAME));
		dataList.add(new ProfileItem("手机号", user.getMobile(), ProfileItem.PROFILE_TYPE_PHONE));
		dataList.add(new ProfileItem("性别", user.getGenderString(), ProfileItem.PROFILE_TYPE_GENDER));
		dataList.add(new ProfileItem("地区", user.getCity(), ProfileItem.PROFILE_TYPE_CITY));
		dataList.add(new ProfileItem("公司", user.getCompany(), ProfileItem.PROFILE_TYPE_COMPANY));
		dataList.add(new ProfileItem("描述", user.getDescription(), ProfileItem.PROFILE_TYPE_DESC));
		dataList.add(new ProfileItem("QQ", user.getQQ(), ProfileItem.PROFILE_TYPE_QQ));
		dataList.add(new ProfileItem("微信", user.getWeixin(), ProfileItem.PROFILE_TYPE_WX));
		dataList.add(new ProfileItem());
		// The click listener is added once: it reads mAdapter at tap time.
		boolean listening = mAdapter != null;
		mAdapter = new ProfileAdapter(this, dataList);
		mRecyclerView.setAdapter(mAdapter);
		if (!listening)
		mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
				this, new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						final ProfileItem item = mAdapter.getDataList().get(
								position);
						view.setDrawingCacheEnabled(true);
						view.setPressed(false);
						view.refreshDrawableState();
						switch (item.type) {
						case ProfileItem.PROFILE_TYPE_AVATAR:
							// avatar
							Intent takephoto = new Intent(
									UserProfileActivity.this,
									ImagePickerActivity.class);
							// Asks for a 256 by 256 image, which returns under request code
							// PROFILE_TYPE_AVATAR.
							takephoto.putExtra("Width", 256);
							takephoto.putExtra("Height", 256);
							startActivityForResult(takephoto, ProfileItem.PROFILE_TYPE_AVATAR);
							break;
						// When the user is not certified, this case falls through to the text
						// editor shared with DESC, QQ and WX.
						case ProfileItem.PROFILE_TYPE_TRUENAME:
							if (user.getCertified()) {
								ToastUtils.showToast("已认证用户无需修改真实姓名");
								break;
							}
						case ProfileItem.PROFILE_TYPE_DESC:
						case ProfileItem.PROFILE_TYPE_QQ:
						case ProfileItem.PROFILE_TYPE_WX:
							Intent editInput = new Intent(
									UserProfileActivity.this,
									EditProfileActivity.class);
							// The editor gets the current value and the row type. The type also
							// serves as the request code, so onActivityResult can tell which field
							// came back.
							editInput.putExtra("INTENT_CONTENT", item.value);
							editInput.putExtra("INTENT_TYPE", item.type);
							startActivityForResult(editInput, item.type);
							break;
						// Certified users cannot change gender, city or company; each case shows a
						// toast and breaks before opening its editor.
						case ProfileItem.PROFILE_TYPE_GENDER:
							if (user.getCertified()) {
								ToastUtils.showToast("已认证用户无需修改性别");
								break;
							}
							// The dialog applies and uploads the choice itself, so gender has no
							// onActivityResult case.
							FragmentManager fm = getSupportFragmentManager();
							ChangeGenderFragment dialog = new ChangeGenderFragment();
							dialog.show(fm, "fragment_gender");
							break;
						case ProfileItem.PROFILE_TYPE_CITY:
							if (user.getCertified()) {
								ToastUtils.showToast("已认证用户无需修改所在城市");
								break;
							}
							Intent setCity = new Intent(
									UserProfileActivity.this,
									CitySelectorActivity.class);
							// The selector receives the current id. Its result is read back from
							// user, not from the returned intent.
							setCity.putExtra("cityId",
									user.getCityId());
							startActivityForResult(setCity, item.type);
							break;
						case ProfileItem.PROFILE_TYPE_COMPANY:
							if (user.getCertified()) {
								ToastUtils.showToast("已认证用户无需修改所在公司");
								break;
							}
							Intent setCompany = new Intent(
									UserProfileActivity.this,
									SetConpanyActivity.class);
							setCompany.putExtra("companyId",
									user.getCompanyId());
							startActivityForResult(setCompany, item.type);
							break;
						default:
							break;
						}
					}
				}));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Reset first so that a cancelled or rejected result never triggers an upload.
		uploadIsNeeded = false;
		// Results other than RESULT_OK are ignored. In the switch, break leads to a redraw and a
		// possible upload, while return means nothing changed or the value was rejected.
		if (resultCode == Activity.RESULT_OK) {
			ContentValues cv = new ContentValues();
			String res;
			switch (requestCode) {
			case ProfileItem.PROFILE_TYPE_AVATAR:
				// With no extras the method returns. With extras but no path it breaks, so the
				// list is redrawn but cv stays empty.
				if (intent != null && intent.getExtras() != null) {
					String path = intent.getExtras().getString("ImagePath");
					if (path != null) {
						try {
							//限制头像大小
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Only the dimensions are read, so the bitmap is not loaded. A 200x100
							// image is rejected because its height is under 128. A file that
							// cannot be decoded reports -1 for both sizes and is rejected the same
							// way.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(path,options);
							if(options.outWidth<128||options.outHeight<128){
								ToastUtils.showToast("请上传大于128x128的头像，可以更好地展现你的形象哦");
								return;
							}
						} catch (Exception e) {
						}
						// Sent directly rather than through cv, so uploadIsNeeded stays false for
						// this case.
						uploadAvatar(path);
					}
					break;
				}
				return;
			case ProfileItem.PROFILE_TYPE_TRUENAME:
				res = intent.getStringExtra("INTENT_RES");
				// An unchanged or missing value returns with no redraw. The length must be 2 to 20
				// UTF-16 units, so a one-character name is rejected with a toast.
				if (res != null  && !user.getTrueName().equals(res)) {
					if (res != null && (res.length() < 2 || res.length() > 20)) {
						//非法判断
						ToastUtils.showToast("名字应为2-20个字符");
						return;
					}
					cv.put("realname", res);
					uploadIsNeeded = true;
					// Row, User and cv are all updated, so the new name shows before the server
					// confirms it.
					dataList.get(1).value = res;
					user.setTrueName(res);
					break;
				}
				return;
			case ProfileItem.PROFILE_TYPE_CITY:
				// City and company are read from user, where the selector left them. The names go
				// to the rows, and only the ids are sent.
				uploadIsNeeded = true;
				dataList.get(4).value =  user.getCity();
				cv.put("city_id", user.getCityId());
				break;
			case ProfileItem.PROFILE_TYPE_COMPANY:
				uploadIsNeeded = true;
				dataList.get(5).value =  user.getCompany();
				cv.put("company_id", user.getCompanyId());
				break;
			case ProfileItem.PROFILE_TYPE_DESC:
				res = intent.getStringExtra("INTENT_RES");
				if (res != null  && !user.getDescription().equals(res)) {
					// Descriptions must be 2 to 100 characters long; a 101-character text is
					// rejected, and nothing is changed.
					if (res != null && (res.length() < 2 || res.length() > 100)) {
						//非法判断
						ToastUtils.showToast("描述应为2-100个字符");
						return;
					}
					uploadIsNeeded = true;
					cv.put("intro", res);
					dataList.get(6).value = res;
					user.setDescription(res);
					break;
				}
				return;
			case ProfileItem.PROFILE_TYPE_QQ:
				res = intent.getStringExtra("INTENT_RES");
				// QQ and weixin have no length check, so any changed non-null value is sent,
				// including an empty one.
				if (res != null  && !user.getQQ().equals(res)) {
					cv.put("qq", res);
					uploadIsNeeded = true;
					dataList.get(7).value = res;
					user.setQQ(res);
					break;
				}
				return;
			case ProfileItem.PROFILE_TYPE_WX:
				res = intent.getStringExtra("INTENT_RES");
				if (res != null  && !user.getWeixin().equals(res)) {
					cv.put("weixin", res);
					uploadIsNeeded = true;
					dataList.get(8).value = res;
					user.setWeixin(res);
					break;
				}
				return;
			default:
				break;
			}
			mAdapter.notifyDataSetChanged();
			// cv is empty for avatar results, so only field edits reach uploadUserInfo.
			if (uploadIsNeeded && cv.size()>0) {
				uploadUserInfo(cv);
			}
		}
	}

	/**
	 * The displayed avatar changes only when uploadAvatarHandler receives the new URL. A
	 * request-building error shows a retry toast.
	 */
	private void uploadAvatar(String path) {
		try {
			APIClient.uploadAvatar(path, uploadAvatarHandler);
		} catch (JSONException e) {
			ToastUtils.showToast("更换头像失败，请重试");
			e.printStackTrace();
		}
	}

	/**
	 * Used by onActivityResult and the gender dialog. A JSONException is only logged, and the
	 * values already applied locally stay.
	 */
	private void uploadUserInfo(ContentValues cv) {
		try {
			APIClient.uploadProfile(cv, uploadHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Error code 0 means success; if the reply carries an avatar URL, it is stored in user and row
	 * 0, and the list is redrawn.
	 */
	private BaseHttpResponseHandler uploadAvatarHandler = new AvatarHandler() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			if (getErrorCode() == 0) {
				ToastUtils.showToast("更新成功");
				if (resObject.data.avatar != null) {
					user.setHeadUrl(resObject.data.avatar);
					dataList.get(0).value = resObject.data.avatar;
					mAdapter.notifyDataSetChanged();
				}
			} else {
				ToastUtils.showToast("更新失败：" + getErrorCode() + "  "
						+ getMessage());
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			ToastUtils.showToast("更新失败：" + msg);
		}
	};

	/**
	 * Reports the outcome only. The new values were applied locally before the request, and
	 * nothing here reverts them.
	 */
	private BaseHttpResponseHandler uploadHandler = new BaseHttpResponseHandler() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			if (getErrorCode() == 0) {
				ToastUtils.showToast("更新成功");
			} else {
				ToastUtils.showToast("更新失败：" + getErrorCode() + "  "
						+ getMessage());
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			ToastUtils.showToast("更新失败：" + msg);
		}
	};

	private void initView() {
		mRecyclerView = (RecyclerView) findViewById(R.id.rv_profile);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(
				this).drawable(R.drawable.divider).build());
	}

	/**
	 * Static, as the fragment manager requires; it shows the application's user, as the activity's
	 * user is set only on resume, after a recreated dialog is built, and reaches the activity's
	 * user and list through getActivity() when a gender is picked.
	 */
	@SuppressLint("ValidFragment")
	public static class ChangeGenderFragment extends DialogFragment implements
			RadioGroup.OnCheckedChangeListener {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			User user = DaqubaoApplication.getInstance().getUserObject();
			View rootView = inflater.inflate(R.layout.dialog_change_gender,
					container, false);
			RadioButton man = (RadioButton) rootView
					.findViewById(R.id.radio_gender_1);
			RadioButton woman = (RadioButton) rootView
					.findViewById(R.id.radio_gender_0);
			RadioButton unknow = (RadioButton) rootView.findViewById(R.id.radio_gender_2);
			// Gender 0 checks the woman button and 1 the man button. Any other value checks the
			// third button, which is hidden below, so it cannot be picked.
			switch (user.getGender()) {
			case 0:
				woman.setChecked(true);
				break;
			case 1:
				man.setChecked(true);
				break;
			default:
				unknow.setChecked(true);
				break;
			}
			unknow.setVisibility(View.GONE);
			RadioGroup group = (RadioGroup) rootView
					.findViewById(R.id.radioGroup1);
			// Attached after the initial check, so the preselection does not trigger an upload.
			group.setOnCheckedChangeListener(this);
			getDialog().getWindow().setGravity(Gravity.CENTER_VERTICAL);
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			return rootView;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The cast expects the host to be UserProfileActivity; as a nested class, this
			// fragment can read that activity's private fields.
			UserProfileActivity owner = (UserProfileActivity) getActivity();
			User user = owner.user;
			switch (checkedId) {
			case R.id.radio_gender_0:
				user.setGender(0);
				break;
			case R.id.radio_gender_1:
				user.setGender(1);
				break;
			case R.id.radio_gender_2:
				user.setGender(2);
				break;
			default:
				break;
			}
			// Row 3 is gender. The choice is shown, sent as a single-field upload, and the dialog
			// closes, so each pick uploads once.
			owner.dataList.get(3).value = user.getGenderString();
			owner.mAdapter.notifyDataSetChanged();
			ContentValues cv = new ContentValues();
			cv.put("gender", user.getGender());
			owner.uploadUserInfo(cv);
			dismiss();
		}
	}
}
