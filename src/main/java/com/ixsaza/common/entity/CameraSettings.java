/*
 * Holds seven int camera parameters as a plain mutable bean: values go in through the full
 * constructor or the setters and come back unchanged through the getters, with no range checks.
 */
package com.ixsaza.common.entity;

/**
 * The seven camera parameters saved per calibration.
 */
public class CameraSettings {
    /**
     * Package-private, so code in this package can read and write the fields without the
     * accessors; after the no-argument constructor all seven are 0.
     */
    int brightness;
    int exposure;
    int gain;
    int contrast;
    int gamma;
    int saturation;
    int sharpness;

    public CameraSettings() {
        super();
    }

    /**
     * Note the argument order: saturation and sharpness come before gamma and contrast.
     */
    public CameraSettings(int brightness, int exposure, int gain, int saturation, int sharpness, int gamma, int contrast) {
        // Each argument goes to the field of its own name; passing values in field order instead
        // would put contrast into saturation, gamma into sharpness, saturation into gamma and
        // sharpness into contrast.
        this.brightness = brightness;
        this.exposure = exposure;
        this.gain = gain;
        this.saturation = saturation;
        this.sharpness = sharpness;
        this.gamma = gamma;
        this.contrast = contrast;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getGain() {
        return gain;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getGamma() {
        return gamma;
    }

    public void setGamma(int gamma) {
        this.gamma = gamma;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public int getSharpness() {
        return sharpness;
    }

    public void setSharpness(int sharpness) {
        this.sharpness = sharpness;
    }
}
