/*
 * Base for dialogs that inflate a layout into a Dialog styled ThemeWithCorners, with no title and
 * no dimming behind. The constructor wires optional btnOk and btnCancel views. OK runs
 * checkInputValid, then passes getReturnObject to the listener's onOk and dismisses only when onOk
 * returns true or no listener is set. Cancel, and any cancel of the Dialog itself, report
 * onCancel. Subclasses supply getReturnObject and may override checkInputValid and
 * showInvalidInputMessage. stop dismisses and sets _dialog to null, and show and the button
 * handlers all need _dialog, so stop ends the dialog's use.
 */
package com.ixsaza.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.R;

public abstract class TransparentBaseDialog<T> implements IOkCancelUI {

    protected final View _layoutView;
    final IOkCancelListener<T> _dialogListener;
    Dialog _dialog;
    protected  Context _context;
    protected View btnOk;
    public TransparentBaseDialog(Context context, int layoutId, IOkCancelListener<T> dialogListener) {
        _dialogListener = dialogListener;
        _context = context;
        _layoutView = LayoutInflater.from(context).inflate(layoutId, null);
        // Protected so subclasses can reach it; a layout without R.id.btnOk gets no OK handling.
        btnOk = _layoutView.findViewById(R.id.btnOk);
        if (btnOk != null)
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkInputValid()) {
                        if (_dialogListener != null) {
                            // If onOk returns false the dialog stays open, so the listener can
                            // reject the result.
                            if (_dialogListener.onOk(TransparentBaseDialog.this, getReturnObject())) {
                                _dialog.dismiss();
                            }
                        } else {
                            _dialog.dismiss();
                        }
                    } else {
                        // Does nothing unless a subclass overrides it; the dialog stays open.
                        showInvalidInputMessage();
                    }
                }
            });
        View cancelBtn = _layoutView.findViewById(R.id.btnCancel);
        if (cancelBtn != null)
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dismiss() does not fire the Dialog's cancel listener, so the button reports
                    // onCancel just once.
                    if (_dialogListener != null)
                        _dialogListener.onCancel(TransparentBaseDialog.this);
                    _dialog.dismiss();
                }
            });

        _dialog = new Dialog(_context,R.style.ThemeWithCorners);
        // Handles cancel() on the Dialog, such as the back key, which does not go through the
        // button.
        _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (_dialogListener != null)
                    _dialogListener.onCancel(TransparentBaseDialog.this);
            }
        });
        // Window features must be requested before setContentView, or Android throws.
        _dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        _dialog.setContentView(_layoutView);
        // Clears the dim flag so the screen behind stays undimmed.
        _dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * 判断输入的有效性
     */
    @Override
    public boolean checkInputValid() {
        // Accepts all input unless overridden.
        return true;
    }

    public abstract T getReturnObject();

    @Override
    public void clearInput() {

    }

    public void showInvalidInputMessage() {

    }

    /**
     * 显示dialog
     */

    public void show() {
        // Skips show() when the dialog is already visible.
        if (!_dialog.isShowing()) {
            _dialog.show();
        }
    }

    @Override
    public void stop() {
        _dialog.dismiss();
        _dialog = null;
    }

}
