/*
 * Adds an HTTP JSON control channel on top of RTSP streaming for auto exposure and white balance.
 * Switching cameras sends a "camstate" request. Setting the AE or white-balance parameter stores
 * the value locally and sends it as a request. Replies to camstate, ae and wb requests are parsed
 * for the "ae" and "wb" flags, which are copied into the parameters, and a context that implements
 * ICameraParameterHandler is told which ids changed. The request key "wb" corresponds to the
 * parameter name "awb" in the base lookups.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import android.content.Context;

import com.ixsaza.common.entity.JsonBaseTask;
import com.ixsaza.common.entity.RequestType;
import com.ixsaza.common.util.HttpUtils;
import com.ixsaza.common.util.JSONUtils;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.CameraServerInfo;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DMshareCameraServer extends RtspCameraServer {
    public static final String JSON_REQUEST_CAMERASTATE = "camstate";
    public static final String CAM_PARAM_STR_WB = "wb";

    public DMshareCameraServer(CameraServerInfo CameraServerInfo){
        super(CameraServerInfo);
    }

    /**
     * The state request goes out before the base switch, so the reply later refreshes the AE and
     * white-balance flags.
     */
    @Override
    protected void onCameraSwitched(int position){
        sendRestfulRequest(JSON_REQUEST_CAMERASTATE);
        super.onCameraSwitched(position);
    }


    /**
     * The white-balance action id is sent under the short key "wb"; every other id uses the base
     * mapping.
     */
    public String getCameraParaString(int id){
        if (id == R.id.action_imagedit_awb_all)
            return CAM_PARAM_STR_WB;
        else
            return getCameraParameterString(id);
    }

    /**
     * The "wb" key is looked up under the base name "awb", so a reply field maps back to the same
     * id that getCameraParaString turned into "wb".
     */
    public int getCameraParaFromString(String paraString){
        if (paraString == CAM_PARAM_STR_WB)
            paraString = "awb";
        return getCameraParameterFromString(paraString);
    }

    @Override
    public ICameraServer.CameraParaValue getCameraParameter(String paraString){
        if (paraString == CAM_PARAM_STR_WB)
            paraString = "awb";
        return super.getCameraParameter(paraString);
    }

    /**
     * For AE and white balance the value is stored in the local parameter first and then sent, for
     * example wb with v=1, as a request named after the key; a missing parameter sends nothing.
     * Other ids go to the base class.
     */
    @Override
    public void setCameraParameter(int paraID, int value) {
        if (paraID == R.id.action_imagedit_ae || paraID == R.id.action_imagedit_awb_all) {
            ICameraServer.CameraParaValue cameraPara = getCameraParameter(paraID);
            if(cameraPara != null){
                cameraPara.value = value;
                String paraString = getCameraParaString(paraID);
                new JsonBaseTask(HttpUtils.appendParaToUrl(paraString, "v", "" + value), getAPIFullPath()).executeOnPool(this);
            }
        }
        else {
            super.setCameraParameter(paraID, value);
        }

    }



    /**
     * Only a non-empty reply to a camstate, ae… or wb… request is handled here; any other request
     * or an empty reply goes to the base class.
     */
    @Override
    public void processFinish(String request, String result){
        if(result != null && !result.equals("")){
            if(request.equals(JSON_REQUEST_CAMERASTATE) || request.startsWith("ae") || request.startsWith("wb")){
                String activeCamera = JSONUtils.getString(result, "camera", "");
                boolean islive = JSONUtils.getBoolean(result,"islive",false);
                if (_cameraList.contains(activeCamera)) {
                    int activeIndex = _cameraList.indexOf(activeCamera);
                }

                String[] names = {"ae","wb"};
                for(String name : names){
                    // A flag that is true gives 1, and a flag that is false or absent gives 0; for
                    // example {"ae":true} sets ae to 1 and wb to 0.
                    int value = JSONUtils.getBoolean(result,name,false) ? 1 :0;
                    this.getCameraParameter(name).value = value;
                    // The context is fetched for each flag, and the handler is called with the
                    // parameter id from getCameraParaFromString.
                    Context activity = DeviceUtils.getInstance().getContext();
                    if(activity instanceof ICameraServer.ICameraParameterHandler){
                        ((ICameraServer.ICameraParameterHandler) activity).onParameterUpdated(getCameraParaFromString(name));
                    }
                }
                return;
            }
        }
        super.processFinish(request, result);
    }

    /**
     * Sends a PUT of {"reset":"1"} under the request name "reset", which processFinish passes on
     * to the base class.
     */
    @Override
    public void resetCameraParameters(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("reset","1");
            new JsonBaseTask("reset",getAPIFullPath(), RequestType.Put,jsonObject.toString()).executeOnPool(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
