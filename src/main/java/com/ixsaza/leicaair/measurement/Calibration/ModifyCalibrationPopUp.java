package com.ixsaza.leicaair.measurement.Calibration;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Edits the name, length, unit and scale bar colour of the calibration being modified, while the
 * calibration line on the image shows the length being calibrated. OK takes the magnification from
 * the line's screen length. A touch outside closes the popup so the line can be dragged; the edits
 * are then kept as the temporary calibration, and the calibration button reopens the popup.
 */
public class ModifyCalibrationPopUp extends TransparentBasePopUp<CalibrationSettings> {
	/**
	 * The buttons of the units CalibrationConversionUtil converts; each one's text is its unit.
	 */
	static final int[] unitButtonIds = {R.id.inchUnit_Button, R.id.mmUnit_Button, R.id.nmUnit_Button,
			R.id.cmUnit_Button, R.id.mUnit_Button, R.id.milsUnit_Button, R.id.umUnit_Button};

	final CalibrationPopUp _parent;
	/**
	 * A copy, so edits reach the calibration list only through OK.
	 */
	final CalibrationSettings _calibrationSettings;
	final EditText _editName;
	final EditText _editLength;
	final TextView _editUnit;
	final View _editColor;
	ArrayList<Integer> _scaleBarColors = new ArrayList<Integer>();
	String _unit;
	int _scaleBarColor;
	boolean _isDuplicatedName;

