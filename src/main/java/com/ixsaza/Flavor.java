/*
 * Holds the app's fixed display and class-name strings as constants.
 */
package com.ixsaza;

public class Flavor {
    public static final String APP_NAME = "AirLab";
    public static final String APP_CLASS_NAME = "Airclass";
    public static final String APP_TEACH_NAME = "Airteach";
}
