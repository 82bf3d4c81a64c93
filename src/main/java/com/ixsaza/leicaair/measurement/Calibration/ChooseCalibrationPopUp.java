/*
 * Shows a pop-up listing the calibrations from MeasurementUtils.measurementContext, plus an extra
 * "no calibration" row, and lets the user pick one. Tapping a row makes that calibration the only
 * selected one, pushes the list to DeviceUtils, and redraws the measurement view. It then asks the
 * LiveFragment to capture a picture and closes the dialog. Cancel only closes the dialog. The
 * adapter adds the extra row to the list returned by getCalibrationSettingsList, so
 * removeNoCalibrationOption runs after each path to strip entries with that name from the list the
 * same call returns.
 */
package com.ixsaza.leicaair.measurement.Calibration;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IListListener;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.LiveFragment;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import java.util.ArrayList;
import java.util.List;

public class ChooseCalibrationPopUp extends TransparentBasePopUp<String>{
	ListView listView;
	LiveFragment liveFragment;
	/**
	 * Set to true only when Cancel closes the dialog.
	 */
	boolean isFromControl = false;
	/**
	 * Set to true once a row has been picked.
	 */
	boolean isChecked = false;
	
	public ChooseCalibrationPopUp(Context context, LiveFragment liveFragment, View v, IOkCancelListener<String> listener){
		super(context, R.layout.choose_calibration, v, listener);
		this.liveFragment = liveFragment;
		// The list view must be found before populateUI runs, because populateUI sets its adapter
		// and reads its items.
		listView = (ListView) _layoutView.findViewById(R.id.calibration_list);
		populateUI();
		setAllowTouchOutside(false);
	}
	
