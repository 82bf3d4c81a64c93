/*
 * Plain holder pairing a camera name and server IP with a thumbnail bitmap and its timestamp.
 */
package com.ixsaza.leicaair.live;

import android.graphics.Bitmap;

import java.util.Date;

public class CameraThumbnail {
	public String CameraName;
	public String ServerIp;
	public Bitmap ThumbnailImage;
	public Date TimeStamp;
}
