/*
 * Callback with one method that receives a selected line width as an int.
 */
package com.ixsaza.leicaair.utils;

public interface ILineWidthSelectedListener {
	void onLineWidthSelected(final int selectedWidth);

}
