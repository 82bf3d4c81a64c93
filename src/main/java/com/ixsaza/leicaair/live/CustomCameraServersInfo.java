/*
 * Keeps an in-memory list of user-added camera servers and converts it to and from a JSON string.
 * The root key "CustomServersInfo" holds an array of server objects. toJson writes name, IP, API
 * port and path, the custom flag, version and stream settings, and fromJson rebuilds the list from
 * those keys. The proxy path and ID are not written, so they do not survive a round trip.
 */
package com.ixsaza.leicaair.live;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomCameraServersInfo {

	private ArrayList<CameraServerInfo>  _listCustomServer = new ArrayList<CameraServerInfo>();

	/**
	 * Names are not checked, so duplicates can be added; call contains first to avoid them.
	 */
	public void add(CameraServerInfo object){
		_listCustomServer.add(object);
	}

	public void remove(String name){
		// Walks backwards so that removing index i does not shift entries still to be visited, and
		// removes every entry with a matching name.
		for (int i = _listCustomServer.size()-1; i >= 0; i--) {
			if (_listCustomServer.get(i).getName().equals(name))
			{
				_listCustomServer.remove(i);
			}
		}
	}

	public int getSize(){
		return _listCustomServer.size();
	}

	/**
	 * An out-of-range position returns null instead of throwing.
	 */
	public CameraServerInfo getObjectAt(int position){
		if (position < 0 || position >= _listCustomServer.size())
			return null;
		else {
			return _listCustomServer.get(position);
		}
	}

	public boolean contains(String name){
		for (int i = 0; i < _listCustomServer.size(); i++) {
			if (_listCustomServer.get(i).getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public String toJson(){
		try {
			JSONObject jsonRoot = new JSONObject();

			// The list of server info.
			JSONArray jsonObjects = new JSONArray();

			for(CameraServerInfo item : _listCustomServer){

				JSONObject serverObject = new JSONObject();

				serverObject.put("name",item.getName());
				serverObject.put("ip",item.getIP());
				serverObject.put("portAPI",item.getPortAPI());
				serverObject.put("pathAPI",item.getPathAPI());
				serverObject.put("isCustom",item.getIsCustom());
				serverObject.put("version",item.getVersion());
				serverObject.put("streamProtocol",item.getStreamProtocol());
				serverObject.put("streamPort",item.getStreamPort());
				serverObject.put("streamPath",item.getStreamPath());

				jsonObjects.put(serverObject);
			}

			jsonRoot.put("CustomServersInfo",jsonObjects);

			return jsonRoot.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void fromJson(String json){
		try {
			// An empty string leaves the current list untouched; a null argument throws
			// NullPointerException, which is not caught here.
			if (!json.equals("")) {
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonArray = jsonObject.getJSONArray("CustomServersInfo");
				// The list is cleared only after the array is found, so a missing root key keeps
				// the old entries. A bad entry later in the loop leaves the list only partly
				// rebuilt.
				_listCustomServer.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject serverObject = jsonArray.getJSONObject(i);
					String name = serverObject.getString("name");
					String ip = serverObject.getString("ip");
					String portAPI = serverObject.getString("portAPI");
					String pathAPI = serverObject.getString("pathAPI");
					boolean isCustom = serverObject.getBoolean("isCustom");
					int version = serverObject.getInt("version");
					// The stream fields are optional and become "" when absent, replacing the
					// constructor defaults "http", "8085" and "/live".
					String streamProtocol = serverObject.optString("streamProtocol", "");
					String streamPort = serverObject.optString("streamPort","");
					String streamPath = serverObject.optString("streamPath","");

					CameraServerInfo serverInfo = new CameraServerInfo(name, ip, portAPI, pathAPI, isCustom);
					serverInfo.setVersion(version);
					serverInfo.setStreamProtocol(streamProtocol);
					serverInfo.setStreamPort(streamPort);
					serverInfo.setStreamPath(streamPath);
					_listCustomServer.add(serverInfo);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
