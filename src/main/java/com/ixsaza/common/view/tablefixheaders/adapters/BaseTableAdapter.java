/*
 * Gives table adapters the observer bookkeeping that TableAdapter requires, by passing
 * registration and removal to one DataSetObservable, which notifyDataSetChanged then uses to
 * notify every registered observer.
 */
package com.ixsaza.common.view.tablefixheaders.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Keeps the observers of a table adapter; subclasses call notifyDataSetChanged after their data
 * changes.
 */
public abstract class BaseTableAdapter implements TableAdapter {
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        // Calls onChanged on each observer currently registered through registerDataSetObserver.
        dataSetObservable.notifyChanged();
    }
}
