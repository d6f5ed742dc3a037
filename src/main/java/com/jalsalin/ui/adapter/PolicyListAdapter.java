/*
 * Lists Policy records as rows showing name, pay and push time; tapping a row opens
 * PolicyDetailActivity for that policy with editing turned off. Each bind attaches a fresh
 * PolicyClickListener holding the item at that position, so a recycled row opens the policy it
 * currently shows.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsalin.R;
import com.jalsalin.module.Policy;
import com.jalsalin.ui.activity.PolicyDetailActivity;

import java.util.ArrayList;

public class PolicyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Policy> mdataList;
	private Typeface fontIcon;
	private Context mContext;

	public PolicyListAdapter(Context context, ArrayList<Policy> dataList) {
		mContext = context;
		mdataList = dataList;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_policy_list, null);
		return new ItemViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		Policy item = mdataList.get(position);
		ItemViewHolder itemHolder = (ItemViewHolder) holder;
		itemHolder.name.setText(item.name);
		// Appending an empty string turns pay into text before setText.
		itemHolder.price.setText(item.pay + "");
		itemHolder.pushDate.setText(item.pushTime);
		itemHolder.rootView.setOnClickListener(new PolicyClickListener(item));

	}

	@Override
	public int getItemCount() {
		return mdataList.size();
	}

	@Override
	public int getItemViewType(int innerPosition) {
		// Every row uses the same layout, view type 0.
		return 0;
	}

	class PolicyClickListener implements View.OnClickListener {

		private Policy mItem;

		public PolicyClickListener(Policy item) {
			mItem = item;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, PolicyDetailActivity.class);
			intent.putExtra("cid", mItem.cid);
			intent.putExtra("edit_able", false);
			intent.putExtra("policy", mItem);
			mContext.startActivity(intent);
		}

	}

	/**
	 * Looks up the row's views once, so binding needs no further findViewById calls.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder {
		public View rootView;
		public TextView name;
		public TextView price;
		public TextView pushDate;

		public ItemViewHolder(View view) {
			super(view);
			this.rootView = view.findViewById(R.id.root_view);
			// The casts require these ids to be AppCompatTextView (or a subclass) in
			// item_policy_list, or construction throws ClassCastException.
			this.name = (AppCompatTextView) view.findViewById(R.id.tv_name);
			this.price = (AppCompatTextView) view.findViewById(R.id.tv_price);
			this.pushDate = (AppCompatTextView) view.findViewById(R.id.tv_push_day);
		}
	}

}
