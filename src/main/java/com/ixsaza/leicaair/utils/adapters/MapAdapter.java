/*
 * Shows the entries of a string map as key/value rows, copying the entries into a list at
 * construction so each row keeps a fixed position. An optional printer map swaps displayed keys
 * for other labels, and it is read at render time, so setting it affects rows drawn afterwards.
 */
package com.ixsaza.leicaair.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsaza.leicaair.R;

import java.util.ArrayList;
import java.util.Map;

public class MapAdapter extends BaseAdapter {
	private final ArrayList<Map.Entry<String, String>> data;
	private Map<String, String> prettyPrinter;

	public MapAdapter(Map<String, String> data) {
		// Row order follows the iteration order of the map passed in, and adding or removing keys
		// in that map later does not change the row count.
		this.data = new ArrayList<Map.Entry<String,String>>();
		this.data.addAll(data.entrySet());
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Map.Entry<String, String> getItem(int index) {
		return data.get(index);
	}
	
	public void setPrettyPrinter(Map<String, String> prettyPrinter) {
		this.prettyPrinter = prettyPrinter;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		if(rowView==null){
			rowView=LayoutInflater.from(parent.getContext()).inflate(R.layout.map_row, parent,false);
		}
		Map.Entry<String, String> data = getItem(position);
		// With no printer, an empty one, or one lacking this key, the raw key is shown; otherwise
		// the key is looked up in the printer map.
		if(prettyPrinter == null || prettyPrinter.isEmpty() || prettyPrinter.get(data.getKey()) == null) {
			((TextView)rowView.findViewById(R.id.key)).setText(data.getKey());
		} else {
			((TextView)rowView.findViewById(R.id.key)).setText(prettyPrinter.get(data.getKey()));
		}
		((TextView)rowView.findViewById(R.id.value)).setText(data.getValue());
		return rowView;
	}

}
