package com.ixsaza.common.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.leicaair.R;

/**
 * Short toasts in the app's own look: layout toast, whose TextView toast_layout_id shows the
 * message after an information or error icon. Call them on the UI thread.
 */
public class ToastUtils {

    public static void showInfo(Context context, String message) {
        show(context, message, R.drawable.mb_information);
    }

    public static void showError(Context context, String message) {
        show(context, message, R.drawable.mb_error);
    }

    static void show(Context context, String message, int iconId) {
        View layout = LayoutInflater.from(context).inflate(R.layout.toast, null);
        TextView text = (TextView) layout.findViewById(R.id.toast_layout_id);
        text.setText(message);
        text.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
