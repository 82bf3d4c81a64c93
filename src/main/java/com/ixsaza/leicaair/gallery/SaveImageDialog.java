/*
 * A dialog that collects a file name for saving an image. getReturnObject hands the typed text to
 * the callback unchanged, and setTxtFileName can prefill the field.
 */
package com.ixsaza.leicaair.gallery;

import android.content.Context;
import android.widget.EditText;

import com.ixsaza.common.view.TransparentBaseDialog;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;

public class SaveImageDialog extends TransparentBaseDialog<String> {

    /**
     * Instance field initializers run after the superclass constructor, so _layoutView is already
     * inflated when this lookup runs.
     */
    private EditText txtFileName = _layoutView.findViewById(R.id.txtFileName);

    public SaveImageDialog( Context context, IOkCancelListener<String> callback) {
        super(context, R.layout.save_image_dialog, callback);
    }

    @Override
    public String getReturnObject() {

        return txtFileName.getText().toString();
   }
    public void setTxtFileName(String fileName){
        txtFileName.setText(fileName);
    }
    @Override
    public void clearInput() {

    }
}
