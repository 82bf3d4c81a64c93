/*
 * Popup for editing a font (family, bold, italic, underline, strike-through, size) and a separate
 * line width, returning the edited font as its result. The constructor finds the controls in the
 * inflated layout and fills the family list from FontUtils. It wires each control to change
 * _newFont or _lineWidth, refresh the preview and notify the matching listener at once, then calls
 * updateUI to push the starting values into the controls. Toggles and seek bars call their
 * listeners only when a set value differs from their current state, so setup can report starting
 * values back to the listeners.
 */
package com.ixsaza.leicaair.utils.font;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.ILineWidthSelectedListener;

import java.util.ArrayList;

public class FontPickerPopUp extends TransparentBasePopUp<SelectedFont> {
    final String SansFontDisplay = "Sans serif";
    final String SerifFontDisplay = "Serif";
    final String MonospaceFontDisplay = "Monospace";

    protected int _textColor;
    protected int _lineWidth;
    protected SelectedFont _initialFont;
    protected SelectedFont _newFont;
    protected final TextView _txtFontSizeVal;
    protected final TextView _txtLineWidthVal;
    protected final SeekBar _seekFontSize;
    protected final SeekBar _seekLineWidth;
    protected final TextView _txtFontPreview;
    protected final ListView _fontListView;
    protected final ToggleButton _fontBold;
    protected final ToggleButton _fontItalic;
    protected final ToggleButton _fontUnderline;
    protected final ToggleButton _fontStrikeOut;

    final IFontSelectedListener _fontListener;
    final ILineWidthSelectedListener _lineListener;

