/*
 * Shows each QualityOptionItem's name in a single TextView row, reusing convertView when the list
 * passes one.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsalin.R;
import com.jalsalin.module.QualityOptionItem;

import java.util.List;

public class QualityOptionAdapter extends BaseListAdapterByArrayList {

	public LayoutInflater inflater;

	public Context ctx;

	public List<QualityOptionItem> dataList;

	public QualityOptionAdapter(Context ctx, List<QualityOptionItem> dataList) {
		super(ctx, dataList);
		this.inflater = LayoutInflater.from(ctx);
		this.ctx = ctx;
		this.dataList = dataList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_quality_option, null);
		}
		TextView option=(TextView)convertView.findViewById(R.id.textView);
		// getItem comes from BaseListAdapterByArrayList, which received the same list; the cast
		// assumes it returns that list's element at position.
		QualityOptionItem item = (QualityOptionItem) getItem(position);
		option.setText(item.name);
		return convertView;
	}

}
