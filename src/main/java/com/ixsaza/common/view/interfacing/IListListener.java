/*
 * Callback reporting which list item, by integer id, was selected.
 */
package com.ixsaza.common.view.interfacing;

public interface IListListener {
    void notifyItemSelected(int id);
}
