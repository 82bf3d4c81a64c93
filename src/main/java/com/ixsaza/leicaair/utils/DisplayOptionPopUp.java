/*
 * Popup that edits a DisplayOption through eight label toggles, an image button that cycles the
 * scale bar color, and four radio buttons for decimal places 1 to 4. The constructor builds the
 * model from its arguments, attaches a listener to every control, then pushes the starting values
 * into the controls. Every user change writes its own field and then calls
 * updateCallerWithDisplayOption, which re-reads all toggles and radios into the same model and
 * passes it to the listener. UpdateDisplayOption and updateUI go the other way, copying a model
 * into the controls.
 */
package com.ixsaza.leicaair.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixsaza.ambilwarna.interfacing.IDisplayOptionListener;
import com.ixsaza.common.view.CompositeOnClickListener;
import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.leicaair.R;

import java.util.ArrayList;

public class DisplayOptionPopUp extends TransparentBasePopUp<DisplayOption> {

	/**
	 * Each toggle mirrors one boolean of _displayOption and is read back by
	 * updateDisplayOptionStatus, so a new toggle needs a listener and a matching line there and in
	 * updateUI.
	 */
	final ToggleButton _isShowRectangleArea,
	_isShowRectangleSize, _isShowEllipseCircleArea, _isShowEllipseCircleSize,
	_isShowLineSize, _isShowAngleSize, _isShowAnnotation, _isShowScaleBar;
	final ImageButton _scaleBarColor;
	/**
	 * These behave as one group only because their listeners do it by hand: checking any of them
	 * unchecks the other three, and getDecimalPlace maps them to 1, 2, 3 and 4.
	 */
	final RadioButton _one, _two, _three, _four;
	final IDisplayOptionListener displayOptionListener;
	/**
	 * Overwritten from the model's current color at the start of every getNextColor call, so the
	 * starting -1 is never read there.
	 */
	int currentIndex = -1;
	TextView _scaleBarText;
	DisplayOption _displayOption;
	/**
	 * Cycle order for the color button: green, black, red, white, then back to green.
	 */
	ArrayList<Integer> _scaleBarColors = new ArrayList<Integer>();
	/**
	 * scaleBarColor and decimalPlace are unboxed when passed to setBackgroundColor and
	 * updateDecimalPlace, so a null for either throws a NullPointerException. isShowFps only goes
	 * into the model, as no control shows it.
	 */
	public DisplayOptionPopUp(final Context context, final View returnViewToCaller, boolean isShowAngleSize,
			boolean isShowLineSize, boolean isShowRectangleArea,
			boolean isShowRectangleSize, boolean isShowEllipseCircleArea,
			boolean isShowEllipseCircleSize, boolean isShowAnnotation,
			boolean isShowScaleBar, boolean isShowFps, final Integer scaleBarColor, final Integer decimalPlace, boolean isScaleBarVisible, final IDisplayOptionListener displayOptionListener) {
		super(context, R.layout.display_option, returnViewToCaller, null);
		this.displayOptionListener = displayOptionListener;
		// The model is built before any listener exists because every listener below writes into
		// it.
		_displayOption = new DisplayOption(
				  isShowAngleSize,  isShowLineSize,   isShowRectangleArea,  isShowRectangleSize,
				  isShowEllipseCircleArea,  isShowEllipseCircleSize,  isShowAnnotation,
				  isShowScaleBar,  isShowFps,  scaleBarColor,  decimalPlace) ;
		_isShowRectangleArea = (ToggleButton) _layoutView.findViewById(R.id.isShowRectangleArea);
		_isShowRectangleSize = (ToggleButton) _layoutView.findViewById(R.id.isShowRectangleSize);
		_isShowEllipseCircleArea = (ToggleButton) _layoutView.findViewById(R.id.isShowEllipseCircleArea);
		_isShowEllipseCircleSize = (ToggleButton) _layoutView.findViewById(R.id.isShowEllipseCircleSize);
		_isShowLineSize = (ToggleButton) _layoutView.findViewById(R.id.isShowLineSize);
		_isShowAngleSize = (ToggleButton) _layoutView.findViewById(R.id.isShowAngleSize);
		_isShowAnnotation = (ToggleButton) _layoutView.findViewById(R.id.isShowAnnotation);
		_isShowScaleBar = (ToggleButton) _layoutView.findViewById(R.id.isShowScaleBar);
		_scaleBarColor = (ImageButton) _layoutView.findViewById(R.id.scaleBarColor);
		_scaleBarText = (TextView) _layoutView.findViewById(R.id.scaleBarText);
		_one = (RadioButton) _layoutView.findViewById(R.id.one);
		_two = (RadioButton) _layoutView.findViewById(R.id.two);
		_three = (RadioButton) _layoutView.findViewById(R.id.three);
		_four = (RadioButton) _layoutView.findViewById(R.id.four);
		_scaleBarColors.add(Color.GREEN);
		_scaleBarColors.add(Color.BLACK);
		_scaleBarColors.add(Color.RED);
		_scaleBarColors.add(Color.WHITE);
		// Each toggle listener sets its own field and then calls updateCallerWithDisplayOption,
		// which re-reads every control into the model, so the model ends up matching what the
		// controls show.
		_isShowLineSize.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				_displayOption.setIsLineShowSize(isChecked);
				updateCallerWithDisplayOption();
			}});
		_isShowAngleSize.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				_displayOption.setIsAngleShowSize(isChecked);
				updateCallerWithDisplayOption();
			}});
		_isShowRectangleSize.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				_displayOption.setIsRectangleShowSize(isChecked);
				updateCallerWithDisplayOption();
			}});
		_isShowRectangleArea.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				_displayOption.setIsRectangleShowArea(isChecked);
				updateCallerWithDisplayOption();
			}});
		_isShowEllipseCircleSize.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				_displayOption.setIsEllipseCircleShowSize(isChecked);
				updateCallerWithDisplayOption();
			}});
		_isShowEllipseCircleArea.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				_displayOption.setIsEllipseCircleShowArea(isChecked);
				updateCallerWithDisplayOption();
			}});
		_isShowAnnotation.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				_displayOption.setIsShowAnnotation(isChecked);
				updateCallerWithDisplayOption();
			}});
		_isShowScaleBar.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				_displayOption.setIsShowScaleBar(isChecked);
				updateCallerWithDisplayOption();
			}});
		// Advances to the next color, paints the button with it and stores it in the model;
		// updateDisplayOptionStatus does not read the color, so this click and UpdateDisplayOption
		// are the only places it changes.
		_scaleBarColor.setOnClickListener(new CompositeOnClickListener(){
			@Override
			public void onClick(View v) {
				int nextColor = getNextColor();
				_scaleBarColor.setBackgroundColor(nextColor);
				_displayOption.setScaleBarColor(nextColor);
				updateCallerWithDisplayOption();
			}});
		// Only the change to checked does work; the setChecked(false) calls made here fire the
		// other radios' listeners with false, which do nothing, so each selection gives one
		// notification.
		_one.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					_two.setChecked(false);
					_three.setChecked(false);
					_four.setChecked(false);
					updateCallerWithDisplayOption();}}});
		_two.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					_one.setChecked(false);
					_three.setChecked(false);
					_four.setChecked(false);
					updateCallerWithDisplayOption();}
			}});
		_three.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					_one.setChecked(false);
					_two.setChecked(false);
					_four.setChecked(false);
					updateCallerWithDisplayOption();}}});
		_four.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					_one.setChecked(false);
					_two.setChecked(false);
					_three.setChecked(false);
					updateCallerWithDisplayOption();}}});
		// The listeners are attached by now, so each setChecked that changes a control's state
		// fires its listener and notifies the caller during construction; a call that leaves the
		// state unchanged fires nothing.
		_scaleBarColor.setBackgroundColor(scaleBarColor);
		_isShowScaleBar.setChecked(isShowScaleBar);
		_isShowAnnotation.setChecked(isShowAnnotation);
		_isShowEllipseCircleArea.setChecked(isShowEllipseCircleArea);
		_isShowEllipseCircleSize.setChecked(isShowEllipseCircleSize);
		_isShowLineSize.setChecked(isShowLineSize);
		_isShowAngleSize.setChecked(isShowAngleSize);
		_isShowRectangleArea.setChecked(isShowRectangleArea);
		_isShowRectangleSize.setChecked(isShowRectangleSize);
		updateScaleBarOptionVisibility(isScaleBarVisible);
		// Runs after the toggles so the notification from checking a radio reads their final
		// states; a decimalPlace outside 1 to 4 checks no radio.
		updateDecimalPlace(decimalPlace);
	}
	/**
	 * Checks the matching radio and relies on that radio's listener to uncheck the others and
	 * notify; any other value leaves the radios as they are.
	 */
	void updateDecimalPlace(final int decimalPlace){
		switch(decimalPlace){
		case 1:
			_one.setChecked(true);
			break;
		case 2:
			_two.setChecked(true);
			break;
		case 3:
			_three.setChecked(true);
			break;
		case 4:
			_four.setChecked(true);
			break;
		}
	}
	/**
	 * Finds the current color's position and steps one ahead, wrapping from the last entry to the
	 * first, without storing the result. Example: the model holds BLACK at index 1, so RED at
	 * index 2 is returned; WHITE at index 3 wraps to GREEN at 0; a color not in the list gives -1,
	 * which steps to 0 and also yields GREEN.
	 */
	int getNextColor(){
		currentIndex = getCurrentColorIndex();
		if(currentIndex == _scaleBarColors.size() - 1){
			currentIndex = 0;
		}else{
			currentIndex++;
		}
		if(currentIndex >= _scaleBarColors.size()){
			return Color.WHITE;
		}
		return _scaleBarColors.get(currentIndex);
	}
	/**
	 * indexOf compares the boxed int with equals, so the match is by color value; the result is -1
	 * when the model's color is not one of the four.
	 */
	int getCurrentColorIndex(){
		int scaleBarColor = _displayOption.getScaleBarColor();
		return _scaleBarColors.indexOf(scaleBarColor);
	}
	/**
	 * Returns the live model that later control changes keep mutating, not a snapshot.
	 */
	@Override
	public DisplayOption getReturnObject() {
		return _displayOption;
	}
	/**
	 * Copies each field into the existing model instead of replacing it, so the object already
	 * handed out by getReturnObject sees the new values; a null argument changes nothing,
	 * including visibility.
	 */
	public void UpdateDisplayOption(final DisplayOption displayOption, final boolean isScaleBarVisible) {
		if(displayOption == null){
			return;
		}
		_displayOption.setIsLineShowSize(displayOption.getIsLineShowSize());
		_displayOption.setIsAngleShowSize(displayOption.getIsAngleShowSize());
		_displayOption.setIsEllipseCircleShowArea(displayOption.getIsEllipseCircleShowArea());;
		_displayOption.setIsRectangleShowSize(displayOption.getIsRectangleShowSize());
		_displayOption.setIsEllipseCircleShowSize(displayOption.getIsEllipseCircleShowSize());
		_displayOption.setIsRectangleShowArea(displayOption.getIsRectangleShowArea());
		_displayOption.setIsShowAnnotation(displayOption.getIsShowAnnotation());
		_displayOption.setIsShowScaleBar(displayOption.getIsShowScaleBar());
		_displayOption.setIsShowFps(displayOption.getIsShowFps());
		_displayOption.setScaleBarColor(displayOption.getScaleBarColor());
		_displayOption.setDecimalPlace(displayOption.getDecimalPlace());
		// Checking controls here can fire their listeners, which notify the caller with the model
		// just copied in.
		updateUI();
		updateScaleBarOptionVisibility(isScaleBarVisible);
	}
	/**
	 * The first checked radio wins; if none is checked the result is 2.
	 */
	int getDecimalPlace(){
		if(_one.isChecked()){
			return 1;
		}else if(_two.isChecked()){
			return 2;
		}else if(_three.isChecked()){
			return 3;
		}else if(_four.isChecked()){
			return 4;
		}
		return 2;
	}
	/**
	 * Unlike updateScaleBarOptionVisibility, this keeps the toggle on screen but disabled and
	 * hides the color button with INVISIBLE, so it still takes its space; the scale bar text is
	 * not touched.
	 */
	public void updateScaleBarEnableStatus(final boolean isActive) {
		int visibility = isActive
				? View.VISIBLE
				: View.INVISIBLE;
		_isShowScaleBar.setEnabled(isActive);
		_scaleBarColor.setVisibility(visibility);
	}
	/**
	 * GONE takes the color button and toggle out of the layout, while the text uses INVISIBLE and
	 * keeps its space.
	 */
	void updateScaleBarOptionVisibility(final boolean visible){
		_scaleBarColor.setVisibility(visible ? View.VISIBLE : View.GONE);
		_isShowScaleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		_scaleBarText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	public void updateUI(){
		// All values are read into locals before any control changes, because each setChecked
		// below can fire a listener whose updateDisplayOptionStatus overwrites the model from the
		// half-updated controls.
		final boolean ellipseCircleSize = _displayOption.getIsEllipseCircleShowSize();
		final boolean ellipseCircleArea = _displayOption.getIsEllipseCircleShowArea();
		final boolean rectangleArea = _displayOption.getIsRectangleShowArea();
		final boolean rectangleSize = _displayOption.getIsRectangleShowSize();
		final boolean lineSize = _displayOption.getIsLineShowSize();
		final boolean annotation = _displayOption.getIsShowAnnotation();
		final boolean angleSize = _displayOption.getIsAngleShowSize();
		final boolean scaleBar = _displayOption.getIsShowScaleBar();
		final int scaleBarColor = _displayOption.getScaleBarColor();
		final int decimalPlace = _displayOption.getDecimalPlace();
		_isShowEllipseCircleSize.setChecked(ellipseCircleSize);
		_isShowEllipseCircleArea.setChecked(ellipseCircleArea);
		_isShowRectangleArea.setChecked(rectangleArea);
		_isShowRectangleSize.setChecked(rectangleSize);
		_isShowLineSize.setChecked(lineSize);
		_isShowAnnotation.setChecked(annotation);
		_isShowAngleSize.setChecked(angleSize);
		_isShowScaleBar.setChecked(scaleBar);
		_scaleBarColor.setBackgroundColor(scaleBarColor);
		updateDecimalPlace(decimalPlace);
	}
	/**
	 * Pulls every toggle and the radio group into the model; the scale bar color and the fps flag
	 * have no control here and are left as they are.
	 */
	void updateDisplayOptionStatus(){
		_displayOption.setIsEllipseCircleShowArea(_isShowEllipseCircleArea.isChecked());
		_displayOption.setIsEllipseCircleShowSize(_isShowEllipseCircleSize.isChecked());
		_displayOption.setIsRectangleShowArea(_isShowRectangleArea.isChecked());
		_displayOption.setIsRectangleShowSize(_isShowRectangleSize.isChecked());
		_displayOption.setIsLineShowSize(_isShowLineSize.isChecked());
		_displayOption.setIsAngleShowSize(_isShowAngleSize.isChecked());
		_displayOption.setIsShowAnnotation(_isShowAnnotation.isChecked());
		_displayOption.setIsShowScaleBar(_isShowScaleBar.isChecked());
		_displayOption.setDecimalPlace(getDecimalPlace());
	}
	/**
	 * Without a listener the model is still refreshed from the controls.
	 */
	void updateCallerWithDisplayOption() {
		updateDisplayOptionStatus();
		if(displayOptionListener !=  null){
			displayOptionListener.onDisplayOptionSelected(_displayOption);
		}
	}

}
