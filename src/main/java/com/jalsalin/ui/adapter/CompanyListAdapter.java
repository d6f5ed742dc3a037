/*
 * Lists companies in sections with the same key order and per-key map as the city picker, but with
 * no special sections: each section's row count is the size of its company list. Rows reuse the
 * item_city_list layout to show each company name, and section headers register a click handler
 * whose onClick does nothing.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalsalin.R;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.ArrayList;
import java.util.HashMap;

public class CompanyListAdapter extends SectionedBaseAdapter implements SectionIndexer, View.OnClickListener{

    private String mCity;

    private LayoutInflater inflater;
    private Context ctx;
    private ArrayList<String> indexList;
    /**
     * Companies per section key, looked up by the strings in indexList.
     */
    private HashMap<String, ArrayList<HttpResponseData.Company>> dataMap;
    

    public CompanyListAdapter(Context ctx, ArrayList<String> index
            , HashMap<String, ArrayList<HttpResponseData.Company>> data) {
        this.ctx = ctx;
        this.indexList = index;
        this.dataMap = data;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Same flat-position walk as the city list: each earlier section's size plus one header,
        // matched on the uppercased first character of the key, and -1 when nothing matches.
        int start = 0;
        for (int i = 0; i < indexList.size(); i++) {
            String letter = indexList.get(i);
            char firstChar = letter.toUpperCase().charAt(0);
            if (firstChar == section) {
                return start;
            }

            try {
                start += dataMap.get(letter).size() + 1;
            } catch (Exception e) {
            }
        }
        return -1;
    }

    @Override
    public Object getItem(int section, int position) {
    	if(position < 0) {
    		return null;
    	}
        return dataMap.get(indexList.get(section)).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getSectionCount() {

        return indexList.size();
    }

    @Override
    public int getCountForSection(int section) {
        int count = 0;
        // A key missing from dataMap counts as zero rows.
        try {
            count = dataMap.get(indexList.get(section)).size();
        } catch (Exception e) {
        }
        
        return count;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row on every call, ignoring convertView and passing no parent.
        HttpResponseData.Company item = dataMap.get(indexList.get(section)).get(position);
        View view = inflater.inflate(R.layout.item_city_list, null);
        TextView companyName = (TextView) view.findViewById(R.id.tv_city_name);
        companyName.setText(item.companyName);
        
        return view;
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
}
