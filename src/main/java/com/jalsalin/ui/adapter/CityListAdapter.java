/*
 * Backs a sectioned city picker: indexList gives the order of section keys and dataMap the cities
 * under each key. Two keys, "定位" and "热门", always report one row each: a single city row showing
 * mCity, and a panel of six hot-city buttons. Tapping a hot city broadcasts ACTION_SELECT_CITY
 * with a fixed name and numeric id, while getPositionForSection turns an index character into a
 * flat list position.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalsalin.R;
import com.jalsalin.utils.db.CityData;
import com.jalsalin.utils.db.DatabaseUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CityListAdapter extends SectionedBaseAdapter implements SectionIndexer, View.OnClickListener{

    private String mCity;

    private LayoutInflater inflater;
    private Context ctx;
    /**
     * Section keys in display order; index i here is section i in every other method.
     */
    private ArrayList<String> indexList;
    /**
     * Cities per section key; the count and position code catch the exception from a missing key
     * and treat that section as empty.
     */
    private HashMap<String, ArrayList<CityData>> dataMap;
    private DatabaseUtils db;

    public CityListAdapter(Context ctx, ArrayList<String> index
            , HashMap<String, ArrayList<CityData>> data) {
        this.ctx = ctx;
        this.indexList = index;
        this.dataMap = data;
        inflater = LayoutInflater.from(ctx);
        db = new DatabaseUtils(ctx);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Walks the keys in order, adding each section's size plus one for its header, until a key
        // whose uppercased first character equals section as a char code. With keys A (3 cities)
        // and B (2), section 'B' returns 0 + 3 + 1 = 4; no match returns -1.
        int start = 0;
        for (int i = 0; i < indexList.size(); i++) {
            String letter = indexList.get(i);
            char firstChar = letter.toUpperCase().charAt(0);
            if (firstChar == section) {
                return start;
            }

            // A key with no dataMap entry throws here and adds nothing, not even its header row.
            try {
                start += dataMap.get(letter).size() + 1;
            } catch (Exception e) {
            }
        }
        return -1;
    }

    @Override
    public Object getItem(int section, int position) {
    	// Negative positions return null instead of indexing the list.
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
        // The special sections report one row whatever dataMap holds for them.
        if(indexList.get(section).equals("定位")) {
        	count = 1;
        } else if(indexList.get(section).equals("热门")) {
        	count = 1;
        } else {
        	// A key missing from dataMap counts as zero rows.
        	try {
                count = dataMap.get(indexList.get(section)).size();
            } catch (Exception e) {
            }
        }
        
        return count;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
    	
    	// Each branch inflates a new view and ignores convertView, so item rows are never
    	// recycled.
    	if(indexList.get(section).equals("定位")) {
    		// The location row is inflated like a city row and shows the located city.
    		convertView = inflater.inflate(R.layout.item_city_list, parent, false);
    		((TextView) convertView.findViewById(R.id.tv_city_name)).setText(mCity);
		} else if(indexList.get(section).equals("热门")) {
			// The hot panel is inflated without a parent; each button sends its click to onClick,
			// which maps the button id to a city.
			convertView = inflater.inflate(R.layout.view_city_list_hot, null);
			TextView beijing = (TextView) convertView.findViewById(R.id.tv_city_beijing);
			TextView shanghai = (TextView) convertView.findViewById(R.id.tv_city_shanghai);
			TextView shenzhen = (TextView) convertView.findViewById(R.id.tv_city_shenzhen);
			TextView guangzhou = (TextView) convertView.findViewById(R.id.tv_city_guangzhou);
			TextView wuhan = (TextView) convertView.findViewById(R.id.tv_city_wuhan);
			TextView chengdu = (TextView) convertView.findViewById(R.id.tv_city_chengdu);
			beijing.setOnClickListener(this);
			shanghai.setOnClickListener(this);
			shenzhen.setOnClickListener(this);
			guangzhou.setOnClickListener(this);
			wuhan.setOnClickListener(this);
			chengdu.setOnClickListener(this);
		} else {
	        CityData item = dataMap.get(indexList.get(section)).get(position);
	        
	        convertView = inflater.inflate(R.layout.item_city_list, parent, false);
	        TextView cityName = (TextView) convertView.findViewById(R.id.tv_city_name);
	        cityName.setText(item.getName());
		}
        
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // Section headers do reuse convertView, unlike item rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.item_list_section, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.tv_item_cate);
        tv.setText(indexList.get(section));
        // Header clicks also reach onClick. Their id matches no case, so nothing is broadcast.
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
    	String name = null;
    	int id = 0;
    	// Only the six hot-city button ids set a name and id; any other view returns before the
    	// broadcast, so each ACTION_SELECT_CITY broadcast from here carries both extras.
    	switch(v.getId()) {
    		case R.id.tv_city_beijing:
    			id = 1;
    			name = "北京市";
    			break;
    		case R.id.tv_city_shanghai:
    			id = 9;
    			name = "上海市";
    			break;
    		case R.id.tv_city_shenzhen:
    			id = 291;
    			name = "深圳市";
    			break;
    		case R.id.tv_city_guangzhou:
    			id = 289;
    			name = "广州市";
    			break;
    		case R.id.tv_city_wuhan:
    			id = 258;
    			name = "武汉市";
    			break;
    		case R.id.tv_city_chengdu:
    			id = 385;
    			name = "成都市";
    			break;
    		default:
    			return;
    	}
    	
    	// The action string is the only link to receivers, so they must register for exactly this
    	// text.
    	Intent it = new Intent("ACTION_SELECT_CITY");
        it.putExtra("name", name);
        it.putExtra("id", id);
        ctx.sendBroadcast(it);
    }
}
