/*
 * Holds one named calibration: a magnification, a length kept as text, a unit, a selected flag and
 * a scale bar color. The defaults are magnification 1, length "1", unit "px", not selected and
 * green. writeProperty writes each value as its own XML element named by the TAG_ constants.
 * readProperty takes back one tag and value pair per call, so a reader calls it once for each
 * element it meets. compareTo orders settings by magnification alone, so sorting a list of them
 * puts the lowest magnification first.
 */
package com.ixsaza.leicaair.measurement.Calibration;

import android.graphics.Color;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The settings for the calibration setup
 * 
 *
 */
public class CalibrationSettings implements Comparable<CalibrationSettings>{
	/**
	 * These names are shared by writeProperty and readProperty; after renaming one, XML written
	 * under the old name no longer matches on read.
	 */
	static final String TAG_NAME = "name";
	static final String TAG_MAGNIFICATION = "magnification";
	static final String TAG_LENGTH = "length";
	static final String TAG_UNIT = "unit";
	static final String TAG_IS_SELECTED = "is_selected";
	static final String TAG_SCALE_BAR_COLOR = "scale_bar_color";
	
	String _name;
	double _magnification; 
	/**
	 * The length is stored as a string, so it is written and read back without any parsing.
	 */
	String _length;
	String _unit;
	boolean _isSelected; 	
	int _scaleBarColor; //the color of the scale bar
	
	public CalibrationSettings(){
		_name = "";
		_magnification = 1;
		_length = "1";
		_unit = "px";
		_isSelected = false;
		_scaleBarColor = Color.GREEN;
	}
	
	public CalibrationSettings(String name, double magnification, String length, String unit, boolean isSelected, int scaleBarColor){
		_name = name;
		_magnification = magnification;
		_length = length;
		_unit = unit;
		_isSelected = isSelected;
		_scaleBarColor = scaleBarColor;
	}
	
	public String getName(){
		return _name;
	}
	
	public void setName(String name){
		_name = name;
	}
	
	/**
	 * This returns the same field as getMagnification; writeProperty uses this variant, as it does
	 * getSetupUnit.
	 */
	public double getSetupMagnification() {
		return _magnification;
	}	
	
	public double getMagnification() {
		return _magnification;
	}
	
	public void setMagnification(double magnification){
		_magnification = magnification;
	}
	
	public String getLength() {
		return _length;
	}	
	
	public void setLength(String length){
		_length = length;
	}

	public String getUnit() {
		return _unit;
	}
	
	public String getSetupUnit() {
		return _unit;
	}
	
	public void setUnit(String unit){
		_unit = unit;
	}
	
	public boolean getIsSelected() {
		return _isSelected;
	}
	
	public void setIsSelected(boolean isSelected) {
		_isSelected = isSelected;
	}
	
	public int getScaleBarColor() {
		return _scaleBarColor;
	}
	
	public void setScaleBarColor(int scaleBarColor) {
		_scaleBarColor = scaleBarColor;
	}
	
	/**
	 * Writes six sibling elements with an empty namespace in a fixed order; no enclosing tag is
	 * written here, so the caller must open one before this call and close it after.
	 */
	public void writeProperty(XmlSerializer serializer) throws IOException{
		serializer.startTag("", TAG_NAME);
        serializer.text(getName());
        serializer.endTag("", TAG_NAME);

        serializer.startTag("", TAG_MAGNIFICATION);
        serializer.text(String.valueOf(getSetupMagnification()));
        serializer.endTag("", TAG_MAGNIFICATION);
        
        serializer.startTag("", TAG_LENGTH);
        serializer.text(getLength());
        serializer.endTag("", TAG_LENGTH);

        serializer.startTag("", TAG_UNIT);
        serializer.text(getSetupUnit());
        serializer.endTag("", TAG_UNIT);
        
        serializer.startTag("", TAG_IS_SELECTED);
        serializer.text(String.valueOf(getIsSelected()));
        serializer.endTag("", TAG_IS_SELECTED);
        
        serializer.startTag("", TAG_SCALE_BAR_COLOR);
        serializer.text(String.valueOf(getScaleBarColor()));
        serializer.endTag("", TAG_SCALE_BAR_COLOR);
	}
	
	/**
	 * Unknown tags are ignored. If a value fails to parse, such as "abc" for magnification, the
	 * NumberFormatException is caught and printed and the field keeps its earlier value.
	 * Boolean.parseBoolean never throws: any text other than "true", in any case, gives false.
	 */
	public void readProperty(String tag, String value){
		try {
			if (tag.equals(TAG_NAME)) {
				setName(value);
			} else if (tag.equals(TAG_MAGNIFICATION)) {
				setMagnification(Double.parseDouble(value));
			} else if (tag.equals(TAG_LENGTH)) {
				setLength(value);
			} else if (tag.equals(TAG_IS_SELECTED)) {
				setIsSelected(Boolean.parseBoolean(value));
			} else if (tag.equals(TAG_UNIT)) {
				setUnit(value);
			} else if (tag.equals(TAG_SCALE_BAR_COLOR)) {
				setScaleBarColor(Integer.parseInt(value));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int compareTo(CalibrationSettings another) {
		// Only magnification is compared, so two differently named settings with equal
		// magnification return 0. For example, 2.0 against 10.0 returns -1. A NaN magnification
		// fails both tests and returns 1.
		if (_magnification < another._magnification) {
			return -1;
		}

		else if (_magnification == another._magnification) {
			return 0;
		} 

		else {
			return 1;
		}
	}
}
