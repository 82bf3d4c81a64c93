/*
 * Keeps four colors: line, text, background and text background. Each is held as a packed ARGB
 * int, a separate alpha and an HSV triple. The four-color constructor and the color setters keep
 * all three in step, taking alpha from the color and recomputing HSV into the same array. The
 * alpha setters change only the alpha field, so afterwards it can differ from the alpha inside the
 * stored color.
 */
package com.ixsaza.leicaair.measurement;

import android.graphics.Color;

/**
 * The selected line, text and background colors
 * 
 *
 */
public class SelectedColor { 
	private int _lineColor, _backgroundColor, _textColor, _textBackgroundColor;
	private int _lineAlpha, _backgroundAlpha, _textAlpha, _textBackgroundAlpha;
	/**
	 * Each array is allocated once and refilled in place by colorToHSV. The getters return these
	 * same arrays, so a caller holding one sees later color changes and can also alter the stored
	 * values.
	 */
	private float[] _currentColorLineHsv = new float[3], _currentColorTextHsv = new float[3], _currentColorBackgroundHsv = new float[3], _currentColorTextBackgroundHsv = new float[3];
	
	public SelectedColor(){
		_lineColor = Color.WHITE;
        _backgroundColor = Color.TRANSPARENT;
        _textColor = Color.BLACK;
        _textBackgroundColor = Color.LTGRAY;
        _lineAlpha = 255;
        _backgroundAlpha = 0;
        _textAlpha = 255;
        // The text background alpha is set to 125 here rather than taken from LTGRAY, which is
        // opaque; the other three alphas match their colors.
        _textBackgroundAlpha = 125;
        
        Color.colorToHSV(_lineColor, _currentColorLineHsv);
        Color.colorToHSV(_textColor, _currentColorTextHsv);
        Color.colorToHSV(_backgroundColor, _currentColorBackgroundHsv);
        Color.colorToHSV(_textBackgroundColor, _currentColorTextBackgroundHsv);
	}
	
	/**
	 * The arguments come in line, text, background, text background order, which is not the order
	 * the fields are declared in.
	 */
	public SelectedColor(int lineColor, int textColor, int backgroundColor, int textBackgroundColor){
		_lineColor = lineColor;
        _textColor = textColor;
        _backgroundColor = backgroundColor;
        _textBackgroundColor = textBackgroundColor;
        _lineAlpha = Color.alpha(lineColor);
        _textAlpha = Color.alpha(textColor);
        _backgroundAlpha = Color.alpha(backgroundColor);
        _textBackgroundAlpha = Color.alpha(textBackgroundColor);
        
        // colorToHSV ignores alpha, so the HSV arrays hold only hue, saturation and value.
        Color.colorToHSV(lineColor, _currentColorLineHsv);
        Color.colorToHSV(textColor, _currentColorTextHsv);
        Color.colorToHSV(backgroundColor, _currentColorBackgroundHsv);
        Color.colorToHSV(textBackgroundColor, _currentColorTextBackgroundHsv);
	}
	
	public int getLineColor(){
		return _lineColor;
	}
	
	public int getTextColor(){
		return _textColor;
	}
	
	public int getBackgroundColor(){
		return _backgroundColor;
	}
	
	public int getTextBackgroundColor(){
		return _textBackgroundColor;
	}
	
	public int getLineAlpha(){
		return _lineAlpha;
	}
	
	public int getTextAlpha(){
		return _textAlpha;
	}
	
	public int getBackgroundAlpha(){
		return _backgroundAlpha;
	}
	
	public int getTextBackgroundAlpha(){
		return _textBackgroundAlpha;
	}
	
	public float[] getLineHsv(){
		return _currentColorLineHsv;
	}
	
	public float[] getTextHsv(){
		return _currentColorTextHsv;
	}
	
	public float[] getBackgroundHsv(){
		return _currentColorBackgroundHsv;
	}
	
	public float[] getTextBackgroundHsv(){
		return _currentColorTextBackgroundHsv;
	}
	
	public void setLineColor(int color){
		_lineColor = color;
		_lineAlpha = Color.alpha(color);
		Color.colorToHSV(color, _currentColorLineHsv);
	}
	
	public void setTextColor(int color){
		_textColor = color;
		_textAlpha = Color.alpha(color);
		Color.colorToHSV(color, _currentColorTextHsv);
	}
	
	public void setBackgroundColor(int color){
		_backgroundColor = color;
		_backgroundAlpha = Color.alpha(color);
		Color.colorToHSV(color, _currentColorBackgroundHsv);
	}
	
	public void setTextBackgroundColor(int color){
		_textBackgroundColor = color;
		_textBackgroundAlpha = Color.alpha(color);
		Color.colorToHSV(color, _currentColorTextBackgroundHsv);
	}
	
	/**
	 * Only the alpha field changes; _lineColor and its HSV keep their earlier values, as they do
	 * in the other three alpha setters.
	 */
	public void setLineAlpha(int alpha){
		_lineAlpha = alpha;
	}
	
	public void setTextAlpha(int alpha){
		_textAlpha = alpha;
	}
	
	public void setBackgroundAlpha(int alpha){
		_backgroundAlpha = alpha;
	}
	
	public void setTextBackgroundAlpha(int alpha){
		_textBackgroundAlpha = alpha;
	}
}
