package com.ixsaza.leicaair.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ixsaza.leicaair.R;

/**
 * Self defined alert dialog to get a customized style.
 */
public class CustomAlertDialog extends AlertDialog {
    View titleView;
    public CustomAlertDialog(Context context) {
        super(context);
    }

    public CustomAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Create new alert dialog with custom title and message.
     * @param context                                       Context of activity, UI module, etc.
     * @param title                                             String title of the dialog.
     * @param message                                      String message of the dialog.
     */
    public CustomAlertDialog(Context context, CharSequence title, CharSequence message){
        // Uses the default theme. The inflated title view replaces the platform title.
        this(context);

        titleView = View.inflate(context, R.layout.custom_title, null);

        TextView tp = (TextView)titleView.findViewById(R.id.titleText);
        titleView.findViewById(R.id.titleDivider);
        tp.setText(title);

        setCustomTitle(titleView);
        setMessage(message);
    }

    /**
     * The arguments are passed on in the platform's order, which button first and then the text.
     */
    public void setButton(CharSequence text, int whichButton, DialogInterface.OnClickListener listener) {
        super.setButton(whichButton, text, listener);
    }

    public void setButton(int textId, int whichButton, DialogInterface.OnClickListener listener){
        // The text is resolved through the DeviceUtils resources, not the dialog's own context.
        setButton(DeviceUtils.getInstance().getResources().getString(textId), whichButton, listener);
    }
    public void setMessage(int resId){
        super.setMessage(DeviceUtils.getInstance().getResources().getString(resId));
    }

    @Override
    public void show() {
        // Buttons exist only after super.show() builds the dialog, and getButton returns null for
        // a kind that was never set, hence the checks. The styling is applied again on every show.
        super.show();

        if(getButton(DialogInterface.BUTTON_POSITIVE) != null)
        {
            getButton(DialogInterface.BUTTON_POSITIVE).setBackground(DeviceUtils.getInstance().getResources().getDrawable(R.color.white));
            getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
            getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(DeviceUtils.getInstance().getResources().getColor(R.color.holo_blue_light));
        }

        if(getButton(DialogInterface.BUTTON_NEGATIVE) != null)
        {
            getButton(DialogInterface.BUTTON_NEGATIVE).setBackground(DeviceUtils.getInstance().getResources().getDrawable(R.color.white));
            getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(DeviceUtils.getInstance().getResources().getColor(R.color.holo_blue_light));
        }
    }
}
