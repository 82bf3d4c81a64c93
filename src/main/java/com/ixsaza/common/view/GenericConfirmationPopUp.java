package com.ixsaza.common.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;

/**
 * OK/Cancel popup with a title, a message and an icon for the kind of question. OK and Cancel go
 * to the listener through the base class; the return object is always an empty string.
 */
public class GenericConfirmationPopUp extends TransparentBasePopUp<String> {

    public enum ConfirmationType {
        Alert,
        Error,
        Information,
        Question
    }

    public GenericConfirmationPopUp(Context context, View anchor, IOkCancelListener<String> listener) {
        super(context, R.layout.generic_confirmation_dialog, anchor, listener);
    }

    public void show(String title, String message, ConfirmationType type) {
        ((TextView) _layoutView.findViewById(R.id.title)).setText(title);
        ((TextView) _layoutView.findViewById(R.id.message)).setText(message);
        ((ImageView) _layoutView.findViewById(R.id.imageView)).setImageResource(getIconResource(type));
        show();
    }

    private static int getIconResource(ConfirmationType type) {
        switch (type) {
            case Error:
                return R.drawable.mb_error;
            case Information:
                return R.drawable.mb_information;
            case Question:
                return R.drawable.mb_help;
            default:
                return R.drawable.mb_warning;
        }
    }

    @Override
    public String getReturnObject() {
        return "";
    }
}
