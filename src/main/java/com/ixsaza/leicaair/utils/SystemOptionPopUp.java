/*
 * Shows a settings popup with the app version, the AirClassManager's manu server address and a
 * camera-control toggle, all backed by state in the DeviceUtils singleton. The constructor wires
 * the listeners and then calls updateUI to fill the fields. onOk writes the edited address back
 * before delegating to the base onOk. Repeated taps on the version text switch logging to verbose,
 * and the toggle shows the inverse of lite mode.
 */
package com.ixsaza.leicaair.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixsaza.common.util.HttpUtils;
import com.ixsaza.common.util.ToastUtils;
import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.airclass.AirClassManager;

public class SystemOptionPopUp extends TransparentBasePopUp<Boolean> {
    final ToggleButton _isEnableCameraControl;
    final TextView _versionText;
    final TextView _manuServerText;
    public SystemOptionPopUp(Context context, View parent) {
        super(context, R.layout.system_option, parent, null);

        _isEnableCameraControl = (ToggleButton)_layoutView.findViewById(R.id.isEnableCameraControl);

        _versionText = (TextView) _layoutView.findViewById(R.id.txtVersion);
        _manuServerText = (TextView) _layoutView.findViewById(R.id.txtclassRoomServer);

        Activity activity = DeviceUtils.getInstance().getActivity();

        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = packageInfo.versionName;
            _versionText.setText(version);
            // Each tap counts up, and the twelfth since the last reset turns on verbose logging
            // and restarts the count. updateUI also clears the count whenever the popup is
            // refreshed.
            _versionText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    _debugClickCount++;
                    if(_debugClickCount>=12) {
                        DeviceUtils.getInstance().setLogLevel(DeviceUtils.LOG_Verbose);
                        _debugClickCount=0;

                        ToastUtils.showInfo(DeviceUtils.getInstance().getActivity(), "Debugging enabled!!");
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Checked means camera control is on, so lite mode is off. The listener is attached before
        // updateUI, so its initial setChecked can fire it and write back the lite-mode value that
        // was just read.
        _isEnableCameraControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    //enable
                    DeviceUtils.getInstance().setLiteMode(false);
                }else{
                    DeviceUtils.getInstance().setLiteMode(true);
                }
            }
        });
        updateUI();
    }

    public void updateUI(){
        _debugClickCount=0;
        AirClassManager airClassManager = DeviceUtils.getInstance().getAirClassManager();
        if(airClassManager != null) {
            String address = airClassManager.getManuServerAddress();
            // The port is appended only when it differs from the default, so the field reads as
            // host or host:port, the form onOk parses.
            if (airClassManager.getManuServerPort() != AirClassManager.Default_CLass_Server_Port) {
                address=address+":"+ airClassManager.getManuServerPort();
            }
            _manuServerText.setText(address);
        }
        _isEnableCameraControl.setChecked(!DeviceUtils.getInstance().isLiteMode());
    }

    /**
     * Instance initialisers run before the constructor body, so the count starts at 0 even though
     * it is declared here.
     */
    int _debugClickCount=0;
    /**
     * Parses the field into an IP address and a port, and text that does not parse clears the
     * server by storing an empty address and port -1. Nothing is saved when there is no
     * AirClassManager.
     */
    @Override
    protected void onOk() {
        AirClassManager airClassManager = DeviceUtils.getInstance().getAirClassManager();
        if(airClassManager != null){
            HttpUtils.URLObject urlObject = HttpUtils.parseUrlIPAddress(String.valueOf(_manuServerText.getText()));
            if(urlObject != null){
                airClassManager.setManuServer(urlObject.ipAddress, urlObject.port);
            }
            else {
                airClassManager.setManuServer("", -1);
            }
        }
        super.onOk();
    }

    /**
     * Returns true whatever settings were chosen.
     */
    @Override
    public Boolean getReturnObject() {
        return true;
    }
}
