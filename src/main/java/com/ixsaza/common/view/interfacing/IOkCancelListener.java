/*
 * OK and Cancel callback; TransparentBasePopUp dismisses after OK only when onOk returns true.
 */
package com.ixsaza.common.view.interfacing;

public interface IOkCancelListener<T> {

    boolean onOk(IOkCancelUI dialog, T returnValue);
    boolean onCancel(IOkCancelUI dialog);
}
