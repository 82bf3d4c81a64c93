/*
 * Manages a user-editable list of calibration settings shown in a fixed-header table, where
 * entries can be added with default values, deleted, edited through a second popup, and toggled as
 * the one selected entry. The list and the selected row index live in _calibrationSettingsList and
 * _currentSelectedIndex. After each change the list is pushed to the DeviceUtils singleton, and it
 * is shared with MeasurementUtils.measurementContext. Three radio options are kept mutually
 * exclusive by hand, and each new choice is saved to the calibration file. To edit,
 * showModifyCalibrationUI dismisses this dialog and opens the editor; modifyCalibration then
 * writes the edited entry back into the selected row and shows this popup again.
 */
package com.ixsaza.leicaair.measurement.Calibration;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.common.view.tablefixheaders.TableFixHeaders;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.measurement.MeasurementStatus;
import com.ixsaza.leicaair.measurement.serialization.CalibrationSettingSerializer;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.adapters.SampleTableAdapter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The value type is what getReturnObject hands back: the first entry flagged as selected.
 */
public class CalibrationPopUp  extends TransparentBasePopUp<CalibrationSettings> {
	/**
	 * Tag values put on the calibration button to mark which mode it is in.
	 */
	String acceptMode = "Accept";
	String completeMode = "Complete";
	/**
	 * Unit given to every entry created by the Add button.
	 */
	String defaultUnit = "µm";
	Context _context;
	View _anchor;
	ImageButton _calibrationButton;
	ArrayList<CalibrationSettings> _calibrationSettingsList;
	CalibrationSettings _tempCalibrationSettings;
	RadioButton _alwaysAskOption;
	RadioButton _useExistingOption;
	RadioButton _noCalibration;
	Button _deleteCalibration;
	Button _addCalibration;
	Button _modifyCalibration;
	Button _setCalibration;
	ModifyCalibrationPopUp _modifyCalibrationPopUp;
	/**
	 * -1 means no row is selected; a table cell click sets it, and Delete resets it.
	 */
	int _currentSelectedIndex = -1;
	/**
	 * Assigned only near the end of the constructor, so methods called earlier in the constructor
	 * see null here.
	 */
	final TableFixHeaders tableFixHeaders;
	/**
	 * True only while getView is running; cell click handlers ignore any click that arrives while
	 * it is set.
	 */
	boolean inGetView = false;
	
