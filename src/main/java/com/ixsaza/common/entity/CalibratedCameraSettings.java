/*
 * Mutable holder that pairs a CameraSettings value with the name of the calibration it belongs to,
 * read and written through plain getters and setters.
 */
package com.ixsaza.common.entity;

public class CalibratedCameraSettings {
    CameraSettings cameraSettings;

    public CameraSettings getCameraSettings() {
        return cameraSettings;
    }

    public void setCameraSettings(CameraSettings cameraSettings) {
        this.cameraSettings = cameraSettings;
    }

    public String getCalibrationName() {
        return calibrationName;
    }

    public void setCalibrationName(String calibrationName) {
        this.calibrationName = calibrationName;
    }

    String calibrationName;

    /**
     * Leaves both fields null until the setters are called.
     */
    public CalibratedCameraSettings() {
        super();
    }

    public CalibratedCameraSettings(CameraSettings cameraSettings, String calibrationName) {
        this.cameraSettings = cameraSettings;
        this.calibrationName = calibrationName;
    }
}
