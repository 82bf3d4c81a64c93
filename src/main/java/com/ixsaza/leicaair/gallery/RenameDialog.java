/*
 * A popup for renaming an existing file inside its own folder while keeping its extension. show or
 * showOnTopRight first runs preShow, which splits the given path into folder, name and extension
 * and fills the text field. checkInputValid then builds the new full path from the typed name and
 * records why it failed in mInvalidInput. showInvalidInputMessage turns that reason into a toast,
 * and getReturnObject hands the built path to the callback.
 */
package com.ixsaza.leicaair.gallery;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.common.util.FileUtils;
import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import java.io.File;

public class RenameDialog extends TransparentBasePopUp<String> {
    private TextView mTitle;
    private EditText mTxtFileName;
    private String mCurrentName;
    private  String mFileExtension;
    private String mNewFilePath;

    /**
     * Holds the reason the last check failed. checkInputValid sets it and showInvalidInputMessage
     * reads it. NONE means the input passed.
     */
    enum INVALID_INPUT{
        NONE,
        EMPTY,
        EXIST,
        ILLEGAL
    }
    private INVALID_INPUT mInvalidInput;
    /**
     * Starts at the image root but is replaced with the path's folder in preShow, which both show
     * methods call first.
     */
    private String mCurrentDir = ImageFileUtils.imageRoot();
    public RenameDialog(Context context, View anchor, IOkCancelListener<String> callback) {
        super(context, R.layout.generic_input_dialog, anchor, callback);
        mTitle = _layoutView.findViewById(R.id.title);
        mTxtFileName = _layoutView.findViewById(R.id.text_input);
    }

    private void preShow(String path){
        if(mTitle != null) mTitle.setText(R.string.RenameImage);

        mCurrentName = FileUtils.getFileName(path);
        mCurrentDir = FileUtils.getFolderName(path);
        mFileExtension = FileUtils.getFileExtension(path);
        setTxtFileName(mCurrentName);
        // The cursor is placed at the end of the prefilled name.
        mTxtFileName.setSelection(mTxtFileName.length());
    }

    public void show(String path){
        preShow(path);
        super.show();
    }
    public void showOnTopRight(String path){
        preShow(path);
        super.showOnTopRight();
    }
    public void setTxtFileName(String fileName){
        mTxtFileName.setText(fileName);
    }

    @Override
    public String getReturnObject() {

        return mNewFilePath;
   }

    @Override
    public boolean checkInputValid() {
        // Whitespace-only input counts as empty. The path built below uses the untrimmed text.
        if(mTxtFileName.getText().toString().trim().equals("")) {
            mInvalidInput = INVALID_INPUT.EMPTY;
            return false;
        } else{
            mNewFilePath = mCurrentDir + File.separator + mTxtFileName.getText().toString();
            String extension = FileUtils.getFileExtension(mNewFilePath);
            // If the typed name has no extension, or a different one (case is ignored), the
            // original extension is appended. For example, typing "trip" for a jpg file gives
            // folder + "/trip.jpg".
            if(extension.length() == 0 || !extension.equalsIgnoreCase(mFileExtension)){
                mNewFilePath += "." + mFileExtension;
            }
            // A result of -1 means the target already exists. Zero or any other negative value
            // means the name is illegal, and only a positive value is accepted.
            int ret = FileUtils.checkNewFilePath(mNewFilePath);
            if(ret == -1) mInvalidInput = INVALID_INPUT.EXIST;
            else if(ret <= 0) mInvalidInput = INVALID_INPUT.ILLEGAL;
            else mInvalidInput = INVALID_INPUT.NONE;
        }
        // mNewFilePath is set even when the check fails, so getReturnObject returns the last built
        // path, or null if no non-empty name was ever checked.
        return mInvalidInput == INVALID_INPUT.NONE;
    }

    @Override
    public void showInvalidInputMessage() {
        if(mInvalidInput == INVALID_INPUT.EMPTY)
            Toast.makeText(_context, R.string.ImageNameEmpty, Toast.LENGTH_SHORT).show();
        else if(mInvalidInput == INVALID_INPUT.EXIST)
            Toast.makeText(_context, R.string.ImageExist, Toast.LENGTH_SHORT).show();
        else if(mInvalidInput == INVALID_INPUT.ILLEGAL)
            Toast.makeText(_context, R.string.ImageNameIllegal, Toast.LENGTH_SHORT).show();
    }
}
