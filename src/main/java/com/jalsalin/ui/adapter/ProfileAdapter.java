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

/**
 * Each row's view type is its item's own type field. 10 is the avatar row, 17 is a section row,
 * and any other value is a common row.
 */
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
		// These case values must match the ones in onBindViewHolder, because the casts there rely
		// on the holder made here.
		case 10:
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_avatar, null);
			holer = new AvatarViewHoler(v);
			break;
		case 17: {
			View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_section, null);
			v2.setBackgroundResource(R.drawable.bg_assent);
			holer = new SectionViewHoler(v2);
			break;
		}
		default:
			View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_common, null);
			holer = new CommonViewHoler(v3);
			break;
		}
		return holer;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		int viewType = getItemViewType(position);
		ProfileItem item = mDataList.get(position);
		switch (viewType) {
		case 10:
			AvatarViewHoler holder1 = (AvatarViewHoler) holder;
			// Only values starting with "http" are loaded. For any other value the avatar view is
			// left as it was.
			if (item.value != null && item.value.startsWith("http")) {
				LogUtils.i(item.value);
				holder1.avatar.setHttpBitmap(item.value);
			}
			break;
		case 17:
			break;
		default:
			CommonViewHoler holder2 = (CommonViewHoler) holder;
			holder2.attr.setText(item.name);
			holder2.value.setText(item.value);
			// Type 12 hides the arrow. The else branch is needed because common holders are
			// recycled between types 12 and others.
			if (item.type == 12) {
				holder2.arrow.setVisibility(View.GONE);
			}else{
				holder2.arrow.setVisibility(View.VISIBLE);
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
		// The type is read from the data, so changing an item's type changes which holder it gets.
		return mDataList.get(innerPosition).type;
	}

	/**
	 * @return the dataList
	 */
	public ArrayList<ProfileItem> getDataList() {
		// Returns the adapter's own list. Changes to it need a notify call before the view shows
		// them.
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
