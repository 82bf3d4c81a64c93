/*
 * Stores a new thumbnail on a server's camera model and on its server model, then tells an
 * optional handler which server and camera changed so the display can refresh.
 */
package com.ixsaza.leicaair.live;

import android.graphics.Bitmap;

import com.ixsaza.leicaair.live.cameraserver.ICameraServer;

public class CameraThumbnailFactory {
	
	CameraThumbnailHandler mThumbnailHandler;
	
	public interface CameraThumbnailHandler {
		public void onThumbnailUpdated(ICameraServer server, String id);
	}
	
	public void setThumbnailHandler(CameraThumbnailHandler handler) {
		mThumbnailHandler = handler;
	}
	
	
	/**
	 * A null model is skipped. The handler is still called even when both models are null.
	 * setBitmap also stamps the current time, which ListObjectModel uses to judge freshness.
	 */
	public void setCameraThumbnail(ICameraServer server, String cameraId, Bitmap bitmap) {
		ListObjectModel cameraModel =  server.getCameraModel(cameraId);
		if (cameraModel != null) {
			cameraModel.setBitmap(bitmap);
		}
		ListObjectModel cameraServerModel = server.getCameraServerModel();
		if (cameraServerModel != null) {
			cameraServerModel.setBitmap(bitmap);
		}
		
		if (mThumbnailHandler != null) {
			mThumbnailHandler.onThumbnailUpdated(server, cameraId);
		}
	}

}