	public void populateUI(){
		final ArrayList<String> nameList = getCalibrationNameList();
		
		TextView noCalibrationText = (TextView) _layoutView.findViewById(R.id.noCalibration);
		Button cancelBtn = (Button) _layoutView.findViewById(R.id.calibration_cancel);
		
		// nameList always ends with the appended no-calibration name, so a size above 1 means at
		// least one other name exists. An empty settings list gives a size of 1, which leaves the
		// notice visible.
		noCalibrationText.setVisibility(nameList.size() > 1 ? TextView.INVISIBLE : TextView.VISIBLE);
		
		// Clears any leftover no-calibration entry before the adapter adds its own.
		removeNoCalibrationOption();
	    CustomListAdapter adapter = new CustomListAdapter(_context, R.layout.custom_list, MeasurementUtils.measurementContext.getCalibrationSettingsList());
		adapter.listListener = new IListListener(){
			@Override
			public void notifyItemSelected(int position) {
				// position indexes the adapter rows, so the name is taken from the row itself.
				setCurrentCalibration(((CalibrationSettings) listView.getItemAtPosition(position)).getName());
				// This runs after setCurrentCalibration, so the selection flags and
				// MeasurementUtils.isCaptureNoCalibration are already updated when the capture
				// starts.
				capturePicture();

				isChecked = true;
				_dialog.dismiss();
				// Takes the row the adapter added back out of the list.
				removeNoCalibrationOption();
			}
		};

		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ArrayList<CalibrationSettings> settings = MeasurementUtils.measurementContext.getCalibrationSettingsList();
		// For each selected setting, looks up its position in nameList and passes that position to
		// setCheckTextViewChecked.
		for (int i = 0, size = settings.size(); i < size; i++) {
			if (settings.get(i).getIsSelected()) {
				setCheckTextViewChecked(nameList.indexOf(settings.get(i).getName()), true);
			}
		}
		
		//cancel button		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_dialog.dismiss();
				removeNoCalibrationOption();
				isFromControl = true;
			}
		});	
	}
	
	/**
	 * Walks by index and steps i back after each removal, so the element shifted into slot i is
	 * checked too. For example, with matching entries at 3 and 4, removing 3 moves the other one
	 * to 3, and i-- makes the loop test slot 3 again.
	 */
	void removeNoCalibrationOption(){
		ArrayList<CalibrationSettings> settingList = MeasurementUtils.measurementContext.getCalibrationSettingsList();
		for(int i=0; i<settingList.size(); i++){
			if(settingList.get(i).getName().equals(_context.getString(R.string.NoCalibration))){
				settingList.remove(i);
				i--;
			}
		}
	}
	
	void setCheckTextViewChecked(int position, boolean isChecked){
		// Positions at or beyond the list's count are ignored, and the item is changed only if it
		// is a CheckedTextView.
		if(position < listView.getCount()){
			Object element = listView.getItemAtPosition(position);
	        if (element instanceof CheckedTextView) {
	            ((CheckedTextView)element).setChecked(isChecked);
	        }
		}
	}
	
	void capturePicture(){
		if (liveFragment != null) {
			liveFragment.capturePicture(); 
		}
	}
	
	/**
	 * Names are de-duplicated in first-seen order, then the no-calibration name is appended as the
	 * last entry. For example, settings named A, B, A give [A, B, NoCalibration].
	 */
	ArrayList<String> getCalibrationNameList(){
		ArrayList<CalibrationSettings> calibrationList = MeasurementUtils.measurementContext.getCalibrationSettingsList();
		ArrayList<String> nameList = new ArrayList<String>();			
		for(CalibrationSettings settings : calibrationList){
			final String calibrationName = settings.getName();
			if(!nameList.contains(calibrationName)){
				nameList.add(calibrationName);
			}
		}
		//For no calibration option
		nameList.add(_context.getString(R.string.NoCalibration));
		return nameList;
	}
	
	void setCurrentCalibration(String calibrationName){
		final ArrayList<CalibrationSettings> settingsList = MeasurementUtils.measurementContext.getCalibrationSettingsList();
		// A real name clears every selected flag and then sets it only on the first setting with
		// that name. Choosing no calibration leaves all flags as they were and only sets
		// isCaptureNoCalibration.
		if(!calibrationName.equals(_context.getString(R.string.NoCalibration))){
			for (CalibrationSettings settings : settingsList) {
				settings.setIsSelected(false);
			}
			for (CalibrationSettings settings : settingsList) {
				if (settings.getName().equals(calibrationName)) {
					settings.setIsSelected(true);
					break;
				}
			}
			// Strips the no-calibration row before the list is handed to DeviceUtils.
			removeNoCalibrationOption();
			DeviceUtils.getInstance().updateCalibrationList(settingsList);
			MeasurementUtils.isCaptureNoCalibration = false;
		}
		else{
			MeasurementUtils.isCaptureNoCalibration = true;
		}
		
    	IMeasurementView mMeasurementView = DeviceUtils.getInstance().getMeasurementView();
    	if (mMeasurementView != null) {
    		// isCaptureMode is true only around these two calls to the measurement view and is
    		// reset to false straight after them.
    		MeasurementUtils.isCaptureMode = true;
			mMeasurementView.onMeasurementsUpdated();
			mMeasurementView.invalidateView();
			MeasurementUtils.isCaptureMode = false;
		}
	}
	
	/**
	 * No value is handed back, because the choice has already been applied by
	 * setCurrentCalibration.
	 */
	@Override
	public String getReturnObject() {
		return null;
	}
	
	/**
	 * Each row shows a setting's name and a checkbox that mirrors its selected flag. The
	 * constructor appends a no-calibration setting (magnification 1, transparent scale bar) to the
	 * list passed in when it finds no entry with that name.
	 */
	class CustomListAdapter extends ArrayAdapter<CalibrationSettings> {
	    IListListener listListener;

	    List<CalibrationSettings> items;
	    int layoutResourceId;
	    Context mContext;

	    public CustomListAdapter(Context context, int layoutResourceId, ArrayList<CalibrationSettings> data) {
	        super(context, layoutResourceId, data);
	        this.mContext = context;
	        this.layoutResourceId = layoutResourceId;
	        this.items = data;
	        
	        //For no calibration option
	        boolean isContained = false;
	        for(CalibrationSettings setting : data){
				if(setting.getName() == _context.getString(R.string.NoCalibration)){
					isContained = true;
					break;
				}
	        }	
	        if(!isContained){
	        	items.add(new CalibrationSettings(_context.getString(R.string.NoCalibration), 1, "1", "px", false, Color.TRANSPARENT));
	        }
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        if (row == null) {
	            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // A new row is inflated only when there is no convertView to reuse.
	            row = inflater.inflate(layoutResourceId, null);
	        }

	        if (items.get(position) != null) {
	            TextView textView = (TextView)row.findViewById(R.id.textView);
	            textView.setText(items.get(position).getName());
	            textView.setTextColor(Color.LTGRAY);
	            
	            CheckBox checkBox = (CheckBox)row.findViewById(R.id.list_CheckBox);
	            checkBox.setChecked(items.get(position).getIsSelected());
	            
	            //For no calibration option
		        if(textView.getText().toString().equals(_context.getString(R.string.NoCalibration))){           
		            // The no-calibration row is always shown unchecked, whatever its selected flag
		            // holds.
		            checkBox.setChecked(false);
		        }
	        }

	        // A fresh listener is set on every getView call, so a recycled row reports the
	        // position it shows now, not the one it was first built for.
	        row.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (listListener != null) {
	                    listListener.notifyItemSelected(position);
	                }
	            }
	        });
	        return row;
	    }
	}
}
