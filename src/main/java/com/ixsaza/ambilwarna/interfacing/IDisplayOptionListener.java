/*
 * Single-method callback that receives the DisplayOption chosen by its caller.
 */
package com.ixsaza.ambilwarna.interfacing;

import com.ixsaza.leicaair.utils.DisplayOption;

public interface IDisplayOptionListener {
    void onDisplayOptionSelected(DisplayOption option);
}
