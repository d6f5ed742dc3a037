/*
 * Adapts a map of contact lists into a sectioned list, with one header row per key in indexList
 * and one row per ContactsData under that key. Sections and rows are addressed as (section,
 * position), where section indexes indexList and its key looks up the rows in dataMap. Both
 * collections are held by reference, so the caller must keep them in step.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalsalin.R;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomerListAdapter extends SectionedBaseAdapter implements
		SectionIndexer {

	private ArrayList<String> indexList;
	private Context ctx;
	private LayoutInflater inflater;
	private HashMap<String, ArrayList<ContactsData>> dataMap;
	private DatabaseUtils db;

	public CustomerListAdapter(Context ctx, ArrayList<String> indexList,
			HashMap<String, ArrayList<ContactsData>> dataMap) {
		this.ctx = ctx;
		this.indexList = indexList;
		this.dataMap = dataMap;
		inflater = LayoutInflater.from(ctx);
		db = new DatabaseUtils(ctx);
	}
	
	private String mCity;

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Gives the flat position of the first header whose key starts with the character whose code
	 * equals sectionIndex; e.g. keys "A" (3 items) then "B" give 0 for 'A' and 3 + 1 = 4 for 'B';
	 * keys with no map entry add nothing; -1 if none match.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		int idx = 0;

		for (int i = 0; i < this.indexList.size(); i++) {
			String key = this.indexList.get(i);

			char firstChar = key.toUpperCase().charAt(0);
			if (firstChar == sectionIndex) {
				return idx;
			} else {
				try {
					idx += dataMap.get(key).size() + 1;
				} catch (Exception e) {
				}
			}
		}

		return -1;
	}

	@Override
	public Object getItem(int section, int position) {
		if (position < 0) {
			return null;
		}
		return dataMap.get(this.indexList.get(section)).get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return this.indexList.size();
	}

	/**
	 * The two literal keys always count one row each; other keys count their list size, or 0 when
	 * the key has no list.
	 */
	@Override
	public int getCountForSection(int section) {
		int count = 0;
		if (this.indexList.get(section).equals("定位")) {
			count = 1;
		} else if (this.indexList.get(section).equals("热门")) {
			count = 1;
		} else {
			try {
				count = dataMap.get(this.indexList.get(section)).size();
			} catch (Exception e) {
			}
		}
		return count;
	}

	/**
	 * Inflates a fresh row on every call and fills it from the contact at (section, position).
	 */
	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		ContactsData data = dataMap.get(this.indexList.get(section)).get(
				position);
		View view = inflater.inflate(R.layout.item_customer_list, null);
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
		TextView tvScore = (TextView) view.findViewById(R.id.tv_score);
		ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);

		tvName.setText(data.getName());
		tvScore.setText(data.getQualityScore() + "");

		// A score of exactly 50 takes the high colour, 49 the low one.
		if (data.getQualityScore() >= 50) {
			tvScore.setTextColor(ctx.getResources().getColor(
					R.color.text_score_high));
		} else {
			tvScore.setTextColor(ctx.getResources().getColor(
					R.color.text_score_low));
		}

		if (data.getLastNote() != null && !data.getLastNote().equals("")) {
			tvStatus.setText(data.getLastNote());
		} else {
			tvStatus.setText("最近没有记录");
		}
		
		// Gender 1 and 0 pick their own icons; any other value shows the unknown icon.
		if (data.getGender() == 1) {
			ivAvatar.setImageResource(R.drawable.ic_man);
		} else if (data.getGender() == 0) {
			ivAvatar.setImageResource(R.drawable.ic_women);
		} else {
			ivAvatar.setImageResource(R.drawable.ic_unknown);
		}

		// The tag packs section, position, id and cid joined by underscores, e.g. "2_5_17_40".
		view.setTag(section + "_" + position + "_" + data.getId() + "_"
				+ data.getCid());

		return view;
	}

	/**
	 * Header rows reuse convertView when given one and only reset the title text.
	 */
	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.item_list_section, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.tv_item_cate);
		tv.setText(this.indexList.get(section));

		return convertView;
	}

}
