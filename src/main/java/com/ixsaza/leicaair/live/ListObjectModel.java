/*
 * Wraps one camera server as a list row, giving it a display name, an address description, an icon
 * chosen by server type, and a thumbnail with the time it was set. Both time checks read the
 * TimeStamp that setBitmap stamps. compareTo sorts demo cameras first, then orders by
 * case-insensitive name.
 */
package com.ixsaza.leicaair.live;

import android.graphics.Bitmap;

import com.ixsaza.common.util.StringUtils;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.BonjourCameraServer;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCamera;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCameraStub;
import com.ixsaza.leicaair.live.cameraserver.unknowncamera.UnknownCameraServer;

import java.util.Calendar;
import java.util.Date;

public class ListObjectModel implements Comparable<ListObjectModel> {

	ICameraServer _cameraServer;
	public String _name;
	public Date TimeStamp;
	public Bitmap _iconBitmap;
	
	
	public ListObjectModel(ICameraServer cameraServer) {
		this(cameraServer, "");
	}

	public ListObjectModel(ICameraServer cameraServer, String name) {
		_cameraServer = cameraServer;
		_name = name;
	}
	
	public boolean isCameraActivated() {
		// Active if no thumbnail was ever set, or if the last one was set under 10 seconds ago;
		// one set 12 seconds ago gives false.
		return (TimeStamp == null) || (Calendar.getInstance().getTime().getTime() - TimeStamp.getTime()) < 10000;
	}
	
	public boolean needThumbnail() {
		// A refresh is needed when there is no bitmap or time, or when the thumbnail is older than
		// 5 seconds, which is inside the 10-second activity window.
		return (getBitmap() == null) || (TimeStamp == null) || (Calendar.getInstance().getTime().getTime() - TimeStamp.getTime()) > 5000;
	}
	
	

	public String getServerName() {
		return _cameraServer.getServerName();
	}
	
	/**
	 * Falls back to the server name when _name is null or empty.
	 */
	public String getName() {
		
		// Get name first 
		if (!StringUtils.isEmpty(_name)) {
			return _name;
		}
		
		return getServerName();
	}

	public int getIconId(){
		int iconId = R.drawable.ic_action_camera;

		if (_cameraServer instanceof BonjourCameraServer) {
			iconId =  R.drawable.ic_action_camera_ip_ok;
		}
		else if (_cameraServer instanceof UnknownCameraServer) {
			iconId =  R.drawable.ic_action_camera_ip_unknown;
		} 

		return iconId;
	}

	public String getDes(){
		String address = _cameraServer.getHostAddress();
		// Empty and loopback addresses give a blank description.
		if (StringUtils.isEmpty(address) || "127.0.0.1".equals(address)) {
			return "";
		}
		else {
			return address;
		}
	}
	
	public boolean isDemo() {
		return _cameraServer instanceof DemoCamera || _cameraServer instanceof DemoCameraStub;
	}


	public void setBitmap(Bitmap bmp) {
		_iconBitmap = bmp;
		TimeStamp = Calendar.getInstance().getTime();
	}

	public Bitmap getBitmap() {
		return _iconBitmap;
	}



	@Override
	public int compareTo(ListObjectModel another) {
		// A demo camera sorts before "Alpha"; between two non-demo models, "Alpha" sorts before
		// "beta" because both names are lowercased before comparing.
		if (isDemo() != another.isDemo()) {
			return isDemo() ? -1 : 1;
		}
		return getName().toLowerCase().compareTo(another.getName().toLowerCase());
	}	
}
