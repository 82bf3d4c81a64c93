package com.ixsaza.leicaair.measurement.Calibration;

/**
 * Different states of calibration setup
 * 
 *
 */
public enum CalibrationModifyStatus {
	MODIFYING, //modifying current calibration  
	COMPLETED  //current calibration setting is completed 
}
