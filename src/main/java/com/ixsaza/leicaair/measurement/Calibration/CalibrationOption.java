/*
 * Lists the three choices for how calibration is handled; the enum itself holds no behavior.
 */
package com.ixsaza.leicaair.measurement.Calibration;

public enum CalibrationOption {
	ALWAYS_ASK,
	USE_EXISTING,
	NO_CALIBRATION
}
