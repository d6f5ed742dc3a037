/*
 * Shows contacts in a sectioned list, one header per key in indexList followed by that key's
 * ContactsData list from dataMap, and lets the user tick at most one contact. The choice is the
 * checkedSection and checkedPosition pair, with -1 for none. Tapping the checkbox area or changing
 * the box writes that pair and redraws the list, so every bound row takes its checked state from
 * it. getPositionForSection maps an initial letter to a flat row index that counts one header row
 * per section.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalsalin.R;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NoteRelateToCustomerAdapter extends SectionedBaseAdapter implements SectionIndexer, View.OnClickListener {

	private CheckedClickListener listener;
	/**
	 * Together with checkedPosition this marks the single chosen row; both are -1 when no row is
	 * chosen.
	 */
	private int checkedSection = -1;
	private int checkedPosition = -1;
	
	private ArrayList<String> indexList;
	private HashMap<String, ArrayList<ContactsData>> dataMap;
	private LayoutInflater inflater;
	private Context ctx;
	private DatabaseUtils db;

	public NoteRelateToCustomerAdapter(Context ctx, ArrayList<String> indexList, HashMap<String, ArrayList<ContactsData>> dataMap) {
		this.ctx = ctx;
		this.indexList = indexList;
		this.dataMap = dataMap;
		inflater = LayoutInflater.from(ctx);
		db = new DatabaseUtils(ctx);
		
		// Each result is discarded, but the loop reads every section's list. A key in indexList
		// with no entry in dataMap therefore throws a NullPointerException here rather than during
		// drawing.
		for (int i = 0; i < indexList.size(); i++) {
			getCountForSection(i);
		}
	}

	@Override
	public Object[] getSections() {
		return new Object[] {};
	}

	@Override
	public int getPositionForSection(int section) {
		// Running flat index: each section adds its item count plus one for its header row.
		int start = 0;
		for (int i = 0; i < indexList.size(); i++) {
			String cate = indexList.get(i);
			char header = cate.toUpperCase().charAt(0);
			// The char is compared with section as a character code, so section 'B' (66) matches a
			// key starting with "b" or "B". Example: keys "A" with 3 contacts and "B" with 2 give
			// 0+3+1 = 4 for 'B'.
			if (header == section) {
				return start;
			}
			try {
				// For a key with no list in dataMap, the exception is thrown before the add, so
				// start does not advance.
				start += dataMap.get(cate).size() + 1;
			} catch (Exception e) {
			}
		}
		return -1;
	}

	@Override
	public Object getItem(int section, int position) {
		if(position<0)
		{
			return null;
		}
		return dataMap.get(indexList.get(section)).get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return indexList.size();
	}

	@Override
	public int getCountForSection(int section) {
		return dataMap.get(indexList.get(section)).size();
	}

	@Override
	public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {

		final ContactsData contact = dataMap.get(indexList.get(section)).get(position);

		// A new row is inflated on every call, so no view keeps state from an earlier row.
		convertView = inflater.inflate(R.layout.item_import_contacts_list, null);
		
		// name	
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_contacts_name);
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_contact);
		RelativeLayout relative_checkbox = (RelativeLayout) convertView.findViewById(R.id.layout_checkbox);
		TextView tv_imported=(TextView)convertView.findViewById(R.id.tv_imported);
		
		View view_divider = convertView.findViewById(R.id.view_divider);
		
		tv_name.setText(contact.getName());
		
		tv_imported.setVisibility(View.GONE);
		checkBox.setVisibility(View.VISIBLE);
		
		// Hides the divider under the last contact of a section.
		if (position == getCountForSection(section) - 1) {
			view_divider.setVisibility(View.GONE);
		}
		
		relative_checkbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// toggle already fires the change listener below, which records the choice and
				// redraws; these lines then set the same values.
				checkBox.toggle();
				if (checkBox.isChecked()) {
					checkedSection = section;
					checkedPosition = position;
				} else {
					checkedSection = -1;
					checkedPosition = -1;
				}
				notifyDataSetChanged();
			}
		});
		
		// Runs on every state change, including those made by setChecked below. A checked box
		// records this row and an unchecked one clears it; only a change of the choice redraws.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked != (checkedSection == section && checkedPosition == position)) {
					checkedSection = isChecked ? section : -1;
					checkedPosition = isChecked ? position : -1;
					notifyDataSetChanged();
				}
			}
		});
		
		// The change listener is attached by now, so setChecked runs it. Its equality check finds
		// nothing new and skips notifyDataSetChanged, which would otherwise run again on every
		// bind.
		if (checkedSection == section && checkedPosition == position) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_list_section, null);
		}
		

		TextView tv = (TextView) convertView.findViewById(R.id.tv_item_cate);
		tv.setText(indexList.get(section));
		convertView.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
	}

	public void setListener(CheckedClickListener listener) {
		this.listener = listener;
	}

	public int getCheckedSection() {
		return checkedSection;
	}

	/**
	 * Setting the choice does not redraw; rows show it only after notifyDataSetChanged.
	 */
	public void setCheckedSection(int checkedSection) {
		this.checkedSection = checkedSection;
	}

	public int getCheckedPosition() {
		return checkedPosition;
	}

	public void setCheckedPosition(int checkedPosition) {
		this.checkedPosition = checkedPosition;
	}

	public interface CheckedClickListener {
		void onCheckedClick();
	}
}
