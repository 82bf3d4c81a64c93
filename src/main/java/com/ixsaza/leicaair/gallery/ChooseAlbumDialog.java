/*
 * Pop-up that lists album names for a copy action and remembers the last one tapped. show or
 * showOnTopRight first fills the title and list, then displays the pop-up, and getReturnObject
 * returns the last tapped name, or an empty string if none was tapped.
 */
package com.ixsaza.leicaair.gallery;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;

import java.util.ArrayList;

public class ChooseAlbumDialog extends TransparentBasePopUp<String> implements AdapterView.OnItemClickListener {
    String _selectedName = "";
	ArrayList<String> _names;

    /**
     * Field initializers run after the superclass constructor returns, so _layoutView must already
     * be inflated by it when these lookups happen.
     */
    private TextView mTitle = _layoutView.findViewById(R.id.title);

    private ListView mListNames = _layoutView.findViewById(R.id.list_input);

	public ChooseAlbumDialog(
            Context context,
            View parent,
            IOkCancelListener<String> selectedListener)
    {
        super(context, R.layout.generic_selection_list_dialog, parent, selectedListener);

        mListNames.setOnItemClickListener(this);
	}


    private void preShow(ArrayList<String> labels) {
        if (mTitle != null) {
            mTitle.setText(R.string.CopyImage);
        }

        _names = labels;
        // The array is sized exactly to the list, so toArray fills it and it becomes the adapter's
        // items.
        String[] items = new String[_names.size()];
        ArrayAdapter<String> adapter
                = new ArrayAdapter<String>(_context,
                android.R.layout.simple_list_item_1,
                android.R.id.text1, _names.toArray(items));

		mListNames.setAdapter(adapter);
    }

    public void show(ArrayList<String> labels) {
        preShow(labels);
        show();
    }

    public void showOnTopRight(ArrayList<String> labels) {
        preShow(labels);
        showOnTopRight();
    }

	@Override
	public String getReturnObject() {
		return _selectedName;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String item = (String) mListNames.getItemAtPosition(position);
		// The selection persists across later shows until another item is tapped.
		_selectedName = item;
    }
}
