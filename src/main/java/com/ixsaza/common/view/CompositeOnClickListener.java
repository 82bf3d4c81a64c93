package com.ixsaza.common.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One click listener that forwards each click to every added listener, in the order they were
 * added.
 */
public class CompositeOnClickListener implements View.OnClickListener {
    private final List<View.OnClickListener> _listeners = new ArrayList<>();

    public void addOnClickListener(View.OnClickListener listener) {
        _listeners.add(listener);
    }

    public void clearAll() {
        _listeners.clear();
    }

    @Override
    public void onClick(View v) {
        for (View.OnClickListener listener : _listeners) {
            listener.onClick(v);
        }
    }
}
