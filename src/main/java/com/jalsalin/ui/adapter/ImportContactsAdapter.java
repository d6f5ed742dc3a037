/*
 * Backs a sectioned contact list for import, in which each row shows either an imported label or a
 * checkbox the user can tick. The constructor fills isCheckedMap with one false entry per contact
 * across all sections. getIndex turns a section and position into that flat key. getItemView
 * writes checkbox changes into the map and, when a row view is reused, sets the checkbox back from
 * the map. Callers read the selections through getIsCheckedMap.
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

public class ImportContactsAdapter extends SectionedBaseAdapter implements SectionIndexer, View.OnClickListener {

	private LayoutInflater inflater;
	private Context ctx;
	private DatabaseUtils db;
	private ArrayList<String> indexList;
	private HashMap<String, ArrayList<ContactsData>> dataMap;
	private HashMap<Integer, Boolean> isCheckedMap = new HashMap<Integer, Boolean>();
	
	public ImportContactsAdapter(Context context, ArrayList<String> indexList,	HashMap<String, ArrayList<ContactsData>> dataMap) {
		this.ctx = context;
		this.indexList = indexList;
		this.dataMap = dataMap;
		inflater = LayoutInflater.from(context);
		db = new DatabaseUtils(context);

		// Sum of all section sizes; for sections of 3 and 2 contacts this is 5, giving keys 0 to 4
		// below.
		int count = 0;
		for (int i = 0; i < indexList.size(); i++) {
			count += getCountForSection(i);
		}

		isCheckedMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i < count; i++) {
			isCheckedMap.put(i, false);
		}

	}

	public Object[] getSections() {
		return new Object[0];
	}

	/**
	 * Walks the sections in order, comparing the uppercased first character of each index string
	 * with section as a char code, and returns the flat row where that section's header sits. Each
	 * earlier section adds its size plus one for its header, so with sections "A" (3 items) and
	 * "B", "B" maps to 4. Returns -1 when no letter matches.
	 */
	public int getPositionForSection(int section) {
		
		int position = 0;
		for (int i = 0; i < indexList.size(); i++) {
			String letter = indexList.get(i);
			char head = letter.toUpperCase().charAt(0);
			if (head == section) {
				return position;
			}
			// A letter with no list in dataMap throws here and is skipped without advancing
			// position.
			try {
				position += dataMap.get(letter).size() + 1;
			} catch (Exception e) {
			}
		}
		return -1;
	}

	public Object getItem(int section, int position) {

		if (position < 0) {
			return null;
		}
		// Position counts within the section, not across the whole list.
		return (dataMap.get(indexList.get(section)).get(position));
	}

	public long getItemId(int section, int position) {
		return 0;
	}

	public int getSectionCount() {
		return indexList.size();
	}

	public int getCountForSection(int section) {

		return dataMap.get(indexList.get(section)).size();
	}

	public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {

		ContactsData contact = dataMap.get(indexList.get(section)).get(position);
		final ImportViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ImportViewHolder();
			convertView = inflater.inflate(R.layout.item_import_contacts_list, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_contacts_name);
			viewHolder.checkboxLayout = (RelativeLayout) convertView.findViewById(R.id.layout_checkbox);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_contact);
			viewHolder.imported = (TextView) convertView.findViewById(R.id.tv_imported);
			viewHolder.divider = convertView.findViewById(R.id.view_divider);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ImportViewHolder) convertView.getTag();
		}
		
		viewHolder.name.setText(contact.getName());
		
		// A positive creation time marks the contact as already imported, so its checkbox is
		// hidden and the user cannot tick it.
		if (contact.getCreateTime() > 0) {
			viewHolder.imported.setVisibility(View.VISIBLE);
			viewHolder.checkBox.setVisibility(View.GONE);
		} else {
			viewHolder.imported.setVisibility(View.GONE);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		}
		
		// Hides the divider under the last contact of each section.
		if (position == getCountForSection(section) - 1) {
			viewHolder.divider.setVisibility(View.GONE);
		} else {
			viewHolder.divider.setVisibility(View.VISIBLE);
		}
		
		// Listeners are set again on every bind because the holder is reused by other rows; the
		// closures capture this row's section and position.
		viewHolder.checkboxLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewHolder.checkBox.toggle();
			}
		});

		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the state under the flat index from getIndex, then redraws the list.
				isCheckedMap.put(getIndex(section, position), isChecked);
				
				ImportContactsAdapter.this.notifyDataSetChanged();
			}
		});

		// Sets the checkbox from this contact's entry so a reused row does not keep the previous
		// row's tick.
		if (viewHolder.checkBox != null && viewHolder.checkBox.getVisibility() == View.VISIBLE) {
			viewHolder.checkBox.setChecked(isCheckedMap.get(getIndex(section, position)));
		}

		return convertView;
	}

	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(this.ctx).inflate(R.layout.item_list_section, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_item_cate);
		tv.setText(this.indexList.get(section));
		convertView.setOnClickListener(this);
		return convertView;
	}

	public void onClick(View v) {

	}

	public class ImportViewHolder {
		public TextView name;
		public RelativeLayout checkboxLayout;
		public CheckBox checkBox;
		public TextView imported;
		public View divider;
	}

	/**
	 * Returns the adapter's own map, so callers see later checkbox changes and their edits reach
	 * the rows.
	 */
	public HashMap<Integer, Boolean> getIsCheckedMap() {
		return isCheckedMap;
	}

	// Flat index of an item across all sections, used as key in isCheckedMap
	public int getIndex(int section, int position) {
		// Adds the sizes of all earlier sections to position; with sections of 3 and 2, section 1
		// position 1 gives 3 + 1 = 4.
		int index = 0;

		if (section != 0) {
			for (int i = 0; i < section; i++) {
				index += getCountForSection(i);
			}
			index += position;
			return index;
		} else {
			return position;
		}

	}
}
