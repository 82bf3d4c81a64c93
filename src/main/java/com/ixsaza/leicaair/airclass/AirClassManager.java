/*
 * Keeps the client side of a classroom session: the list of reachable teacher servers, the saved
 * login details, and the single TCPSocketClient connection to a chosen server. login saves the
 * credentials, closes any earlier client and starts a new one. It registers itself as that
 * client's listener, so threadComplete can report a dropped connection to the
 * AirClassClientHandler. Two RoutingTimerTasks drive it: the heartbeat timer logs out when it
 * triggers, and the pulling timer queries annotations. Outgoing commands are sent only while
 * isLogin holds, that is, while the client thread is alive and has a non-empty cookie.
 */
package com.ixsaza.leicaair.airclass;

import android.graphics.Bitmap;

import com.ixsaza.common.entity.AsyncTaskHelperT;
import com.ixsaza.common.entity.RoutingTimerTask;
import com.ixsaza.common.util.CommunicationUtils;
import com.ixsaza.common.util.HttpUtils;
import com.ixsaza.common.util.PreferencesUtils;
import com.ixsaza.common.util.StringUtils;
import com.ixsaza.common.util.TCPUtils;
import com.ixsaza.common.util.TaskListener;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.serialization.CustomShapeDrawableJSonSerializer;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AirClassManager implements TaskListener,RoutingTimerTask.RoutingTimerTaskHandler {
	/**
	 * Preference keys for the last login and the manually entered server; they are written on
	 * change and read back in the constructor.
	 */
	static String PRE_KEY_AIRCLASS_CAMERANAME = "AirClass_Camera";
	static String PRE_KEY_AIRCLASS_DISPLAYNAME = "AirClass_Display";
	static String PRE_KEY_AIRCLASS_PASS = "AirClass_Pass";
	static String PRE_KEY_AIRCLASS_MANU_SERVER_ADDRESS="AirClass_Manu_Server_Address";
	static String PRE_KEY_AIRCLASS_MANU_SERVER_PORT="AirClass_Manu_Server_Port";


	/**
	 * Port used for the manual server until a positive port has been saved.
	 */
	public static int Default_CLass_Server_Port=8081;

	public static boolean isClassroomEnabled(){
		boolean ret = "AirLab".compareToIgnoreCase("AirLab")==0;
		return ret;
	}

	public interface AirClassClientHandler{
		void DisconnectedFromAirClassServer(Runnable task);
		void onServerListUpdated();
	}

	// 2: viewer, 3: teacher
	int mUserType = 2;

	TCPSocketClient _tcpClient;
	AirClassClientHandler _clientHandler;
	RoutingTimerTask _heartBeatTimer = new RoutingTimerTask(this,5000,15000);
	RoutingTimerTask _annotationPullingTimer = new RoutingTimerTask(this,5000,5000);
	/**
	 * Last time given to updateAnnotationPullingTime; it is sent as "time" in the next annotation
	 * query once it is non-empty.
	 */
	String _annotationTimeStamp = "";
	boolean _annotationSharingEnabled = false;

	ArrayList<AirTeacherServer> _serverList = new ArrayList<AirTeacherServer>();

	String _loginCameraName="",_loginDisplayName="",_loginPassword="",_manuServerAddress="",_currentCameraName="";
	int _manuServerPort = Default_CLass_Server_Port;
	boolean _isBlank = false;
	boolean _isBlack = false;

	Bitmap _blankImage=null,_blackImage=null;
	/**
	 * Loads both placeholder images at 1280x720, restores the saved login and manual server, and
	 * starts annotation pulling at once; queryAnnotationsFromServer does nothing until a login
	 * exists and sharing is enabled.
	 */
	public AirClassManager(){
		_blankImage = ImageFileUtils.loadImageFromResource(DeviceUtils.getInstance().getResources(),R.drawable.noimages,1280, 720);
		_blackImage = ImageFileUtils.loadImageFromResource(DeviceUtils.getInstance().getResources(),R.drawable.noimages_1,1280, 720);
		_loginCameraName = PreferencesUtils.getString(DeviceUtils.getInstance().getContext(), PRE_KEY_AIRCLASS_CAMERANAME,"");
		_loginDisplayName = PreferencesUtils.getString(DeviceUtils.getInstance().getContext(), PRE_KEY_AIRCLASS_DISPLAYNAME,"");
		_loginPassword = PreferencesUtils.getString(DeviceUtils.getInstance().getContext(), PRE_KEY_AIRCLASS_PASS,"");
		_manuServerAddress = PreferencesUtils.getString(DeviceUtils.getInstance().getContext(), PRE_KEY_AIRCLASS_MANU_SERVER_ADDRESS,"");
		_manuServerPort = PreferencesUtils.getInt(DeviceUtils.getInstance().getContext(), PRE_KEY_AIRCLASS_MANU_SERVER_PORT,_manuServerPort);
		enableAnnotationPulling(true);
	}

	@Override
	public void RoutingTimerTaskTiggered(RoutingTimerTask sender) {
		if (sender == _heartBeatTimer){
			enableHeartBeatMonitoring(false);
			logout();
		}else if (sender == _annotationPullingTimer){
			queryAnnotationsFromServer();
		}
	}

	public void enableHeartBeatMonitoring(boolean active)
	{
		_heartBeatTimer.enableRoutingTimerTask(active);
	}

	public void updateHeartBeat(){
		_heartBeatTimer.updateTimer();
	}

	public void enableAnnotationPulling(boolean active)
	{
		_annotationPullingTimer.enableRoutingTimerTask(active);
	}

	/**
	 * Stores the timestamp for the next queryAnnotationsFromServer and calls updateTimer on the
	 * pulling timer.
	 */
	public void updateAnnotationPullingTime(String timeStamp){
		_annotationPullingTimer.updateTimer();
		_annotationTimeStamp = timeStamp;
	}

	public void setAirClassClientHandler(AirClassClientHandler handler){
		_clientHandler = handler;
	}

	public Bitmap getBlankImage()
	{
		return _blankImage;
	}

	public Bitmap getBlackImage(){
		return _blackImage;
	}

	/**
	 * Raise-hand and blank report false while logged out even if the flag is set; isBlack below
	 * has no such login check.
	 */
	public boolean isRaiseHand(){
		return isLogin() && _isRaiseHand;
	}

	public void setRaiseHand(boolean isRaiseHand ){
		_isRaiseHand = isRaiseHand;
	}

	public boolean isBlank(){
		return isLogin() && _isBlank;
	}

	public boolean isBlack(){
		return _isBlack;
	}

	public boolean isAnnotationSharingEnabled(){
		return _annotationSharingEnabled;
	}

	public void enabledAnnotationSharing(boolean enabled){
		_annotationSharingEnabled = enabled;
	}

	public void setBlank(boolean blank){
		_isBlank = blank;
	}
			
	public void setBlack(boolean black){
		_isBlack = black;
	}

	public String getLoginCameraName(){
		return _loginCameraName;
	}

	public String getCurrentCameraName(){
		return _currentCameraName;
	}

	public void setCurrentCameraName(String cameraName){
		_currentCameraName = cameraName;
	}

	public String getLoginDisplayName(){
		return _loginDisplayName;
	}

	public String getLoginPassword(){
		return _loginPassword;
	}

	public List<AirTeacherServer> getServerList(){
		return _serverList;
	}

	public String getManuServerAddress(){
		return _manuServerAddress;
	}

	public int getManuServerPort(){
		return _manuServerPort;
	}

	/**
	 * Does nothing when the address matches case-insensitively and the port is unchanged or not
	 * positive, e.g. setManuServer("HOST", 0) with "host" saved. Otherwise it drops the old manual
	 * entry from the list (manual servers use the address as their name), saves the new address
	 * and any positive port, and pings the new server, which is listed only if it answers.
	 */
	public void setManuServer(String ip,int port){
		if (ip == null)ip="";
		if (_manuServerAddress.equalsIgnoreCase(ip) && (port <=0 || _manuServerPort == port)) return;
		if (!StringUtils.isEmpty(_manuServerAddress))
		{
			removeServer(_manuServerAddress,_manuServerAddress);
		}
		_manuServerAddress = ip;
		if (port > 0)	_manuServerPort = port;
		PreferencesUtils.putString(DeviceUtils.getInstance().getContext(), PRE_KEY_AIRCLASS_MANU_SERVER_ADDRESS,_manuServerAddress);
		PreferencesUtils.putInt(DeviceUtils.getInstance().getContext(), PRE_KEY_AIRCLASS_MANU_SERVER_PORT,_manuServerPort);
		pingManuServer();
	}

	/**
	 * The ping runs on a pool with 5000 passed as its limit; a reachable host is added under its
	 * IP as name, and an unreachable one is removed if listed.
	 */
	public void pingManuServer(){
		if (!StringUtils.isEmpty(_manuServerAddress) && _manuServerPort > 0)
		{
			AsyncTaskHelperT.executeOnPool(new TCPUtils.PingHostAsyncTask(new TCPUtils.IPingHostListener() {
				@Override
				public void onHostReachable(HttpUtils.URLObject object) {
					if (object.isReachable)
					{
						if (!isServerInList(null,object.ipAddress))
						{
							addServer(object.ipAddress, object.ipAddress, object.port);
						}
					}else{
						if (isServerInList(object.ipAddress,object.ipAddress))
						{
							removeServer(object.ipAddress,object.ipAddress);
						}
					}
				}
			},5000), new HttpUtils.URLObject[]{new HttpUtils.URLObject(_manuServerAddress, _manuServerPort)});
		}
	}

	/**
	 * Any entry with the same name or IP is removed first, without a UI refresh, so the list keeps
	 * one entry per server and the handler hears of the change once.
	 */
	public void addServer(String name,String ip,int port){
		removeServer(name, ip,false);
		_serverList.add(new AirTeacherServer(name,ip,port));
		if (_clientHandler != null) _clientHandler.onServerListUpdated();
	}

	/**
	 * Matches the name exactly and case-sensitively, unlike removeServer and isServerInList;
	 * returns null when nothing matches.
	 */
	public AirTeacherServer getServer(String name){
		for(AirTeacherServer server:_serverList){
			if (server.mName.equals(name)) return server;
		}
		return null;
	}

	public void removeServer(String name, String ip){
		removeServer(name, ip,true);
	}

	/**
	 * Removes only the first entry whose name matches case-insensitively, or whose IP matches when
	 * ip is non-null; the handler is notified only if an entry was removed and refreshUI is set.
	 */
	public void removeServer(String name, String ip,boolean refreshUI){
		int i = 0;
		while (i < _serverList.size()){
			AirTeacherServer server = _serverList.get(i);
			if (server.mName.compareToIgnoreCase(name) ==0 || (ip != null && server.mIp.compareToIgnoreCase(ip) == 0)){
				_serverList.remove(i);
				if (refreshUI && _clientHandler != null) _clientHandler.onServerListUpdated();
				break;
			}
			i++;
		}
	}

	/**
	 * A null or empty name skips the name test, so only the IP decides.
	 */
	public boolean isServerInList(String name, String ip){
		for(int i =0;i<_serverList.size();i++) {
			AirTeacherServer server = _serverList.get(i);
			if ((!StringUtils.isEmpty(name) && server.mName.compareToIgnoreCase(name) == 0) || server.mIp.compareToIgnoreCase(ip) == 0) {
				return true;
			}
		}
		return false;
	}
	
	public TCPSocketClient getAirClassClient(){
		return _tcpClient;
	}

	/**
	 * After threadComplete clears the cookie, this turns false even if the client thread is still
	 * running.
	 */
	public boolean isLogin(){
		return _tcpClient !=null && _tcpClient.isAlive() && !StringUtils.isEmpty(_tcpClient.getCookie());
	}

	/**
	 * Setting the user type also allows camera mode updates.
	 */
	public void setUseType(int type){
		mUserType = type;
		enableUpdateCameraMode(true);
	}

	public int getUseType(){
		return mUserType;
	}

	public boolean isTeacher(){
		return isLogin() && getUseType() == 3;
	}

	boolean _canUpdateCameraMode = false;
	boolean _isRaiseHand = false;
	public boolean canUpdateCameraMode(){
		return _canUpdateCameraMode;
	}

	public void enableUpdateCameraMode(boolean enabled){
		_canUpdateCameraMode = enabled;
	}

	@Override
	public void threadComplete(Runnable runner) {
		if (runner!=null && runner instanceof TCPSocketClient){
			if (runner == _tcpClient && _clientHandler != null && !StringUtils.isEmpty(_tcpClient.getCookie()))
			{
				_tcpClient.setCookie("");
				_clientHandler.DisconnectedFromAirClassServer(runner);
			}
		}
	}

	/**
	 * The listener is removed so the thread's own completion cannot report again, and
	 * threadComplete is called directly to report the disconnection now; close is queued behind
	 * any messages still waiting to be sent.
	 */
	void onLogout(){
		if (_tcpClient != null && _tcpClient.isAlive()) {
			_tcpClient.close();
			_tcpClient.removeListener(this);
			threadComplete(_tcpClient);
		}
	}

	public boolean isServerAvailable(){
		return getServerList().size() > 0;
	}

	/**
	 * Returns the newly started client; the login message and all traffic run on that client's
	 * thread.
	 */
	public TCPSocketClient login(String ip, int port, String camera, String display, String pass) {
		_loginCameraName= camera;
		_loginPassword = pass;
		_loginDisplayName = display;
		PreferencesUtils.putString(DeviceUtils.getInstance().getContext(),PRE_KEY_AIRCLASS_CAMERANAME,_loginCameraName);
		PreferencesUtils.putString(DeviceUtils.getInstance().getContext(),PRE_KEY_AIRCLASS_DISPLAYNAME,_loginDisplayName);
		PreferencesUtils.putString(DeviceUtils.getInstance().getContext(),PRE_KEY_AIRCLASS_PASS,_loginPassword);

		onLogout();
		_tcpClient = new TCPSocketClient(ip, port, camera, display, pass);
		_tcpClient.addListener(this);
		_tcpClient.start();
		return getAirClassClient();
	}
	
	/**
	 * Command 3 takes its cookie before onLogout clears it, and close is queued on the same
	 * sender, so the command is written before the socket closes.
	 */
	public void logout(){
		if (isLogin()){
			_tcpClient.sendMessage(CommunicationUtils.createCommandObject(3),true);
			onLogout();
		}
	}

	/**
	 * Builds command 15 with the local camera server's name as "from", then serializes the current
	 * drawing shapes into the same object before sending.
	 */
	public void sendAnnoationsToServer(){
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server ==null)return ;
		if (isLogin() && isAnnotationSharingEnabled()) {
			JSONObject jsonObject = CommunicationUtils.createCommandObject(15);
			try {
				jsonObject.put("from", server.getServerName());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			jsonObject = CustomShapeDrawableJSonSerializer.writeDrawables(DrawingModel.getInstance().getShapes(),jsonObject);
			getAirClassClient().sendMessage(jsonObject, true);
		}
	}

	/**
	 * Command 22 asks for annotations; "time" is added only after a timestamp has been stored, so
	 * the first query carries none.
	 */
	public void queryAnnotationsFromServer(){
		if (isLogin() && isAnnotationSharingEnabled()){
			try {
				JSONObject jsonObject = CommunicationUtils.createCommandObject(22);
				ICameraServer server = DeviceUtils.getInstance().getCameraServer();
				if (server ==null)return ;
				jsonObject.put("from", server.getServerName());
				if (!StringUtils.isEmpty(_annotationTimeStamp))jsonObject.put("time",_annotationTimeStamp);
				getAirClassClient().sendMessage(jsonObject, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends nothing when not logged in.
	 */
	public void sendCommand(int command){
		if (isLogin()){
			getAirClassClient().sendMessage(CommunicationUtils.createCommandObject(command),true);
		}
	}

	/**
	 * Entries are matched by name or IP; for manually entered servers both hold the address.
	 */
	public final class AirTeacherServer{
		public AirTeacherServer(String name,String ip,int port){
			mName = name;
			mIp = ip;
			mPort = port;
		}

		public String mName,mIp;
		public int mPort;
	}
}
