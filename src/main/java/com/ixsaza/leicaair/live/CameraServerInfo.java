/*
 * Holds the connection settings for one camera server: its name, IP, API port and path, plus the
 * stream protocol, port, path and proxy path used for its live feed. The constructors set only
 * identity and API fields, so the stream fields start at fixed defaults. Those defaults are later
 * replaced either by setDMShareDefaultInfo or by handleJsonResolver, which reads a JSON response.
 * The URL helpers combine the IP and API port with fixed or stored paths.
 */
package com.ixsaza.leicaair.live;

import com.ixsaza.common.util.JSONUtils;

public class CameraServerInfo {

	private int _version = 1;
	public String _streamProtocol = "http";
	public String _streamPort = "8085";
	public String _streamPath = "/live";
	public String _streamProxyPath = "";

	private String _name;
	private String _IP;

	private String _pathAPI;

	private String _portAPI;

	private boolean _isCustom;

	/**
	 * Package-visible and left null by the five- and four-argument constructors until setID is
	 * called.
	 */
	String _ID;

	public CameraServerInfo(String name, String IP, String portAPI, String pathAPI, String ID, boolean isCustom) {
		_name = name;
		_IP = IP;
		_pathAPI = pathAPI;
		_portAPI = portAPI;
		_isCustom = isCustom;
		_ID = ID;
	}
	
	public CameraServerInfo(String name, String IP, String portAPI, String pathAPI, boolean isCustom) {
		_name = name;
		_IP = IP;
		_pathAPI = pathAPI;
		_portAPI = portAPI;
		_isCustom = isCustom;
	}

	public CameraServerInfo(String name, String IP, String portAPI, String pathAPI) {
		this(name, IP, portAPI, pathAPI, false);
	}

	public String getName() {
		return _name;
	}

	public String getIP() {
		return _IP;
	}

	public String getPathAPI() {
		return _pathAPI;
	}

	public String getPortAPI() {
		return _portAPI;
	}

	public int getVersion() {
		return _version;
	}

	public String getStreamProtocol() {
		return _streamProtocol;
	}

	public String getStreamPort() {
		return _streamPort;
	}

	public String getStreamPath() {
		return _streamPath;
	}

	public String getProxyStreamPath() { return _streamProxyPath; }

	public void setProxyStreamPath(String proxyStreamPath) {
		_streamProxyPath = proxyStreamPath;
	}

	public boolean getIsCustom() {
		return _isCustom;
	}

	public String getID() {
		return _ID;
	}
	
	
	public void setVersion(int version) {
		_version = version;
	}

	public void setStreamProtocol(String streamProtocol) {
		_streamProtocol = streamProtocol;
	}

	public void setStreamPort(String streamPort) {
		_streamPort = streamPort;
	}

	public void setStreamPath(String streamPath) {
		_streamPath = streamPath;
	}

	public void setAPIPath(String path) {
		_pathAPI = path;
	}

	public void setIsCustom(boolean isCustom) {
		_isCustom = isCustom;
	}

	public void setID(String ID) {
		_ID = ID;
	}

	/**
	 * Resets the stream settings to defaults and reuses the current API port as the stream port;
	 * the proxy path, name, IP and API port are kept.
	 */
	public void setDMShareDefaultInfo() {
		setVersion(1);
		setStreamProtocol("http");
		setStreamPort(getPortAPI());
		setStreamPath("/live");
		setAPIPath("/");
	}

	/**
	 * Defaults are set first so that each key missing from the response keeps a known value. The
	 * proxy path, API port, name and IP instead fall back to their current values.
	 */
	public void handleJsonResolver(String response) {
		// default value
		_version = 1;
		_streamProtocol = "http";
		// The stream port default is taken from the API port before api_port is parsed, so a new
		// api_port in the same response does not become the default stream port.
		_streamPort = getPortAPI();
		_streamPath = "/live";
		_pathAPI = "/";

		// Now parse json value
		_version       = JSONUtils.getInt(response, "version", _version);
		_streamProtocol = JSONUtils.getString(response, "stream_type", _streamProtocol);
		_streamPort     = JSONUtils.getString(response, "stream_port", _streamPort);
		_streamPath     = JSONUtils.getString(response, "stream_path", _streamPath);
		_streamProxyPath     = JSONUtils.getString(response, "rtsp_proxy", _streamProxyPath);

		_pathAPI        = JSONUtils.getString(response, "api_path", _pathAPI);
		_portAPI        = JSONUtils.getString(response, "api_port", _portAPI);

		_name     = JSONUtils.getString(response, "name", _name);
		_IP     = JSONUtils.getString(response, "ip", _IP);
	}

	public String getBaseURL() {
		return "http://" + getIP() + ":" + getPortAPI();
	}

	public String getCameraIDURL(){
		return getBaseURL() + "/api/v1/camera/id_prod";
	}

	public String getAPIFullPath() {
		// The path is appended unchanged, so a pathAPI of "/" yields the base URL followed by "/".
		return getBaseURL() + getPathAPI();
	}


}
