/*
 * Keeps one stack of spare views per view type so table cells can be reused instead of created
 * anew.
 */
package com.ixsaza.common.view.tablefixheaders;

import android.view.View;

import java.util.EmptyStackException;
import java.util.Stack;

public class Recycler {
    private Stack<View>[] views;

    @SuppressWarnings("unchecked")
    public Recycler(int viewTypeCount) {
        // Types index this array, so each must be in 0 to viewTypeCount - 1; any other value
        // throws ArrayIndexOutOfBoundsException.
        views = new Stack[viewTypeCount];
        for (int i=0;i<viewTypeCount;i++) {
            views[i] = new Stack<View>();
        }
    }

    public void addRecycledView(View view, int type) {
        views[type].push(view);
    }

    public View getRecycledView(int type) {
        try {
            // Stacks are last in, first out, so the most recently recycled view of a type comes
            // back first.
            return views[type].pop();
        } catch (EmptyStackException ex) {
            // no view, return null to inform the adapter
            return null;
        }
    }
}
