/*
 * Callback receiving a chosen color int together with its target.
 */
package com.ixsaza.ambilwarna.interfacing;

import com.ixsaza.ambilwarna.enumerator.ColorState;

public interface IColorSelectedListener {
    void onColorSelected(int color, ColorState state);
}