	public CalibrationPopUp(Context context, ImageButton calibrationButton, 
			View showViewId, ArrayList<CalibrationSettings> calibrationSettings,
			IOkCancelListener<CalibrationSettings> listener){
		super(context, R.layout.calibration_settings, showViewId, listener);
		
		_context = context;
		_calibrationButton = calibrationButton;
		_anchor = showViewId;
		_alwaysAskOption = (RadioButton) _layoutView.findViewById(R.id.alwaysAskOption);
		_useExistingOption = (RadioButton) _layoutView.findViewById(R.id.useExistingOption);
		_noCalibration = (RadioButton) _layoutView.findViewById(R.id.noCalibration);
		_deleteCalibration = (Button) _layoutView.findViewById(R.id.delete_calibration);
		_addCalibration = (Button) _layoutView.findViewById(R.id.addCalibration);
		_modifyCalibration = (Button) _layoutView.findViewById(R.id.modifyCalibration);
		_setCalibration = (Button) _layoutView.findViewById(R.id.setCalibration);

		// Runs before tableFixHeaders is assigned, so the table refresh is skipped here, but the
		// no-calibration entry is still stripped and the list is still handed to the measurement
		// context.
		populateCalibrationSettingsList(calibrationSettings);
		
		CalibrationOption calibrationOption = MeasurementUtils.measurementContext.getCalibrationOption();
		// Runs before the radio listeners are attached, so showing the stored option does not save
		// the calibration file again.
		setCalibrationOptionUI(calibrationOption);
		
		// Each listener acts only when its button becomes checked; unchecking the other two fires
		// their listeners with false, which does nothing, so the calls do not loop.
		_alwaysAskOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked){
					updateCalibrationOption(CalibrationOption.ALWAYS_ASK);
					_useExistingOption.setChecked(false);
					_noCalibration.setChecked(false);
				}
			}
			
		});
		
		_useExistingOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked){
					updateCalibrationOption(CalibrationOption.USE_EXISTING);
					_alwaysAskOption.setChecked(false);
					_noCalibration.setChecked(false);
				}
			}
		});
		
		_noCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					updateCalibrationOption(CalibrationOption.NO_CALIBRATION);
					_alwaysAskOption.setChecked(false);
					_useExistingOption.setChecked(false);
				}
			}
			
		});
		
		_addCalibration.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Proposes the name for row count plus one: with 3 entries this is "@4X", or the
				// next free "@nX" if that name is taken.
				String newCalibrationName = generateDefaultCalibrationName(_calibrationSettingsList.size() + 1);
				
				// Placeholder setup values: the stored length is the magnification from
				// getMagnification(1.0, 300, defaultUnit) divided by 4.0.
				final double TempMagnification = 4.0;
				final double TempLength = 1.0;
				final double TempCameraResolution = 300;
				
				double magnification = CalibrationConversionUtil.getMagnification(TempLength, TempCameraResolution, defaultUnit);
				double calibratedLen = magnification / TempMagnification;
				// A new entry starts out unselected.
				CalibrationSettings calibrationSettings = new CalibrationSettings(newCalibrationName,
						TempMagnification, String.valueOf(calibratedLen), defaultUnit, false, -1);
				
				// Order matters: the list grows first, then DeviceUtils gets it, the table
				// redraws, and camera info is saved under the new name.
				_calibrationSettingsList.add(calibrationSettings);
				DeviceUtils.getInstance().updateCalibrationList(_calibrationSettingsList);				
				updateFixHeaderTable();
				saveCameraInformation(newCalibrationName);
			}
			
		});
		
		_deleteCalibration.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Needs a selected row, because getCurrentCalibrationSettings returns null
				// otherwise; this button is enabled only while _currentSelectedIndex is at least
				// 0.
				deleteCalibratedCameraSettings(getCurrentCalibrationSettings().getName());
				// The bounds check guards the removal; afterwards the selection is cleared and the
				// three row buttons are disabled.
				if (_currentSelectedIndex >= 0 && _currentSelectedIndex < _calibrationSettingsList.size()) {
					_calibrationSettingsList.remove(_currentSelectedIndex);
				}
				_currentSelectedIndex = -1;
				DeviceUtils.getInstance().updateCalibrationList(_calibrationSettingsList);
				updateFixHeaderTable();
				enableButton(false);
			}
			
		});
		
		_modifyCalibration.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Entering modify mode: the temporary settings and the MODIFYING status go into
				// the measurement context, which also stops onDismiss from writing this list back.
				// The view is redrawn, and then the editor opens and dismisses this popup.
				_tempCalibrationSettings = getCurrentCalibrationSettings();
				if (_tempCalibrationSettings != null) {
					MeasurementUtils.measurementContext.setTempCalibrationSettings(_tempCalibrationSettings);				
					MeasurementUtils.measurementContext.setCalibrationModifyStatus(CalibrationModifyStatus.MODIFYING);
					MeasurementUtils.measurementContext.getDrawingModel().setIsShowCalibrationModifyBar(true);
					IMeasurementView measurementView = DeviceUtils.getInstance().getMeasurementView();
					if (measurementView != null) {
						measurementView.onMeasurementsUpdated();
						measurementView.invalidateView();
					}
					showModifyCalibrationUI(_tempCalibrationSettings);
				}
			}
			
		});
		
		_setCalibration.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				List<View> cnlist;
				final int selectedIndex = getCurrentSelectedIndex();
				// toggle the selected row and clear all others.
				int tmc = tableFixHeaders.getAdapter().getRowCount();
				for (int i=0; i<tmc; i++) {
					CalibrationSettings setting = _calibrationSettingsList.get(i);
					boolean isSelected = setting.getIsSelected();
					if (i == selectedIndex) {
						_calibrationSettingsList.get(i).setIsSelected(!isSelected);
					} else{
						_calibrationSettingsList.get(i).setIsSelected(false);
					}
				}
				
				DeviceUtils.getInstance().updateCalibrationList(_calibrationSettingsList);
				invalidateMeasurementView();
				
				// Converts the list index to a position among the visible body rows; for example,
				// selected index 5 with first visible row 3 gives position 2.
				int firstVisiblePosition = getCurrentSelectedIndex() - tableFixHeaders.getFirstRow();
				// Walks every visible cell, but only cells whose first child is a CheckBox change.
				// In the chosen row the box flips and the Set button label follows it; boxes in
				// every other row are cleared.
				for(int x=0,mc=tableFixHeaders.getBodyTableViewList().size(); x<mc; x++){
					cnlist = tableFixHeaders.getBodyTableViewList().get(x);
					for(int y=0,mcl=cnlist.size(); y<mcl; y++){
						LinearLayout c2 = (LinearLayout) cnlist.get(y);
						View c1 = c2.getChildAt(0);
						if (c1 instanceof CheckBox) {
							CheckBox c1cb = ((CheckBox)c1);
							boolean checked = (x==firstVisiblePosition) ? true : false;
							if (checked) {
								checked = !c1cb.isChecked();
								updateSetButtonText(checked);
							}
							c1cb.setChecked(checked);
						}
					}
				}
				
				// Loads the camera settings stored under the selected entry's name, then sends the
				// annotations to the server.
				loadCameraInformation();	// load camera information.
				DeviceUtils.getInstance().getAirClassManager().sendAnnoationsToServer();				
			}
			
		});
		
		// While an edit is in progress the context holds the temporary settings, so the list is
		// pushed back only when the popup closes for another reason.
		_dialog.setOnDismissListener(new PopupWindow.OnDismissListener(){

			@Override
			public void onDismiss() {
				CalibrationModifyStatus calibrationModifyStatus = MeasurementUtils.measurementContext.getCalibrationModifyStatus();
				if (calibrationModifyStatus != CalibrationModifyStatus.MODIFYING) {
					MeasurementUtils.measurementContext.setCalibrationSettingsList(_calibrationSettingsList);
				}
			}
			
		});
		
		// From here on updateFixHeaderTable actually refreshes the table.
		tableFixHeaders = (TableFixHeaders) _layoutView.findViewById(R.id.table);
		tableFixHeaders.setAdapter(new MyAdapter(context));
		// Replaces the list passed to the constructor with the one read from the calibration file
		// and refreshes the table.
		loadDefaultCalibration();	// load default calibration.
		// _currentSelectedIndex is still -1 at this point, so Modify, Delete and Set start
		// disabled.
		updateButtonStatus();
	}
	
	/**
	 * Uses the selected entry's name, so a row must be selected.
	 */
	void saveCameraInformation() {
		String calName = getCurrentCalibrationSettings().getName();
		this.saveCameraInformation(calName);
	}
	
	/**
	 * Null or empty names are skipped; the camera info is stored under the calibration name.
	 */
	void saveCameraInformation(String calName) {
		if (calName == null || calName.isEmpty()) {
			return;
		}
		
		DeviceUtils.getInstance().saveCameraInfoByCalibrationName(calName);
	}
	
	void deleteCalibratedCameraSettings(String calibrationName) {
		if (calibrationName == null || calibrationName.isEmpty()) {
			return;
		}
		
		DeviceUtils.getInstance().deleteCalibratedCameraSettingsFile(calibrationName);
	}
	
	/**
	 * Skips the load when the selected entry has no name.
	 */
	void loadCameraInformation() {
		String calName = getCurrentCalibrationSettings().getName();
		if (calName == null || calName.isEmpty()) {
			return;
		}
		
		DeviceUtils.getInstance().loadCameraSettingsByCalibrationName(calName);
	}
	
	void loadDefaultCalibration() {
		String path = DeviceUtils.getInstance().getCalibrationFilePath();
		ArrayList<CalibrationSettings> calibrationSettingsList = CalibrationSettingSerializer.loadCalibrationSettingsList(path);
		populateCalibrationSettingsList(calibrationSettingsList);
	}
	
	/**
	 * The mode switch and redraw happen even when there is no dialog to show.
	 */
	@Override
	public void show() {
		if (_dialog != null) {
			super.show();
		}
		MeasurementStatus.CurrentMode = MeasurementType.CALIBRATION_BAR;
		invalidateMeasurementView();
	}

	//Class adapter
	public class MyAdapter  extends SampleTableAdapter {
		Resources resources;
		              
		String[] headers = {_context.getString(R.string.Name),
				_context.getString(R.string.Magnification),
				_context.getString(R.string.Length),
				_context.getString(R.string.Unit), 
				_context.getString(R.string.Selected)};
		  
		public MyAdapter(Context context) {
			super(context);
			resources = context.getResources();
		}
		
		 @Override
		 public int getRowCount() {
			 return _calibrationSettingsList.size();
		 }
		  
		 @Override
		 public int getColumnCount() {
			 // Five headers minus the fixed name column gives 4 body columns.
			 return headers.length - 1;
		 }
		  
		 @Override
		 public int getWidth(int column) {
			 int resourceId;
			 //0 - "Mag",1 - "Len",2 - "unit",3 - "Selected",other - "Name"
			 switch (column) {
		 	 	case 0: 
		 	 		resourceId = R.dimen.cal_table_width_mag;
		 	 		break;
		 	 	case 1: 		 
		 	 		resourceId = R.dimen.cal_table_width_len;
		 	 		break;
		 	 	case 2:
		 	 		resourceId = R.dimen.cal_table_width_unit;
		 	 		break;
		 	 	case 3:
		 	 		resourceId = R.dimen.cal_table_width_sel;
		 	 		break;
		 	 	default:
		 	 		resourceId = R.dimen.cal_table_width_name;
		 	 		break;
			 }
			 return resources.getDimensionPixelSize(resourceId);
		 }
  
		 @Override
		 public int getHeight(int row) {
			 // Row -1 is the header row and gets its own height.
			 if (row<0)
				 return resources.getDimensionPixelSize(R.dimen.cal_table_height);
			 else
				 return resources.getDimensionPixelSize(R.dimen.cal_table_height1);  
		 }
  
		 /**
		  * A row below -1 means the row is read from the view's tag instead. Row -1 is the header
		  * and is left alone; the selected row gets the item_table1 background and other rows get
		  * item_table1_header.
		  */
		 void updateSelectionStatus(View c, int row) {
			 int currentSelected = getCurrentSelectedIndex();
			 if(c != null){
				 if (row < -1) {
					 Object rowObj = c.getTag(R.id.tag_row);
					 if (rowObj != null) {
						 row = Integer.parseInt(rowObj.toString());
					 }
				 }
				 if (row >= 0) {
					 boolean selected = currentSelected == row;
					 c.setBackgroundResource(selected ? R.drawable.item_table1 : R.drawable.item_table1_header);
					 LMSLog.d("update Selection Status:" + row + "," + c.getTag(R.id.tag_column) + ":" + selected);
				 }
			 }
		 }
		 
		 void updateSelectionStatus(View c) {
			 updateSelectionStatus(c, -200);	// a row below -1 makes the row be read from the view's tag.
		 }
		 
		 /**
		  * Re-applies the selection backgrounds to every child view the table currently holds.
		  */
		 void updateSelectionStatus() {
			 int tmc = tableFixHeaders.getChildCount();
			 for (int i=0; i<tmc; i++) {
				 View v = tableFixHeaders.getChildAt(i);
				 updateSelectionStatus(v);
			 }
		 }
		 
		 /**
		  * Clears the selected flag on every entry, pushes the list, and unchecks the checkbox in
		  * each body row except ignoredView. Views without a row tag, and the header row, are
		  * skipped.
		  */
		 void resetChecks(View ignoredView) {
			 for(CalibrationSettings cn : _calibrationSettingsList) {
				 cn.setIsSelected(false);
			 }
			 DeviceUtils.getInstance().updateCalibrationList(_calibrationSettingsList);

			 int tmc = tableFixHeaders.getChildCount();
			 for (int i=0; i<tmc; i++) {
				 View v = tableFixHeaders.getChildAt(i);				 
				 if(v != null && v != ignoredView) {
					 Object rowObj = v.getTag(R.id.tag_row);
					 if (rowObj != null) {
						int row = Integer.parseInt(rowObj.toString());
						if (row >= 0) {
							View v1= v.findViewById(android.R.id.text1);
							if(v1 instanceof CheckBox) {
								((CheckBox)v1).setChecked(false);
							}
						}
					 }
				 }
			 }
		 }
		 
		 /**
		  * Expects the clicked view to carry its row number as the tag_row tag.
		  */
		 void onViewSelected(View c) {
			 _currentSelectedIndex = Integer.parseInt(c.getTag(R.id.tag_row).toString());
			 enableButton(true);
			 updateSelectionStatus();
		 }

		 /**
		  * Views may be recycled, so the checkbox state is reset from the model and the click
		  * listener is set again on every call.
		  */
		 @Override
		 public View getView(final int row, int column, View convertView,
				 ViewGroup parent) {
			 inGetView = true;
			 View c = super.getView(row, column, convertView, parent);
			 if(c != null) {
				 View c1 = c.findViewById(android.R.id.text1);
				 if(c1 instanceof CheckBox) {
					 ((CheckBox)c1).setChecked(_calibrationSettingsList.get(row).getIsSelected());		
				 } else if (c1!= null && c1 instanceof TextView) {
					 LMSLog.d("Text:" + row+','+column+':' + ((TextView)c1).getText());
				 }
				 c.setOnClickListener(new View.OnClickListener() {           
					 @Override
					 public void onClick(View v) {
						 if (!inGetView) {
							 onViewSelected(v);
						 }
					 }
				 });			 
				 // Uses the row argument directly because it is already known; no tag lookup is
				 // needed.
				 updateSelectionStatus(c, row);
			 }
			 inGetView = false;
			 return c;
		 }
  
		 @Override
		 public String getCellString(int row, int column) {  
			 // Header cells map column -1 to headers[0], column 0 to headers[1], and so on.
			 if (row < 0) {//header
				 return headers[column + 1];
			 }
			 CalibrationSettings calinfo = _calibrationSettingsList.get(row);
			 String cell;
			 //-1 - "Name",0 - "Mag",1 - "Len",2 - "unit"
			 switch (column) {
			 	case -1:cell = calinfo.getName();break;
				// The magnification is a double, so it is turned into a string before formatting.
				case 0: cell = CalibrationConversionUtil.convertToFourDigit(String.valueOf(calinfo.getSetupMagnification()));break;
				case 1: cell = CalibrationConversionUtil.convertToFourDigit(calinfo.getLength());break;
				case 2: cell = calinfo.getSetupUnit(); break;
				// Column 3 (Selected) has no text; a checkbox layout shows it instead.
				default:cell = ""; break;
			 }		  		 
			 return cell; 		 
		 }
  
		 @Override
		 public int getLayoutResource(int row, int column) {
			 final int layoutResource;
			 // View types 0, 1 and 2 map to the header, plain cell and checkbox layouts.
			 switch (getItemViewType(row, column)) {
			    case 0: 
			    	layoutResource = R.layout.item_table1_header; 
			    	break;
			    case 1: 
			    	layoutResource = R.layout.item_table1; 
			    	break;
			    case 2: 
			    	layoutResource = R.layout.item_table1_checker; 
			    	break;
			    default:
			    	// Only the three types from getItemViewType are expected.
			    	throw new RuntimeException("wtf?");
			 }
			 return layoutResource;
		 }
		 
		 @Override
		 public int getItemViewType(int row, int column) {
			 // headers.length - 2 is 3, the Selected column, which is the one that gets the
			 // checkbox type.
			 if(row < 0) {
				 return 0;
			 } else if (column==headers.length-2){
				 return 2;
			 }  
			 return 1;
		 }
			 
		 @Override
		 public int getViewTypeCount() {
			 return 3;
		 }
	}
	
	/**
	 * After changing the enabled state, the Set button label is synced with the selected row's
	 * checkbox.
	 */
	void enableButton(boolean enable) {
		_modifyCalibration.setEnabled(enable);
		_deleteCalibration.setEnabled(enable);
		_setCalibration.setEnabled(enable);
		toggleSetButton();
	}
	
	void updateButtonStatus() {
		int selected = getCurrentSelectedIndex();
		enableButton(selected>=0);
	}
	
	void setCalibrationOptionUI(CalibrationOption calibrationOption) {
		// For each known option exactly one radio button ends up checked; the checks are
		// independent ifs, so the order does not matter.
		if (calibrationOption.equals(CalibrationOption.NO_CALIBRATION)) {
			_noCalibration.setChecked(true);
			_alwaysAskOption.setChecked(false);
			_useExistingOption.setChecked(false);
		}

		if (calibrationOption.equals(CalibrationOption.USE_EXISTING)) {
			_useExistingOption.setChecked(true);
			_alwaysAskOption.setChecked(false);
			_noCalibration.setChecked(false);
		}

		if (calibrationOption.equals(CalibrationOption.ALWAYS_ASK)) {
			_alwaysAskOption.setChecked(true);
			_noCalibration.setChecked(false);
			_useExistingOption.setChecked(false);
		}
	}

	 /**
	  * Index 3 is the fourth body cell, the Selected column. The label is updated only while the
	  * selected row is on screen.
	  */
	 void toggleSetButton() {
		 List<List<View>> cnlist = tableFixHeaders.getBodyTableViewList();
		 int firstVisiblePosition = getCurrentSelectedIndex() - tableFixHeaders.getFirstRow();
		 if(firstVisiblePosition>=0 && firstVisiblePosition<cnlist.size()) {
			 LinearLayout c2 = (LinearLayout) cnlist.get(firstVisiblePosition).get(3);
			 View c1 = c2.getChildAt(0);
			 
			 if (c1 instanceof CheckBox) {
				 CheckBox c1cb = ((CheckBox)c1);
				 updateSetButtonText(c1cb.isChecked());
			 }
		 }
	 }

	 void updateSetButtonText(boolean checked) {
		 // A checked row offers "Unset"; an unchecked row offers "Set".
		 _setCalibration.setText(checked?R.string.Unset:R.string.SetString);
	 }

	 /**
	  * The popup and the measurement context end up referring to the same list object.
	  */
	 void setCalibrationSettingsList(ArrayList<CalibrationSettings> list) {
		 _calibrationSettingsList = list;
		 MeasurementUtils.measurementContext.setCalibrationSettingsList(_calibrationSettingsList);
	 }
	
	 /**
	  * Removes in place every entry named like the NoCalibration string. The i-- revisits the slot
	  * the next item shifted into: for names A, None, B, "None" is removed at index 1 and index 1
	  * is checked again, finding B.
	  */
	 public void populateCalibrationSettingsList(ArrayList<CalibrationSettings> list) {
		 // remove none calibration setting data.
		 for (int i=0; i<list.size(); i++) {
			 CalibrationSettings cn = list.get(i);
			 String name = cn.getName();
			 if (name.equals(_context.getString(R.string.NoCalibration))) {
				 list.remove(i);
				 i--;
			 }
		 }
		 setCalibrationSettingsList(list);
		 updateFixHeaderTable();
	 }
	
	/**
	 * The null check covers calls made during construction, before the table is assigned.
	 */
	public void updateFixHeaderTable() {
		if(tableFixHeaders != null) {
			((MyAdapter)tableFixHeaders.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the selected row in place, then persists the list, sends the annotations to the
	 * server and refreshes the table. Nothing happens when no valid row is selected.
	 */
	void updateCalibrationSettingsList(CalibrationSettings calibrationSettings) {
		int selectedIndex = getCurrentSelectedIndex();
		if (selectedIndex >= 0 && selectedIndex < _calibrationSettingsList.size()) {
			_calibrationSettingsList.remove(selectedIndex);
			_calibrationSettingsList.add(selectedIndex, calibrationSettings);
	   		DeviceUtils.getInstance().updateCalibrationList(_calibrationSettingsList);
			DeviceUtils.getInstance().getAirClassManager().sendAnnoationsToServer();
			updateFixHeaderTable();
		}
	}
	 
	 /**
	  * Names are compared exactly, with case sensitivity.
	  */
	 boolean isCalibrationContained(ArrayList<CalibrationSettings> list, String calibrationName) {
		 for(CalibrationSettings cs : list) {
			 if (cs.getName().equals(calibrationName)) {
				 return true;
			 }
		 }
		 return false;
	 }
	
	 String generateDefaultCalibrationName(int number) {
		 String defaultName = "@" + number + "X";
		 if (!isCalibrationContained(_calibrationSettingsList, defaultName)) {
		 } else {
			 defaultName = String.format("@%dX", (number+1));
			 if (!isCalibrationContained(_calibrationSettingsList, defaultName)) {
			 }
			 else {
				defaultName = generateDefaultCalibrationName(number + 2);
			 }
		 }

		 return defaultName;
	 }
	
	/**
	 * Returns null when no entry is flagged as selected.
	 */
	@Override
	public CalibrationSettings getReturnObject() {
		for (CalibrationSettings sn : _calibrationSettingsList) {
			if (sn.getIsSelected()) {
				return sn;
			}
		}
		return null;
	}

	/**
	 * Returns null when nothing is selected or the list is empty.
	 */
	public CalibrationSettings getCurrentCalibrationSettings() {
		int index = getCurrentSelectedIndex();
		if (index >= 0 && _calibrationSettingsList.size() > 0) {
			return _calibrationSettingsList.get(index);
		}
		return null;
	}
	
	public int getCurrentSelectedIndex() {
		return _currentSelectedIndex;
	}
	 
	/**
	 * The option is set in the context before the save, so it stays in effect even when the file
	 * cannot be opened and only a stack trace is printed.
	 */
	void updateCalibrationOption(CalibrationOption calibrationOption) {
		if (calibrationOption != null) {
			MeasurementUtils.measurementContext.setCalibrationOption(calibrationOption);
			try {
				DeviceUtils.getInstance().saveCalibration(
						DeviceUtils.getInstance().getCalibrationFilePath(), 
						MeasurementUtils.measurementContext.getCalibrationSettingsList(),
						calibrationOption);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The child editor is stopped and released before this popup stops.
	 */
	@Override
	public void stop() {
		if (_modifyCalibrationPopUp != null) {
			_modifyCalibrationPopUp.stop();
			_modifyCalibrationPopUp = null;
		}
		
		super.stop();
	}
	
	public void resetCalibrationIcon() {
		if (_calibrationButton != null) {
			// Clearing the URI first lets the resource image take its place; the empty tag marks
			// the button as in no mode.
			_calibrationButton.setImageURI(Uri.EMPTY);
			_calibrationButton.setImageResource(R.drawable.ic_action_calibration);
			_calibrationButton.setTag("");
		}
	}
	 
	public void changeIconToConfirm() {
		if (_calibrationButton != null) {
			// Does nothing when the tag already marks accept mode.
			if ((String) _calibrationButton.getTag() != acceptMode) {
				_calibrationButton.setImageURI(Uri.EMPTY);
				_calibrationButton.setImageResource(R.drawable.ic_action_accept_enabled);
				_calibrationButton.setTag(acceptMode);
			}
		}
	}
	
	/**
	 * Recomputes the measurements and then redraws; the call is skipped when no measurement view
	 * is registered.
	 */
	void invalidateMeasurementView() {
		IMeasurementView measurementView = DeviceUtils.getInstance().getMeasurementView();
		if (measurementView != null) {
			measurementView.onMeasurementsUpdated();
			measurementView.invalidateView();
		}
	}
	
	/**
	 * Edits the temporary settings held in the context, creating them if absent, and stores them
	 * back.
	 */
	void updateTempCalibration(String name, String length, String unit, int scaleBarColor) {
		CalibrationSettings calibrationSettings = MeasurementUtils.measurementContext.getTempCalibrationSettings();
		if (calibrationSettings == null) {
			calibrationSettings = new CalibrationSettings();
		}
		updateCalibration(calibrationSettings, name, length, unit, scaleBarColor);
		MeasurementUtils.measurementContext.setTempCalibrationSettings(calibrationSettings);
	}
	
	/**
	 * Copies name, length, unit and scale bar color onto the given settings object.
	 */
	void updateCalibration(CalibrationSettings calibrationSettings, String name, String length, String unit, int scaleBarColor) {
		if (calibrationSettings == null) {
			calibrationSettings = new CalibrationSettings();
		}

		calibrationSettings.setName(name);
		calibrationSettings.setLength(length);
		calibrationSettings.setUnit(unit);
		calibrationSettings.setScaleBarColor(scaleBarColor);
	}
	
	/**
	 * Both editor callbacks return false. Dismissing this dialog runs onDismiss, which sees
	 * MODIFYING and so does not push the list.
	 */
	public void showModifyCalibrationUI(CalibrationSettings calibrationSettings) {
		_modifyCalibrationPopUp = new ModifyCalibrationPopUp(this, calibrationSettings, _context,
				R.layout.edit_calibration, _anchor, new IOkCancelListener<CalibrationSettings>(){
					@Override
					public boolean onOk(IOkCancelUI caller, CalibrationSettings value) {
						return false;
					}

					@Override
					public boolean onCancel(IOkCancelUI caller) {									
						return false;
					}

		});
		
		_modifyCalibrationPopUp.show();
		_calibrationButton.setImageURI(Uri.EMPTY);
		_calibrationButton.setImageResource(R.drawable.ic_action_calibration);
		_dialog.dismiss();
	}
	
	/**
	 * Writes the edited settings over the selected row, saves camera info under the entry's
	 * possibly changed name, and reopens this popup.
	 */
	public void modifyCalibration(CalibrationSettings calibrationSettings) {
		// update the list box.
		updateCalibrationSettingsList(calibrationSettings);
		saveCameraInformation(calibrationSettings.getName());
		showPopup();
	}
	
	public void showPopup() {
		// Shows the popup only when it is not already on screen.
		if (_dialog != null && !_dialog.isShowing()){
			this.show();
		}
	}
	
	/**
	 * Marks the button as complete and redraws the table.
	 */
	public void setCompleteMode() {
		_calibrationButton.setTag(completeMode);
		updateFixHeaderTable();
	}
	
	/**
	 * Same tag change as setCompleteMode, but the table is not refreshed.
	 */
	public void setCompleteModeWithoutUpdateData() {
		_calibrationButton.setTag(completeMode);
	}
}
