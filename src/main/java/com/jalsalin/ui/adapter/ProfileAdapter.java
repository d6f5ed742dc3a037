/*
 * Renders profile rows whose layout follows each ProfileItem's type. An avatar row loads a picture
 * from a URL, and a section row is an empty separator with a set background. Every other type
 * shows a name, a value and an arrow. getItemViewType returns the item's own type, so
 * onCreateViewHolder and onBindViewHolder switch on the same value and each cast meets the holder
 * built for it.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.BitmapUtils;
import com.jalsalin.R;
import com.jalsalin.module.ProfileItem;
import com.jalsalin.ui.views.CircleImageView;
import com.jalsalin.utils.LogUtils;

import java.util.ArrayList;

public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final ArrayList<ProfileItem> mDataList;
	private final BitmapUtils bitmapUtils;

	public ProfileAdapter(Context context, ArrayList<ProfileItem> dataList) {
		mDataList = dataList;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holer = null;
		switch (viewType) {
		case ProfileItem.PROFILE_TYPE_AVATAR:
			View avatarView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_avatar, null);
			holer = new AvatarViewHoler(avatarView);
			break;
		case ProfileItem.PROFILE_TYPE_SECTION: {
			View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_section, null);
			sectionView.setBackgroundResource(R.drawable.bg_assent);
			holer = new SectionViewHoler(sectionView);
			break;
		}
		// Any type other than avatar and section, phone included, gets the common name-value
		// layout.
		default:
			View commonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_common, null);
			holer = new CommonViewHoler(commonView);
			break;
		}
		return holer;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		int viewType = getItemViewType(position);
		ProfileItem item = mDataList.get(position);
		switch (viewType) {
		case ProfileItem.PROFILE_TYPE_AVATAR:
			AvatarViewHoler avatarHolder = (AvatarViewHoler) holder;
			// Only a non-null value starting with "http" is loaded; otherwise the avatar view is
			// left as it is.
			if (item.value != null && item.value.startsWith("http")) {
				LogUtils.i(item.value);
				avatarHolder.avatar.setHttpBitmap(item.value);
			}
			break;
		case ProfileItem.PROFILE_TYPE_SECTION:
			break;
		default:
			CommonViewHoler commonHolder = (CommonViewHoler) holder;
			commonHolder.attr.setText(item.name);
			commonHolder.value.setText(item.value);
			// Both branches set the arrow because a recycled holder keeps the visibility of the
			// row it showed before; phone rows show no arrow.
			if (item.type == ProfileItem.PROFILE_TYPE_PHONE) {
				commonHolder.arrow.setVisibility(View.GONE);
			}else{
				commonHolder.arrow.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public int getItemCount() {
		return mDataList.size();
	}

	@Override
	public int getItemViewType(int innerPosition) {
		// The item type doubles as the view type, so the switches above choose layouts by these
		// int values.
		return mDataList.get(innerPosition).type;
	}

	/**
	 * @return the dataList
	 */
	public ArrayList<ProfileItem> getDataList() {
		// Returns the adapter's own list; changes made through it show only after a notify call.
		return mDataList;
	}

	public class AvatarViewHoler extends RecyclerView.ViewHolder {

		public CircleImageView avatar;

		public AvatarViewHoler(View view) {
			super(view);
			this.avatar = (CircleImageView) view.findViewById(R.id.iv_avatar);

		}

	}

	public class SectionViewHoler extends RecyclerView.ViewHolder {

		public SectionViewHoler(View view) {
			super(view);
		}
	}

	public class CommonViewHoler extends RecyclerView.ViewHolder {

		public AppCompatTextView attr;
		public AppCompatTextView value;
		public View arrow;

		public CommonViewHoler(View view) {
			super(view);
			this.attr = (AppCompatTextView) view.findViewById(R.id.tv_profile_attr);
			this.value = (AppCompatTextView) view.findViewById(R.id.tv_profile_value);
			this.arrow = view.findViewById(R.id.iv_profile_arrow);
		}
	}

}
