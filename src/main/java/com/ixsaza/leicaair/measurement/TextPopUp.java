/*
 * A dialog with a single text box whose contents become the result. Unless empty text is allowed,
 * an empty box disables OK and shows a warning. Typing any text enables OK again and hides the
 * warning.
 */
package com.ixsaza.leicaair.measurement;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsaza.common.view.TransparentBaseDialog;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;

public class TextPopUp extends TransparentBaseDialog<String> {	    	
	EditText editText;	
	TextView warningText;
	/**
	 * Defaults to false, so empty text is refused unless setAllowEmptyText(true) is called.
	 */
	boolean allowEmptyText;
	
	public TextPopUp(Context context, IOkCancelListener<String> listener) {
		super(context, R.layout.text_input_dialog, listener);
        initializeControl();   
    }
	
	public TextPopUp(Context context, int layoutId, IOkCancelListener<String> listener) {
		super(context, layoutId, listener);
        initializeControl();   
    }
	
	public void setAllowEmptyText(boolean allowEmptyText){
		this.allowEmptyText = allowEmptyText;
	}	
	
	void initializeControl(){
		editText = (EditText) _layoutView.findViewById(R.id.text_input);
        warningText = (TextView) _layoutView.findViewById(R.id.warningText);
        // The warning starts hidden. The check below runs only when the text changes, so OK keeps
        // the base dialog's state until the first edit.
        warningText.setVisibility(View.INVISIBLE);
        
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() <= 0  && !allowEmptyText){
					 btnOk.setEnabled(false);
					 warningText.setVisibility(View.VISIBLE);
				}
				else{
					editText.setBackgroundColor(Color.TRANSPARENT);
					btnOk.setEnabled(true);
					 warningText.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});  
	}
	
    @Override
    public String getReturnObject() {
        return editText.getText().toString();
    }
  
	public void setEditText(String editBoxTxt){
		editText.setText(editBoxTxt);
		// Places the cursor at the end of the new text, or at 0 when null is passed.
		editText.setSelection(editBoxTxt == null ? 0 : editBoxTxt.length());
	}
}
