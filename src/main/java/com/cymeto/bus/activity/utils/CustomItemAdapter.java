/*
 * Backs a two-level list in which station rows (level 1) can expand to show bus line rows (level
 * 2) inserted right after them. Every row is a map in one flat items list carrying KEY_LEVEL and
 * KEY_EXPANDED, and getView picks the layout from the level. initMap replaces the list with
 * stations, addChildListData inserts lines under one station and marks it expanded with the shrink
 * icon, and removeChildListData deletes the deeper rows that follow and resets the icon. Positions
 * passed in are flat-list indices, so they shift as children are added or removed.
 */
package com.cymeto.bus.activity.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeto.bus.R;
import com.cymeto.bus.bean.Line;
import com.cymeto.bus.bean.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义站点item适配器
 */
public class CustomItemAdapter extends BaseAdapter {
	
	public static final String KEY_LEVEL = "KEY_LEVEL";
	public static final String KEY_EXPANDED = "KEY_EXPANDED";
	
	private Context context;
	
	private List<Map<String, Object>> items;
	
	/**
	 * Holds the child rows from the last expansion and is set to null on collapse.
	 */
	private List<Map<String, Object>> sons;
	
	public CustomItemAdapter(Context context) {
		this.context = context;
		items = new ArrayList<Map<String, Object>>();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Map<String, Object> map = getItem(position);
		int level = (Integer) map.get(KEY_LEVEL);
		switch(level){
		case 1:
			view = LayoutInflater.from(context).inflate(R.layout.city_or_station_item, null);
			TextView stationName = (TextView) view.findViewById(R.id.name);
			stationName.setText(items.get(position).get("name").toString());
			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			// An img of 0 means no icon, so the layout's default image stays.
			int id = Integer.parseInt(items.get(position).get("img").toString());
			if(id != 0){
				imageView.setImageResource(id);
			}
			break;
		case 2:
			view = LayoutInflater.from(context).inflate(R.layout.line_for_station_item, null);
			TextView lineName = (TextView) view.findViewById(R.id.name);
			TextView distance = (TextView) view.findViewById(R.id.distance);
			TextView interzonal = (TextView) view.findViewById(R.id.interzonal);
			TextView count = (TextView) view.findViewById(R.id.count);
			lineName.setText(map.get("name").toString());
			// Together with the swap in addChildListData, both branches show the line's from
			// station first: type 2 with ends A and B stores from=B and to=A, which displays as
			// A--B.
			if(Integer.parseInt(map.get("type").toString()) == 1){
				interzonal.setText(map.get("from").toString() + "--" + map.get("to").toString());
			}else{
				interzonal.setText(map.get("to").toString() + "--" + map.get("from").toString());
			}
			distance.setText(map.get("distance").toString() + " m");
			count.setText(map.get("count").toString() + "站");
			break;
		}
		return view;
	}
	
	public void initMap(List<Station> list_station){
		items.clear();
		Map<String, Object> map = null;
		for(int i = 0; i < list_station.size(); i++){
			map = new HashMap<String, Object>();
			// Stations start collapsed with no icon; index keeps the position in the input list,
			// which stays fixed while flat positions shift.
			map.put(KEY_LEVEL, 1);
			map.put(KEY_EXPANDED, false);
			map.put("name", list_station.get(i).getName());
			map.put("img", 0);
			map.put("id", list_station.get(i).getId());
			map.put("lat", list_station.get(i).getLat_true());
			map.put("lng", list_station.get(i).getLon_true());
			map.put("index", i);
			items.add(map);
		}
		notifyDataSetChanged();
	}
	
	 /**
     * 在指定位置添加一个数据集合
     * 
     * @param arr 线路集合
     * @param index 父项位置
     * @return 父项位置，未添加时返回-1
     */
    public int addChildListData(List<Line> arr,int index) {
        int result = -1;
        // -1 is returned for an empty list, an index out of range, or a parent that is already
        // expanded.
        if (items.size() == 0){
        	return result;
        }
        if(index < 0 || index >= items.size()){
        	return result;
        }
        List<Map<String, Object>> son = new ArrayList<Map<String,Object>>();
        Map<String, Object> map = null;
        for (Line line : arr) {
            map = new HashMap<String, Object>();
            map.put(KEY_LEVEL, 2);
            map.put(KEY_EXPANDED, false);
            map.put("name",line.getName());
            map.put("id", line.getId());
            map.put("count", line.getStationCount());
            map.put("distance", line.getDistance());
            map.put("upTime", line.getUpRunTime());
            map.put("downTime", line.getDownRunTime());
            map.put("type", line.getType());
            // When either end is missing, both are set to empty strings, so getView's toString
            // calls never meet a null.
            if(line.getFromstation() != null && line.getTostation() != null){
				if(line.getType() == 1){
					map.put("from", line.getFromstation());
					map.put("to", line.getTostation());
				}else{
					map.put("from", line.getTostation());
					map.put("to", line.getFromstation());
				}
			}else{
				map.put("from", "");
				map.put("to", "");
			}
            son.add(map);
		}
        // 取出index位置的一级父对象
        Map<String, Object> parent = items.get(index);
        // An expanded parent returns -1 without inserting anything, so expanding twice does not
        // duplicate the lines.
        boolean isExpan = (Boolean) parent.get(KEY_EXPANDED);
		if (isExpan) {
			// 如果是展开的，直接返回
			return result;
		} else {
			parent.put("img", R.drawable.shrink);
			sons = son;
			// Children go in order starting at index+1; a station at 2 with three lines puts them
			// at 3, 4 and 5, and the next station moves from 3 to 6.
			items.addAll(index+1, son);
		}
        parent.put(KEY_EXPANDED, true);
        notifyDataSetChanged();
        return index;
    }
    
    /**
     * 删除指定位置的集合数据
     * @param index 父项位置
     */
    public void removeChildListData(int index){
    	if(items == null || items.size() == 0){
    		return;
    	}
    	//第一级对象
    	if(index < 0 || index >= items.size()){
    		return;
    	}
    	Map<String, Object> parent = items.get(index);
    	boolean isExpan = (Boolean) parent.get(KEY_EXPANDED);
        if(isExpan) {
        	// Rows after the parent are removed while their level is deeper than the parent's;
        	// e.g. a station at 2 with lines at 3 to 5 removes position 3 three times and stops
        	// when the next station reaches position 3.
        	int levelPosition = (Integer) parent.get(KEY_LEVEL);
        	int i = index + 1;
        	// 删除后后续元素前移，故不递增下标
        	while(i < items.size()){
        		//其他对象
        		Map<String, Object> others = items.get(i);
        		int others_level = (Integer) others.get(KEY_LEVEL);
        		if(others_level <= levelPosition){
        			break;
        		}
        		others.put(KEY_EXPANDED, false);
        		items.remove(i);
        	}
        	sons = null;
        	parent.put("img", 0);
        	parent.put(KEY_EXPANDED, false);
        	notifyDataSetChanged();
        }
    }
    
    /**
     * Drops every row, children included, and redraws the list.
     */
    public void clear(){
    	items.clear();
    	notifyDataSetChanged();
    }
}
