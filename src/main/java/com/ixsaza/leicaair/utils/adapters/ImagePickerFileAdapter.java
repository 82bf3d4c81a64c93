/*
 * Feeds a list view with rows built from per-item maps, where each row shows the text stored under
 * the "key" entry and the drawable resource stored under the "image" entry. A selected position is
 * set from outside. Each time rows are rendered, the row at that position is clicked again on its
 * parent list and the other rows get a transparent background, so the selection is reapplied as
 * rows are rebuilt.
 */
package com.ixsaza.leicaair.utils.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaza.leicaair.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImagePickerFileAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> data;
	/**
	 * Position of the selected row, or -1 when none is selected; -1 turns off the selection
	 * handling at the end of getView.
	 */
	private int selectedIndex = -1;

	public ImagePickerFileAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		this.context = context;
		this.data = data;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public int getSelectedIndex() { return selectedIndex; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row keeps the text, image and background it last showed, so only the fields
		// written below are refreshed.
		if(convertView == null) {
			view = inflater.inflate(R.layout.imagepicker_file_dialog_row, parent, false);
		}
		
		HashMap<String, Object> chosen = getItem(position);
		
		ImageView imagePreview = (ImageView) view.findViewById(R.id.rowImage);
		TextView description = (TextView) view.findViewById(R.id.rowText);
		
		String textString;
		int imageInt;
		
		// Walks every entry of the item map and ignores entries other than the text and image
		// ones; a missing entry leaves whatever the recycled row showed before.
		Iterator<Map.Entry<String, Object>> iter = chosen.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry pairs = iter.next();
			if(pairs.getKey() == "key") {
				textString = (String) pairs.getValue();
				description.setText(textString);
				description.setTextColor(Color.WHITE);
			}else if(pairs.getKey() == "image") {
				imageInt = (Integer) pairs.getValue();
				imagePreview.setImageResource(imageInt);
			}
		}

		if (selectedIndex != -1) { // an item in the list is selected
            if (position == selectedIndex) { // current item is selected
                // The cast requires the parent to be a ListView; the click sends the row through
                // that list's item click handling.
                ListView listView = (ListView) parent;
                listView.performItemClick(view, position, 0);
            }
            else {
                view.setBackgroundResource(R.color.transparent);
            }
        }
		
		
		return view;
	}

}
