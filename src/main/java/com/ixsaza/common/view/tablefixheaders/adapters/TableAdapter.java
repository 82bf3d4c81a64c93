/*
 * Supplies a table's row and column counts, per-column widths and per-row heights. It also
 * provides cell views, which may reuse a convertView, along with view type information and
 * registration of data set observers.
 */
package com.ixsaza.common.view.tablefixheaders.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface TableAdapter {

    static final int IGNORE_ITEM_VIEW_TYPE = -1;

    public int getRowCount();
    public int getColumnCount();
    public int getWidth(int columnIndex);
    public int getHeight(int rowIndex);
    public View getView(int row, int column, View convertView, ViewGroup parent);
    public int getItemViewType(int row, int column);
    public int getViewTypeCount();
    public void registerDataSetObserver(DataSetObserver observer);
    public void unregisterDataSetObserver(DataSetObserver observer);

}
