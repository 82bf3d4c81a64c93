/*
 * Singleton registry that maps Typeface objects to display names, used to fill the font list and
 * to convert between names and typefaces. The first getInstance call adds the three built-in
 * families, then adds typefaces created from the font files that FontManager lists, keyed by file
 * path with a display name as the value. All lookups read the static typefaceHashMap.
 */
package com.ixsaza.leicaair.utils.font;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FontUtils {
    final static String SansFontDisplay = "Sans serif";
    final static String SerifFontDisplay = "Serif";
    final static String MonospaceFontDisplay = "Monospace";

    private static FontUtils _fontUtils;
    static HashMap<String, String> map = FontManager.enumerateFonts();
    public static HashMap<Typeface,String> typefaceHashMap = new HashMap<>();

    public  static Typeface DefaultTypeface = Typeface.MONOSPACE;
    public static String DefaultTypefaceString = MonospaceFontDisplay;

    public static FontUtils getInstance() {
        if(_fontUtils == null) {
            _fontUtils = new FontUtils();
            // The size check keeps the built-ins from being added again if the static map is
            // already filled.
            if(typefaceHashMap.size() == 0){
                typefaceHashMap.put(Typeface.SERIF, SerifFontDisplay);
                typefaceHashMap.put(Typeface.SANS_SERIF, SansFontDisplay);
                typefaceHashMap.put(Typeface.MONOSPACE, MonospaceFontDisplay);
            }
            addExtendedFont();
        }
        return _fontUtils;
    }

    /**
     *  Create the typeface from the file and add that to the list of typefaces.
     */
    static void addExtendedFont(){
        // Keys and values come from the same unchanged map, so the same index pairs a file path
        // with its display name.
        final ArrayList<String> val = new ArrayList<String>(map.keySet());
        final ArrayList<String> des = new ArrayList<String>(map.values());
        for(int index = 0; index < val.size(); index++){
            final Typeface tf = Typeface.createFromFile(val.get(index));
            // When an equal typeface is already present, it keeps its first name.
            if(!typefaceHashMap.containsKey(tf)){
                typefaceHashMap.put(tf, des.get(index));
            }
        }
    }

    /**
     *
     * @return a list of typeface names. Used in the list view of typefaces.
     */
    public ArrayList<String> typefaceList(){
        // Order follows HashMap iteration, not insertion, and each call builds a new list;
        // fontFamilyIndex and the picker rely on this order staying the same while the map is
        // unchanged.
        return new ArrayList<>(typefaceHashMap.values());
    }

    /**
     * Convert typeface object to fontfamily string. If the typeface is not found, returns Monospace by default.
     */
    public String fontFamilyString(Typeface typeface){
        if(!typefaceHashMap.containsKey(typeface)){
            return DefaultTypefaceString;
        }
        return typefaceHashMap.get(typeface);
    }

    /**
     * An unknown name falls back to monospace; a name shared by several typefaces returns
     * whichever the map iterates first.
     */
    public Typeface fontFamilyTypeface(String fontFamily){
        if(!typefaceHashMap.containsValue(fontFamily)){
            return Typeface.MONOSPACE;
        }
        for (Map.Entry<Typeface, String> entry : typefaceHashMap.entrySet()) {
            if (fontFamily.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public int fontFamilyIndex(String fontfamily){
        return typefaceList().indexOf(fontfamily);
    }
}