	public ModifyCalibrationPopUp(CalibrationPopUp parent, CalibrationSettings calibrationSettings, Context context,
			int layoutId, View anchor, IOkCancelListener<CalibrationSettings> listener) {
		super(context, layoutId, anchor, listener);
		_parent = parent;
		_calibrationSettings = new CalibrationSettings(calibrationSettings.getName(), calibrationSettings.getMagnification(),
				calibrationSettings.getLength(), calibrationSettings.getUnit(), calibrationSettings.getIsSelected(),
				calibrationSettings.getScaleBarColor());
		_editName = (EditText) _layoutView.findViewById(R.id.calibration_edit_name);
		_editLength = (EditText) _layoutView.findViewById(R.id.calibration_edit_length);
		_editUnit = (TextView) _layoutView.findViewById(R.id.calibration_edit_unit);
		_editColor = _layoutView.findViewById(R.id.calibration__edit_color);
		// Same colour cycle as the display options: green, black, red, white.
		_scaleBarColors.add(Color.GREEN);
		_scaleBarColors.add(Color.BLACK);
		_scaleBarColors.add(Color.RED);
		_scaleBarColors.add(Color.WHITE);

		_editName.setText(_calibrationSettings.getName());
		_editLength.setText(CalibrationConversionUtil.convertToFourDigit(_calibrationSettings.getLength()));
		setUnit(_calibrationSettings.getUnit());
		setScaleBarColor(_calibrationSettings.getScaleBarColor());
		updateCalibrationBarLength();

		_editLength.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCalibrationBarLength();
			}
		});
		_editUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUnitChooser();
			}
		});
		_editColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = _scaleBarColors.indexOf(_scaleBarColor);
				setScaleBarColor(_scaleBarColors.get((index + 1) % _scaleBarColors.size()));
			}
		});
		_dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// OK and Cancel set COMPLETED before they close the popup, so here it was closed by
				// a touch outside: keep the edits and let the calibration button reopen it.
				if (MeasurementUtils.measurementContext.getCalibrationModifyStatus() == CalibrationModifyStatus.MODIFYING) {
					MeasurementUtils.measurementContext.setTempCalibrationSettings(_calibrationSettings);
					_parent.updateTempCalibration(getName(), getLength(), _unit, _scaleBarColor);
					_parent.changeIconToConfirm();
				}
			}
		});
	}

	String getName() {
		return _editName.getText().toString().trim();
	}

	String getLength() {
		return _editLength.getText().toString().trim();
	}

	boolean isLengthValid() {
		try {
			return Double.parseDouble(getLength()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	void setUnit(String unit) {
		_unit = unit;
		_editUnit.setText(unit);
	}

	void setScaleBarColor(int color) {
		_scaleBarColor = color;
		_editColor.setBackgroundColor(color);
		DrawingModel.getInstance().setCalibrationBarColor(color);
		invalidateMeasurementView();
	}

	/**
	 * The calibration line is labelled with the length being typed, as long as it is a number.
	 */
	void updateCalibrationBarLength() {
		if (isLengthValid()) {
			DrawingModel.getInstance().setCalibrationBarLengthValue(getLength());
			invalidateMeasurementView();
		}
	}

	void invalidateMeasurementView() {
		IMeasurementView measurementView = DeviceUtils.getInstance().getMeasurementView();
		if (measurementView != null) {
			measurementView.invalidateView();
		}
	}

	/**
	 * Shows the seven units under the unit field. While it is open this popup ignores outside
	 * touches, or a touch on the chooser would close it.
	 */
	void showUnitChooser() {
		View chooserView = LayoutInflater.from(_context).inflate(R.layout.choose_unit, null);
		chooserView.setBackgroundResource(R.drawable.rounded_shape);
		final PopupWindow unitChooser = new PopupWindow(chooserView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int id : unitButtonIds) {
			chooserView.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setUnit(((TextView) v).getText().toString());
					unitChooser.dismiss();
				}
			});
		}
		unitChooser.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (_dialog != null) {
					_dialog.setOutsideTouchable(true);
					_dialog.update();
				}
			}
		});
		_dialog.setOutsideTouchable(false);
		_dialog.update();
		unitChooser.showAsDropDown(_editUnit);
	}

	/**
	 * The name must not be empty or belong to another calibration, and the length must be a
	 * positive number.
	 */
	@Override
	public boolean checkInputValid() {
		_isDuplicatedName = false;
		String name = getName();
		if (name.isEmpty() || !isLengthValid()) {
			return false;
		}
		// The entry being modified is the one highlighted in the calibration list.
		CalibrationSettings modified = _parent.getCurrentCalibrationSettings();
		for (CalibrationSettings settings : MeasurementUtils.measurementContext.getCalibrationSettingsList()) {
			if (settings != modified && settings.getName().equals(name)) {
				_isDuplicatedName = true;
				return false;
			}
		}
		return true;
	}

	@Override
	public void showInvalidInputMessage() {
		if (_isDuplicatedName) {
			Toast.makeText(_context, _context.getString(R.string.CalibrationDuplicatedName_, getName()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the fields into the edited settings. The magnification makes the typed length match
	 * the calibration line as it is now on screen.
	 */
	@Override
	public CalibrationSettings getReturnObject() {
		_parent.updateCalibration(_calibrationSettings, getName(), getLength(), _unit, _scaleBarColor);
		_calibrationSettings.setMagnification(CalibrationConversionUtil.getMagnification(Double.parseDouble(getLength()),
				DrawingModel.getInstance().getCalibrationBarLength(), _unit));
		return _calibrationSettings;
	}

	/**
	 * The listener's answer is ignored: a valid OK always saves the calibration and returns to the
	 * calibration list.
	 */
	@Override
	protected void onOk() {
		if (!checkInputValid()) {
			showInvalidInputMessage();
			return;
		}
		CalibrationSettings calibrationSettings = getReturnObject();
		MeasurementUtils.measurementContext.setTempCalibrationSettings(calibrationSettings);
		// Set before the list is updated, so the current calibration is read from the list again
		// and the calibration list is saved when its popup closes.
		MeasurementUtils.measurementContext.setCalibrationModifyStatus(CalibrationModifyStatus.COMPLETED);
		DrawingModel.getInstance().setIsShowCalibrationModifyBar(false);
		try {
			DrawingModel.getInstance().saveTempCalibration(DeviceUtils.getInstance().getTempCalibrationFilePath());
		} catch (IOException e) {
			LMSLog.e(e.getMessage());
		}
		if (_dialogListener != null) {
			_dialogListener.onOk(this, calibrationSettings);
		}
		_dialog.dismiss();
		_parent.modifyCalibration(calibrationSettings);
		_parent.setCompleteMode();
	}

	@Override
	protected void onCancel() {
		MeasurementUtils.measurementContext.setCalibrationModifyStatus(CalibrationModifyStatus.COMPLETED);
		DrawingModel.getInstance().setIsShowCalibrationModifyBar(false);
		super.onCancel();
		_parent.setCompleteModeWithoutUpdateData();
		_parent.showPopup();
	}
}
