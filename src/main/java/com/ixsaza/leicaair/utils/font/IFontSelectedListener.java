/*
 * Callback that receives the edited font each time a picker control changes it.
 */
package com.ixsaza.leicaair.utils.font;

public interface IFontSelectedListener {
    void onFontSelected(SelectedFont font);
}
