/*
 * Base adapter over a List held by reference, not copied: getCount treats a null list as empty,
 * and each item's id is just its position.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 以 List 为数据的适配器基类：行数与条目直接取自列表，子类只需实现 getView。
 */
public abstract class BaseListAdapterByArrayList extends BaseAdapter {

	protected List<?> mDataList;

	/**
	 * ctx 供子类自用（如取 LayoutInflater），这里只保存列表。
	 */
	public BaseListAdapterByArrayList(Context ctx, List<?> dataList) {
		this.mDataList = dataList;
	}

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this expects a non-null list and a position in range.
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
