/*
 * Base for table adapters of the fixed-header table view, in which subclasses choose a layout
 * resource and a string for each cell. getView inflates that layout only when no view is recycled
 * and writes the string into the layout's standard text1 view.
 */
package com.ixsaza.leicaair.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsaza.common.view.tablefixheaders.adapters.BaseTableAdapter;

/**
 * @apiNote A base adapter with model methods
 */
public abstract class SampleTableAdapter extends BaseTableAdapter {

    private final LayoutInflater inflater;
    private final Context context;

    public SampleTableAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public Context getContext(){
        return context;
    }

    public LayoutInflater getInflater(){
        return inflater;
    }


    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        if(convertView == null){
            // The layout for this row and column is used only when inflating; a recycled view is
            // reused as given.
            convertView = inflater.inflate(getLayoutResource(row, column), parent, false);
        }
        setText(convertView, getCellString(row,column));
        return convertView;
    }
    /**
     * Cells whose layout has no text1 view, or whose text1 is not a TextView, are left unchanged
     * without error.
     */
    protected void setText(View cellView, String text) {
        View textView = cellView.findViewById(android.R.id.text1);
        if (textView != null) {
            if (textView instanceof TextView) {
                ((TextView) textView).setText(text);
            }
        }
    }
    public abstract int getLayoutResource(int row, int column);
    public abstract String getCellString(int row, int column);

}
