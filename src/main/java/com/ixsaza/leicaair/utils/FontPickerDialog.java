/*
 * Dialog fragment that lists font files from FontManager.enumerateFonts, each row drawn in its own
 * typeface, and reports a tapped row to the host activity. onAttach keeps the activity as the
 * listener. onCreateDialog builds two parallel lists from the font map and gives them to
 * FontAdapter. A tap stores that row's path before calling onFontSelected, so the host can read it
 * through getSelectedFont.
 */
package com.ixsaza.leicaair.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.font.FontManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontPickerDialog extends DialogFragment {
	private Context mContext;
	/**
	 * Set only in onAttach, which throws if the activity does not implement the interface; the row
	 * click calls it without a null check.
	 */
	FontPickerDialogListener mListener;
	
	public interface FontPickerDialogListener {
		void onFontSelected(FontPickerDialog dialog);
	}
	
	/**
	 * Parallel lists filled in the same loop, so index i in each is the same font: the map key as
	 * the file path, its value as the display name. Their order follows HashMap iteration and is
	 * not sorted.
	 */
	private List<String> mFontNames; 
	private List<String> mFontPaths; 
	private String mSelectedFont;
	
	 @Override
	 public void onAttach(Activity activity) {
	     super.onAttach(activity);
	     // Verify that the host activity implements the callback interface
	     try {
	         // Keep the listener so we can send events to the host
	         mListener = (FontPickerDialogListener) activity;
	     } catch (ClassCastException e) {
	         // The activity doesn't implement the interface, throw exception
	         throw new ClassCastException(activity.toString()
	                 + " must implement FontPickerDialogListener");
	     }
	 }
	
	

	// Fill in the list of fonts, then let the FontAdapter do the work
	// of listing them
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();

		HashMap<String, String> fontHashMap = FontManager
				.enumerateFonts();

		mFontPaths = new ArrayList<String>();
		mFontNames = new ArrayList<String>();

		// Construct a List of paths and matching names
		for (String fName : fontHashMap.keySet()) {
			mFontPaths.add(fName);
			mFontNames.add(fontHashMap.get(fName));
		}

		// Show the list of fonts using our own adapter
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
	 
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.font_picker_dialog2, null);
		builder.setView(view);
		
		
		// The position passed to the click handler is an adapter index, which is also valid for
		// mFontPaths because both lists share one order.
		builder.setAdapter(new FontAdapter(mContext),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						mSelectedFont = mFontPaths.get(position);

						mListener.onFontSelected(FontPickerDialog.this);
					}
				});
		builder.setTitle("Select A Font");
		// The empty handler adds nothing beyond the dismissal the dialog performs on any button
		// press.
		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		return builder.create();

	}

	private class FontAdapter extends BaseAdapter {

		private Context mContext;

		public FontAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public int getCount()
		{
			return mFontNames.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mFontNames.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses convertView when given, assuming it is a TextView this adapter made.
			TextView tv = (TextView) convertView;

			if ( tv == null )
			    tv = new TextView(mContext);

			// A Typeface is loaded from the file on every row bind, reused rows included.
			Typeface tf = Typeface.createFromFile(mFontPaths.get(position));
			tv.setTypeface(tf);
			tv.setText(mFontNames.get(position));
			return tv;
		}
	}
	

	/**
	 * Null until a row has been tapped.
	 */
	public String getSelectedFont()
	{
		return mSelectedFont;
	}
	
	
}
