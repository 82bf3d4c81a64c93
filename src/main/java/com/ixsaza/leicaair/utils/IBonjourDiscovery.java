/*
 * Contract for a discovery service of one service type that reports resolved and lost services and
 * camera updates to a listener given to Start, stopped with Stop.
 */
package com.ixsaza.leicaair.utils;

import com.ixsaza.leicaair.live.CameraServerInfo;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;

public interface IBonjourDiscovery {

	/**
	 * Callbacks for a service resolved or lost, a camera resolved with its IP address and whether
	 * it is on the current Wi-Fi, and a camera list change.
	 */
	public interface onDiscoveryStatusListener {
		public  void onDiscoveryResolved(final String type, final String name, final String host, final int port);
		public  void onDiscoveryLost(final String type, final String name);
		public  void onCameraResolved (final String ipAddress, final CameraServerInfo info, final boolean inCurrentWifi);
		public  void onCameraListUpdated(ICameraServer cam);
	}
	public void Start(onDiscoveryStatusListener listener);
	public void Stop(final boolean keepOrderedList );
	public void onServiceDiscovered(final String name,final String regType,
			final String domain, final int port);
	public void onCameraListUpdated(ICameraServer cam);
	public void QueryCameraVersionInfo(CameraServerInfo camera);
	
    final class BonjourDiscoveryFactory {
        /**
         * Each call returns a new BonjourDiscovery for the given service type.
         */
        public static IBonjourDiscovery createBonjourDiscoveryService(final String serviceType){
        	return new BonjourDiscovery(serviceType);
        }
    }
	
}
