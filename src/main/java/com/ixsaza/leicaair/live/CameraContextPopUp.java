/*
 * Shows a small context menu for one camera, anchored to a view. Its edit button opens a
 * CameraManagerPopUp prefilled with the name, address and stream URL given to the constructor,
 * then ends this menu with stop(). When the manager popup's OK fires, the edited info and the
 * original values go to the drawer callback. The menu's return object is the camera name.
 */
package com.ixsaza.leicaair.live;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.R;

public class CameraContextPopUp extends TransparentBasePopUp<String> {
    CameraSelectionDrawer.CameraSelectionDrawerCallback _callback;
    Button _btnEdit;
    String _cameraName;
    String _ipAddress;
    String _streamURL;
    CameraManagerPopUp _cameraManagerPopUp;

    public CameraContextPopUp(CameraSelectionDrawer.CameraSelectionDrawerCallback callback, Context context, View anchor, IOkCancelListener<String> callbackListener , String cameraName, String ipAddress, String streamURL) {
        super(context, R.layout.camera_context_menu, anchor, callbackListener);
        _cameraName = cameraName;
        _ipAddress = ipAddress;
        _streamURL = streamURL;
        _callback = callback;

        // The edit button is optional in the layout; without it the menu has no action.
        _btnEdit = (Button) _layoutView.findViewById(R.id.btnEdit);
        if (_btnEdit != null)
            _btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The manager popup is created on the first click and reused afterwards, and
                    // it is refilled with the same constructor values each time.
                    if (_cameraManagerPopUp == null)
                        _cameraManagerPopUp = new CameraManagerPopUp(_context, _anchor, new IOkCancelListener<CameraServerInfo>() {
                            @Override
                            public boolean onCancel(IOkCancelUI action) {
                                //nothing to do
                                return false;
                            }

                            @Override
                            public boolean onOk(IOkCancelUI action, CameraServerInfo cameraServerInfo) {
                                if (_callback != null)
                                    _callback.updateCameraInfo(cameraServerInfo, _cameraName, _ipAddress, _streamURL);
                                return true;
                            }
                        });
                    if (_cameraManagerPopUp != null) {
                        _cameraManagerPopUp.setCameraInfo(_cameraName, _ipAddress, _streamURL);
                        _cameraManagerPopUp.show();
                    }
                    // The menu ends right after the manager popup has been shown.
                    stop();
                }
            });
    }

    @Override
    public String getReturnObject() {
        return _cameraName;
    }

    @Override
    public void show() {
        // Passes the anchor's measured width plus 10 and its negated measured height; an anchor
        // measured at 120 by 40 gives (130, -40).
        show(_anchor.getMeasuredWidth() + 10, -_anchor.getMeasuredHeight());
    }
}
