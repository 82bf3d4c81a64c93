/*
 * Renders ListObjectModel rows for an AbsListView from an array the caller supplies. Each row
 * shows a name, an optional description, a type icon or camera thumbnail, and a check mark tinted
 * only at checked positions. Rows follow the view-holder pattern: child views are found once at
 * inflation and kept in the row's tag. updateData and updateLayout swap the array or layout and
 * ask the list to redraw.
 */
package com.ixsaza.leicaair.live;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;

public class ImageCheckArrayAdapter extends ArrayAdapter<ListObjectModel> {
	protected int _resourceId;
	protected int _iconId;
	protected int _checkIconId;
	protected int _tintColor;
	protected Context _context;
	protected AbsListView _listView;
	protected int _textViewResourceId;
	protected int _desViewResourceId;
	protected ListObjectModel[] _labels;


	/**
	 * Count and items come from _labels rather than ArrayAdapter's own storage, because the
	 * superclass is given no objects.
	 */
	@Override
	public int getCount() {
		return _labels.length;
	}

	@Override
	public ListObjectModel getItem(int position) {
		return _labels[position];
	}

	/**
	 * Leaves _labels and _listView null, so getCount and getView throw until updateData supplies
	 * an array.
	 */
	public ImageCheckArrayAdapter() {
		super(DeviceUtils.getInstance().getContext(), 0, 0);
	}

	public ImageCheckArrayAdapter(Context context,
                                  AbsListView listView,
                                  int resourceId,
                                  int textViewResourceId,
                                  int desViewResourceId,
                                  int iconId,
                                  int checkedIconId,
                                  int tintColor,
                                  ListObjectModel[] labels) {
		super(context, resourceId, textViewResourceId);
		_listView = listView;
		_labels = labels;
		_context = context;
		_resourceId = resourceId;
		_iconId = iconId;
		_checkIconId = checkedIconId;
		_textViewResourceId = textViewResourceId;
		_desViewResourceId = desViewResourceId;
		_tintColor = tintColor;
	}
	
	public void updateData(ListObjectModel[] labels) {
		_labels = labels;
		notifyDataSetChanged();
	}
	
	public void updateLayout(int resourceId) {
		_resourceId = resourceId;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			holder = new ViewHolder();
			// Inflates with a null parent, so the row's root layout parameters are not resolved
			// against the list.
			rowView = LayoutInflater.from(_context).inflate(_resourceId, null);
			holder.txtTitle = (TextView) rowView.findViewById(_textViewResourceId);
			// if there is a description view, assign to desTitle.
			if (_desViewResourceId > 0) {
				// A description id of zero or less means the layout has no description view, and
				// the holder keeps null for it.
				holder.desTitle = (TextView) rowView.findViewById(_desViewResourceId);
			}
			else {
				holder.desTitle = null;
			}
			holder.iconImageView = (ImageView) rowView.findViewById(_iconId);
			holder.checkImageView = (ImageView) rowView.findViewById(_checkIconId);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		ListObjectModel model = getItem(position);
		if (model != null){
			holder.txtTitle.setText(model.getName());
			if (holder.desTitle != null) {
				holder.desTitle.setText(model.getDes());
			}
		}

		// Show thumbnail if this is a camera
		if (DeviceUtils.getInstance().isCameraListImageMode() && model != null && model.getBitmap() != null) {
			// The thumbnail is shown only in image mode when the model has a bitmap; otherwise the
			// type icon from getIconId is set.
			holder.iconImageView.setImageBitmap(model.getBitmap());
		}
		else if (model != null) {
			holder.iconImageView.setImageResource(model.getIconId());
		}

		// Mark checked icon
		SparseBooleanArray booleanArray = _listView.getCheckedItemPositions();
		// Applied on every bind, so a recycled row loses the tint it had at another position; a
		// transparent filter leaves the icon as drawn.
		holder.checkImageView.setColorFilter(booleanArray.get(position) ? _tintColor : Color.TRANSPARENT);

		return rowView;
	}
	
    @Override
    public long getItemId(int position) {
    	// The id is the position, so ids do not stay with an item after updateData reorders the
    	// array.
    	return position;
    }

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public TextView txtTitle;
		public TextView desTitle;
		public ImageView iconImageView;
		public ImageView checkImageView;
	}
}
