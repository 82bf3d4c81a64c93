/*
 * Mutable description of a text font: a typeface with its display name kept in step, Typeface
 * style bits for bold and italic, Paint flag bits for underline and strike-through, and a size.
 * Each setter switches one bit, so the getters return values ready for TextView.setTypeface and
 * setPaintFlags. Both constructors start with style and flags at zero and apply the setters in the
 * same order.
 */
package com.ixsaza.leicaair.utils.font;

import android.graphics.Paint;
import android.graphics.Typeface;

public class SelectedFont {
    private Typeface _typeface;
    private String _stringTypeface;
    private int _style;
    private int _paintFlag;
    private int _size;

    public SelectedFont(Typeface typeface, boolean strBold, boolean strItalic,
                        boolean strUnderline, boolean strStrikeThru, int size){
        setTypeface(typeface);
        setBold(strBold);
        setItalic(strItalic);
        setUnderline(strUnderline);
        setStrikeThru(strStrikeThru);
        setSize(size);
    }

    public SelectedFont(String typeface, boolean strBold, boolean strItalic,
                        boolean strUnderline,boolean strStrikeThru, int size){
        setTypeface(typeface);
        setBold(strBold);
        setItalic(strItalic);
        setUnderline(strUnderline);
        setStrikeThru(strStrikeThru);
        setSize(size);
    }

    public Typeface getTypeface(){
        return _typeface;
    }

    public int getFontStyle(){
        return _style;
    }

    public int getFontFlag(){
        return _paintFlag;
    }

    public int getFontSize(){
        return _size;
    }

    /**
     * Any set bit counts, so with BOLD_ITALIC (BOLD | ITALIC) both isBold and isItalic are true.
     */
    public boolean isBold(){
        return (_style & Typeface.BOLD) > 0;
    }

    public boolean isItalic(){
        return (_style & Typeface.ITALIC) > 0;
    }

    public boolean isUnderline(){
        return (_paintFlag & Paint.UNDERLINE_TEXT_FLAG) > 0;
    }

    public boolean isStrikeThru(){
        return (_paintFlag & Paint.STRIKE_THRU_TEXT_FLAG ) > 0;
    }

    public void setBold(boolean strBold){
        if(strBold){
            // OR-ing a bit that is already set changes nothing, so this check only skips a no-op;
            // clearing uses AND with the complement, e.g. style 3 (bold italic) with bold cleared
            // becomes 2 (italic).
            if(!isBold()){
                _style = _style | Typeface.BOLD;
            }
        }else{
            _style = _style & ~Typeface.BOLD;
        }
    }

    public void setItalic(boolean strItalic){
        if(strItalic){
            if(!isItalic()){
                _style = _style | Typeface.ITALIC;
            }
        }else{
            _style = _style & ~Typeface.ITALIC;
        }
    }

    public void setUnderline(boolean strUnderline){
        if(strUnderline){
            if(!isUnderline()){
                _paintFlag = _paintFlag | Paint.UNDERLINE_TEXT_FLAG;
            }
        }else{
            _paintFlag = _paintFlag & ~Paint.UNDERLINE_TEXT_FLAG;
        }
    }

    public void setStrikeThru(boolean strStrikeThru){
        if(strStrikeThru){
            if(!isStrikeThru()){
                _paintFlag = _paintFlag | Paint.STRIKE_THRU_TEXT_FLAG;
            }
        }else{
            _paintFlag = _paintFlag & ~Paint.STRIKE_THRU_TEXT_FLAG;
        }
    }

    public void setSize(int size){
        this._size = size;
    }

    /**
     * Both setTypeface overloads keep the object and the name in step through FontUtils: an
     * unknown typeface gets the default name, and an unknown name gets the monospace typeface.
     */
    public void setTypeface(Typeface typeface){
        _typeface = typeface;
        _stringTypeface = FontUtils.getInstance().fontFamilyString(typeface);
    }

    public String getTypefaceString(){
        return _stringTypeface;
    }

    public void setTypeface(String typefaceString){
        _stringTypeface = typefaceString;
        _typeface = FontUtils.getInstance().fontFamilyTypeface(typefaceString);
    }
}
