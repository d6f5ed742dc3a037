/*
 * Maps flat list positions onto sections. Subclasses supply section sizes and the header and item
 * views, and locate walks the sections to turn a position into a section and an index within it,
 * -1 meaning the header row. getItem, getItemId, getView and the view type all go through that
 * mapping.
 */
package com.jalsalin.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 分组列表的适配器基类。平铺行序：每组先 1 行组头，再接该组的 getCountForSection 行，
 * 例如 A 组 3 项时，B 组组头在第 4 行。组头与条目使用不同的视图类型。
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			// Plus one for each header row; e.g. sections of 3 and 2 items give 7 rows.
			count += getCountForSection(i) + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] loc = locate(position);
		// Header rows have no item, so they give null here and -1 from getItemId.
		return loc[1] < 0 ? null : getItem(loc[0], loc[1]);
	}

	@Override
	public long getItemId(int position) {
		int[] loc = locate(position);
		return loc[1] < 0 ? -1 : getItemId(loc[0], loc[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] loc = locate(position);
		if (loc[1] < 0) {
			return getSectionHeaderView(loc[0], convertView, parent);
		}
		return getItemView(loc[0], loc[1], convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Header and item views go to separate recycle pools, so a header view is never passed as
		// convertView for an item.
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	/**
	 * 平铺位置所在的组。
	 */
	public int getSectionForPosition(int position) {
		return locate(position)[0];
	}

	/**
	 * 平铺位置在组内的序号，组头为 -1。
	 */
	public int getPositionInSectionForPosition(int position) {
		return locate(position)[1];
	}

	public boolean isSectionHeader(int position) {
		return locate(position)[1] < 0;
	}

	/**
	 * 返回 {组, 组内序号}，组头的组内序号为 -1；超出末尾时落在最后一组。
	 */
	private int[] locate(int position) {
		int start = 0;
		int sections = getSectionCount();
		for (int section = 0; section < sections; section++) {
			int size = getCountForSection(section) + 1;
			// Trace with sizes 3 and 2: section 0 covers rows 0–3, so row 4 gives {1,-1}, the
			// second header, and row 6 gives {1,1}. The last-section test makes rows past the end
			// land there with an index beyond its size.
			if (position < start + size || section == sections - 1) {
				return new int[]{section, position - start - 1};
			}
			start += size;
		}
		// Reached only when there are no sections; every position then reads as section 0's
		// header.
		return new int[]{0, -1};
	}
}