    public FontPickerPopUp(final Context context, View sender, final String typeface, boolean bold, boolean italic,
                           boolean underline, boolean strikeThru, int fontSize, final int lineWidth,
                           IFontSelectedListener listener, ILineWidthSelectedListener lineListener) {
        super(context, R.layout.font_picker_dialog, sender, null);
        _textColor = context.getResources().getColor(R.color.text_color);
        _fontListener = listener;
        _lineListener = lineListener;
        // These are two separate objects: edits go only to _newFont, while _initialFont keeps the
        // values passed in until updateSelectedFont replaces both.
        _initialFont = new SelectedFont(typeface, bold, italic, underline, strikeThru, fontSize);
        _newFont = new SelectedFont(typeface, bold, italic, underline, strikeThru, fontSize);

        _txtFontSizeVal = (TextView) _layoutView.findViewById(R.id.txtFontSizeVal);
        _txtLineWidthVal = (TextView) _layoutView.findViewById(R.id.txtLineWidthVal);
        _seekFontSize = (SeekBar) _layoutView.findViewById(R.id.seekFontSize);
        _seekLineWidth = (SeekBar) _layoutView.findViewById(R.id.seekLineWidth);
        _txtFontPreview = (TextView) _layoutView.findViewById(R.id.txtFontPreview);
        _fontListView = (ListView)_layoutView.findViewById(R.id.fontList);
        _fontBold = (ToggleButton) _layoutView.findViewById(R.id.fontBold);
        _fontItalic = (ToggleButton) _layoutView.findViewById(R.id.fontItalic);
        _fontUnderline = (ToggleButton) _layoutView.findViewById(R.id.fontUnderline);
        _fontStrikeOut = (ToggleButton) _layoutView.findViewById(R.id.fontStrikeOut);

        // Runs before the seek bar listener is attached below, so this setProgress does not reach
        // it; the explicit callback inside assignLineWidth reports the starting width instead.
        assignLineWidth(lineWidth);

        // The same list object backs both the adapter and the click handler below, so a clicked
        // position maps straight back to its display name.
        final ArrayList<String> fonts = FontUtils.getInstance().typefaceList();
        _fontListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_checked, fonts){
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent){
                final View v = super.getView(position, convertView, parent);
                // Only recolors the row text; other view types pass through untouched.
                if(v instanceof CheckedTextView){
                    ((CheckedTextView)v).setTextColor(Color.LTGRAY);
                }
                return v;
            }
        });

        // Bold and italic are typeface style bits, so the preview is given the typeface again with
        // the combined style from _newFont; underline and strike-through below are paint flags
        // instead.
        _fontBold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _newFont.setBold(isChecked);
                _txtFontPreview.setTypeface(_newFont.getTypeface(), _newFont.getFontStyle());
                updateCallerWithFont();
            }
        });
        _fontItalic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _newFont.setItalic(isChecked);
                _txtFontPreview.setTypeface(_newFont.getTypeface(), _newFont.getFontStyle());
                updateCallerWithFont();
            }
        });
        _fontUnderline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _newFont.setUnderline(isChecked);
                // Passing the whole flag set replaces all of the preview's paint flags, e.g.
                // underline on and strike-through off leaves only UNDERLINE_TEXT_FLAG set.
                _txtFontPreview.setPaintFlags(_newFont.getFontFlag());
                updateCallerWithFont();
            }
        });
        _fontStrikeOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _newFont.setStrikeThru(isChecked);
                _txtFontPreview.setPaintFlags(_newFont.getFontFlag());
                updateCallerWithFont();
            }
        });

        _seekFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The stored size and the preview use the raw progress, while the label shows
                // progress + 1, e.g. progress 11 stores and previews 11 but shows 12.
                _newFont.setSize(progress);
                _txtFontSizeVal.setText(Integer.toString(progress + 1));
                _txtFontPreview.setTextSize(progress);
                updateCallerWithFont();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        _seekLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Line width follows the same scheme: progress 0 is stored as 0 and shown as 1.
                _lineWidth = progress;
                _txtLineWidthVal.setText(Integer.toString(progress + 1));
                updateCallerWithLineWidth();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Single choice mode lets setItemChecked in updateUI mark one family as checked at a time.
        _fontListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        _fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //set selected item as checked
                ((CheckedTextView)view).setChecked(true);
                final String selectedTypeface = fonts.get(position);
                _newFont.setTypeface(selectedTypeface);
                _txtFontPreview.setTypeface(_newFont.getTypeface(), _newFont.getFontStyle());
                updateCallerWithFont();
            }
        });
        _txtFontPreview.setTextColor(this._textColor);
        updateUI(typeface);
    }

    /**
     * Reloads the picker with new values; unlike assignLineWidth, setLineWidth does not call the
     * line width listener itself, though the seek bar's own listener still fires if its progress
     * changes.
     */
    public void updateSelectedFont(final String typeface, boolean bold, boolean italic,boolean underline,
                                   boolean strikeThru, int fontSize, final int lineWidth){
        _initialFont = new SelectedFont(typeface, bold, italic, underline, strikeThru, fontSize);
        _newFont = new SelectedFont(typeface, bold, italic, underline, strikeThru, fontSize);
        setLineWidth(lineWidth);
        updateUI(typeface);
    }

    void setLineWidth(final int lineWidth){
        _lineWidth = lineWidth;
        _seekLineWidth.setProgress(lineWidth);
        _txtLineWidthVal.setText(Integer.toString(lineWidth + 1));
    }

    void assignLineWidth(final int lineWidth){
        _lineWidth = lineWidth;
        _seekLineWidth.setProgress(lineWidth);
        _txtLineWidthVal.setText(Integer.toString(lineWidth + 1));
        updateCallerWithLineWidth();
    }

    /**
     * Checks the family by its index in the FontUtils list, which is -1 for a name not in that
     * list, then pushes _newFont's state into the toggles and the size bar.
     */
    public void updateUI(final String typeface){
        _fontListView.setItemChecked(FontUtils.getInstance().fontFamilyIndex(typeface.trim()), true);
        _fontBold.setChecked(_newFont.isBold());
        _fontItalic.setChecked(_newFont.isItalic());
        _fontUnderline.setChecked(_newFont.isUnderline());
        _fontStrikeOut.setChecked(_newFont.isStrikeThru());
        _seekFontSize.setProgress(_newFont.getFontSize());
        _txtFontPreview.setTypeface(_newFont.getTypeface(), _newFont.getFontStyle());
    }

    /**
     * Hands the live _newFont object to the listener, so later edits in the popup change the same
     * object the listener already received.
     */
    void updateCallerWithFont(){
        if(_fontListener != null){
            _fontListener.onFontSelected(_newFont);
        }
    }

    void updateCallerWithLineWidth(){
        if(_lineListener != null){
            _lineListener.onLineWidthSelected(_lineWidth);
        }
    }

    /**
     * The result is the working copy, holding all edits made so far.
     */
    @Override
    public SelectedFont getReturnObject() {
        return this._newFont;
    }
}
