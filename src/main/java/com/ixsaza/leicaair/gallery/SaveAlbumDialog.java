/*
 * A popup that asks for an album name, used for both creating and renaming an album. show sets the
 * title for the chosen mode, prefills the old name and forces the soft keyboard up once the field
 * gets focus. checkInputValid rejects blank names and names of albums that already exist, keeping
 * the reason for showInvalidInputMessage. getReturnObject returns the raw typed text.
 */
package com.ixsaza.leicaair.gallery;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.ImageFileUtils;

public class SaveAlbumDialog extends TransparentBasePopUp<String> {
    enum INVALID_INPUT{
        NONE,
        EMPTY,
        EXIST,
    }
    private TextView mTitle;
    private EditText mTxtFileName;
    private INVALID_INPUT mInvalidInput;
    private String mCurrentName;

    public SaveAlbumDialog(Context context, View anchor, IOkCancelListener<String> callback) {
        super(context, R.layout.generic_input_dialog, anchor, callback);
        mTitle = _layoutView.findViewById(R.id.title);
        mTxtFileName = _layoutView.findViewById(R.id.text_input);
    }

    @Override
    public String getReturnObject() {

        return mTxtFileName.getText().toString();
   }

    public void show(boolean bCreate, String oldName){
        // The toast context is taken from the anchor view each time the dialog is shown.
        _context = _anchor.getContext();
        // The else belongs to the inner if, so with no title view the title is left alone, and
        // bCreate only picks between the create and edit titles.
        if(mTitle != null)
            if(bCreate) mTitle.setText(R.string.CreateAlbum);
            else mTitle.setText(R.string.EditAlbum);

        mCurrentName = oldName;
        setTxtFileName(mCurrentName);
        mTxtFileName.setSelection(mTxtFileName.length());
        // Plain text with suggestions turned off.
        mTxtFileName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mTxtFileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Whenever the field gains focus, the dialog window is asked to keep the soft
                // keyboard visible. requestFocus below triggers this as the dialog opens.
                if(b) {
                    _dialog.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        mTxtFileName.setFocusableInTouchMode(true);
        mTxtFileName.requestFocus();
        super.show();
    }

    public void setTxtFileName(String fileName){
        mTxtFileName.setText(fileName);
    }

    @Override
    public boolean checkInputValid() {
        boolean bExist;
        // Whitespace-only names count as empty. The existence check below uses the untrimmed text,
        // the same text getReturnObject returns.
        if(mTxtFileName.getText().toString().trim().equals("")) {
            mInvalidInput = INVALID_INPUT.EMPTY;
            return false;
        } else{
            bExist = ImageFileUtils.isAlbumExist(mTxtFileName.getText().toString());
            if(bExist) mInvalidInput = INVALID_INPUT.EXIST;
            else mInvalidInput = INVALID_INPUT.NONE;
        }
        // Valid exactly when the name is not blank and no album with that name exists.
        return !bExist;
    }

    @Override
    public void showInvalidInputMessage() {
        if(mInvalidInput == INVALID_INPUT.EMPTY)
            Toast.makeText(_context, R.string.AlbumNameEmpty, Toast.LENGTH_SHORT).show();
        else if(mInvalidInput == INVALID_INPUT.EXIST)
            Toast.makeText(_context, R.string.AlbumNameExist, Toast.LENGTH_SHORT).show();
    }
}
