/*
 * Preference whose dialog is a single-choice list of fonts from FontManager.enumerateFonts, each
 * shown in its own typeface, with the saved choice pre-checked. Tapping a row saves that font's
 * map key under the preference key and closes the dialog. There is no positive button, so a tap is
 * the only way to save.
 */
package com.ixsaza.leicaair.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.ixsaza.leicaair.utils.font.FontManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontPreference extends DialogPreference implements
		DialogInterface.OnClickListener {

	/**
	 * Parallel lists rebuilt each time the dialog is prepared; index i is the same font in both.
	 */
	private List<String> m_fontNames;
	private List<String> m_fontPaths;

	public FontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		HashMap<String, String> fontHashMap = FontManager.enumerateFonts();

		m_fontPaths = new ArrayList<String>();
		m_fontNames = new ArrayList<String>();

		// When nothing is stored, or the stored font is no longer listed, nothing matches in the
		// loop and checkedItem stays 0, so the first row is pre-checked.
		String currentFont = this.getSharedPreferences().getString(getKey(),
				"");

		int checkedItem = 0;
		int iCount = 0;

		// Construct a List of paths and matching names
		for (String fontName : fontHashMap.keySet()) {

			// Is this font the user's choice ?
			if (fontName.equals(currentFont)) {
				checkedItem = iCount;
			}

			m_fontPaths.add(fontName);
			m_fontNames.add(fontHashMap.get(fontName));

			iCount++;
		}

		// Show the list of fonts using our own adapter
		builder.setSingleChoiceItems(new FontAdapter(), checkedItem, this);
		// Removes the positive button, so saving happens only through a row tap in onClick.
		builder.setPositiveButton(null, null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dialog button presses arrive with negative which values, so this range check lets only
		// list rows through.
		if ((which >= 0)
				&& (which < m_fontPaths.size())) {
			String fontName = m_fontPaths.get(which);

			// Store the new setting
			SharedPreferences.Editor ed = this.getSharedPreferences().edit();
			ed.putString(this.getKey(), fontName);
			// commit writes synchronously, so the value is stored before the dialog is dismissed.
			ed.commit();

			dialog.dismiss();
		}
	}

	public class FontAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_fontNames.size();
		}

		@Override
		public Object getItem(int position) {
			return m_fontNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			// Inflates the platform single-choice row only when there is no view to reuse; its
			// text1 is a CheckedTextView that shows the radio mark.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(
						android.R.layout.select_dialog_singlechoice, parent,
						false);
			} else {
				view = convertView;
			}

			if (view != null) {
				CheckedTextView tv = (CheckedTextView) view
						.findViewById(android.R.id.text1);

				Typeface tf = Typeface
						.createFromFile(m_fontPaths.get(position));
				tv.setTypeface(tf);
				tv.setText(m_fontNames.get(position));
			}

			return view;
		}
	}
}
