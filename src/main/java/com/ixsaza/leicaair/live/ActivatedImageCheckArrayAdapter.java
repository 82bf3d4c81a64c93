/*
 * Renders one row per camera-list entry and reuses inflated rows through a view holder stored as
 * the row's tag. For each row it matches the entry's name against the device's camera server list
 * to decide whether the edit and delete buttons show. Edit opens a CameraManagerPopUp, and its OK
 * forwards the edited info to the drawer callback; delete asks the callback to remove the camera
 * by name. The icon depends on the camera-list image mode, the active tint on the entry's
 * activation state, and the check tint on the list view's checked positions.
 */
package com.ixsaza.leicaair.live;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.BonjourCameraServer;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.live.cameraserver.IPCamera;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCamera;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCameraStub;
import com.ixsaza.leicaair.utils.DeviceUtils;

import java.util.ArrayList;

public class ActivatedImageCheckArrayAdapter extends ImageCheckArrayAdapter {
    /**
     * View id of the active-status image inside the row, taken from the constructor's imgButtonId.
     */
    private int _activeIconId;
    private int _activeStatusColor;
    int _editCameraServerBtn;
    int _deleteCameraServerBtn;
    /**
     * Receives updateCameraInfo and removeCamera from the row buttons.
     */
    CameraSelectionDrawer.CameraSelectionDrawerCallback _callback;

    public ActivatedImageCheckArrayAdapter(CameraSelectionDrawer.CameraSelectionDrawerCallback drawerCallback, Context context, AbsListView listView, int rowViewId, int txtViewId, int desViewId, int imgViewId, int imgCheckId, int editCameraServerBtn, int deleteCameraServerBtn, int imgButtonId, int checkTintColor, int activeStatusColor, ListObjectModel[] objects) {
        super(context, listView, rowViewId, txtViewId, desViewId, imgViewId, imgCheckId, checkTintColor, objects);
        _activeIconId = imgButtonId;
        _activeStatusColor = activeStatusColor;
        _editCameraServerBtn = editCameraServerBtn;
        _deleteCameraServerBtn = deleteCameraServerBtn;
        _callback = drawerCallback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        ActivatedViewHolder viewHolder;
        // A new row is inflated and each findViewById lookup runs once; the results are cached in
        // the holder and attached with setTag so recycled rows skip the lookups.
        if (convertView == null) {
            viewHolder = new ActivatedViewHolder();

            View rowView = LayoutInflater.from(_context).inflate(_resourceId, null);
            viewHolder.txtTitle = (TextView) rowView.findViewById(_textViewResourceId);
            viewHolder.editButton = (ImageView) rowView.findViewById(_editCameraServerBtn);
            viewHolder.deleteButton = (ImageView) rowView.findViewById(_deleteCameraServerBtn);
            viewHolder.descriptionBackgroundImageView = (ImageView) rowView.findViewById(R.id.descriptionBackground);
            // The description view is optional: an id of 0 or less leaves desTitle null, and the
            // text binding below then skips it.
            if (_desViewResourceId > 0)
                viewHolder.desTitle = (TextView) rowView.findViewById(_desViewResourceId);
            else
                viewHolder.desTitle = null;
            viewHolder.iconImageView = (ImageView) rowView.findViewById(_iconId);
            viewHolder.checkImageView = (ImageView) rowView.findViewById(_checkIconId);
            viewHolder.activeImageView = (ImageView) rowView.findViewById(_activeIconId);

            rowView.setTag(viewHolder);
            itemView = rowView;
        } else {
            // A recycled row must have been built by this adapter, so that its tag casts to
            // ActivatedViewHolder.
            viewHolder = (ActivatedViewHolder) convertView.getTag();
            itemView = convertView;
        }

        //Hide edit/delete buttons for Bonjour and demo cameras
        boolean cameraServerFound = false;
        // Both buttons default to visible, so a name missing from the server list, or matched by a
        // server of any other type, shows both.
        boolean deleteVisibility = true;
        boolean editVisibility = true;
        if (getItem(position) != null)
            for (ICameraServer cameraServer : DeviceUtils.getInstance().getCameraServerList()) {
                // cameraServerFound is reassigned on each pass, so only servers whose name equals
                // the entry's change visibility, and a later match overwrites an earlier one.
                // Bonjour servers hide delete and show edit only in debug mode; demo cameras hide
                // both.
                cameraServerFound = cameraServer.getServerName().equals(getItem(position).getName());
                if (!cameraServerFound)
                    continue;
                if (cameraServer instanceof BonjourCameraServer) {
                    editVisibility =  DeviceUtils.getInstance().isDebugMode();
                    deleteVisibility = false;
                }
                else if (cameraServer instanceof DemoCamera || cameraServer instanceof DemoCameraStub) {
                    deleteVisibility = false;
                    editVisibility = false;
                }
            }
        // Visibility is set on every bind because a recycled row still carries the previous
        // entry's button state.
        if (viewHolder.deleteButton != null)
            viewHolder.deleteButton.setVisibility(deleteVisibility ? View.VISIBLE : View.GONE);
        if (viewHolder.editButton != null)
            viewHolder.editButton.setVisibility(editVisibility ? View.VISIBLE : View.GONE);
        //Listen to camera server edit/delete button
        if (viewHolder.deleteButton != null && viewHolder.editButton != null) {
            ListObjectModel objectModel = getItem(position);
            final ActivatedViewHolder rowViewHolder = viewHolder;
            viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The address and stream path are looked up at click time, not bind time, so
                    // the popup is prefilled with current values. Only an IPCamera supplies a
                    // stream path, and both stay empty when no server name matches.
                    ArrayList<ICameraServer> cameraServerList = DeviceUtils.getInstance().getCameraServerList();
                    String cameraIp = "";
                    String streamUrl = "";
                    if (objectModel != null) {
                        for (ICameraServer cameraServer : cameraServerList) {
                            if (cameraServer.getServerName().equals(objectModel.getName())) {
                                cameraIp = cameraServer.getHostAddress();
                                if (cameraServer instanceof IPCamera)
                                    streamUrl = ((IPCamera) cameraServer).getStreamFullPath();
                            }
                        }
                    }
                    // A fresh popup is built on each click, anchored to this row's edit button.
                    CameraManagerPopUp _cameraManagerPopUp = new CameraManagerPopUp(_context, rowViewHolder.editButton, new IOkCancelListener<CameraServerInfo>() {
                        @Override
                        public boolean onCancel(IOkCancelUI action) {
                            return false;
                        }

                        @Override
                        public boolean onOk(IOkCancelUI action, CameraServerInfo cameraServerInfo) {
                            // The lookup is repeated at OK time so the callback gets the camera's
                            // address and stream path as they stand at that moment.
                            ArrayList<ICameraServer> cameraServerList = DeviceUtils.getInstance().getCameraServerList();
                            String cameraIp = "";
                            String streamUrl = "";
                            if (objectModel != null) {
                                for (ICameraServer cameraServer : cameraServerList) {
                                    if (cameraServer.getServerName().equals(objectModel.getName())) {
                                        cameraIp = cameraServer.getHostAddress();
                                        if (cameraServer instanceof IPCamera)
                                            streamUrl = ((IPCamera) cameraServer).getStreamFullPath();
                                    }
                                }
                            }
                            // Passes the new info together with the name, address and stream path
                            // that identify the camera before the edit.
                            _callback.updateCameraInfo(cameraServerInfo, objectModel.getName(), cameraIp, streamUrl);
                            return true;
                        }
                    });
                    // The fields are filled before the popup is shown.
                    _cameraManagerPopUp.setCameraInfo(objectModel.getName(), cameraIp, streamUrl);
                    _cameraManagerPopUp.show();

                }
            });
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal is by the entry's name, captured when the row was bound.
                    _callback.removeCamera(objectModel.getName());
                }
            });
        }

        ListObjectModel item = getItem(position);

        if (item != null) {
            viewHolder.txtTitle.setText(item.getName());
            if (viewHolder.desTitle != null)
                viewHolder.desTitle.setText(item.getDes());
        }

        // In image mode the logo drawable is the fallback; otherwise the entry's own icon resource
        // is used.
        int imageId = DeviceUtils.getInstance().isCameraListImageMode()?R.drawable.leica_microsystems_logo:  getItem(position).getIconId();

        // The bitmap is used only in image mode when the entry has one, and only then is the
        // active tint applied. The other branch resets the tint to transparent so a recycled row
        // does not keep it.
        if (DeviceUtils.getInstance().isCameraListImageMode() && getItem(position).getBitmap() != null) {
            viewHolder.iconImageView.setImageBitmap(getItem(position).getBitmap());
            if (viewHolder.activeImageView != null)
                viewHolder.activeImageView.setColorFilter(item.isCameraActivated() ? _activeStatusColor : Color.TRANSPARENT);
        } else {
            viewHolder.iconImageView.setImageResource(imageId);
            if (viewHolder.activeImageView != null)
                viewHolder.activeImageView.setColorFilter(Color.TRANSPARENT);
        }

        // Checked state comes from the list view, not the holder: a checked position gets the tint
        // colour, any other position gets transparent.
        SparseBooleanArray checkedOneItem = _listView.getCheckedItemPositions();
        viewHolder.checkImageView.setColorFilter(checkedOneItem.get(position) ? _tintColor : Color.TRANSPARENT);

        // Restores the holder's views to visible; setVisibility leaves the edit, delete and active
        // views untouched.
        viewHolder.setVisibility(true);
        return itemView;
    }

    /**
     * Caches the row's subviews; any field may be null when the layout lacks that id.
     */
    public class ActivatedViewHolder extends ViewHolder {
        TextView txtTitle;
        TextView desTitle;
        ImageView iconImageView;
        ImageView activeImageView;
        ImageView checkImageView;
        ImageView descriptionBackgroundImageView;
        ImageView deleteButton;
        ImageView editButton;

        /**
         * True maps to VISIBLE and false to GONE, and null views are skipped.
         */
        public void setVisibility(boolean visibility) {
            int visibilityEnum = visibility ? View.VISIBLE : View.GONE;
            if (txtTitle != null)
                txtTitle.setVisibility(visibilityEnum);
            if (desTitle != null)
                desTitle.setVisibility(visibilityEnum);
            if (iconImageView != null)
                iconImageView.setVisibility(visibilityEnum);
            if (checkImageView != null)
                checkImageView.setVisibility(visibilityEnum);
            if (descriptionBackgroundImageView != null)
                descriptionBackgroundImageView.setVisibility(visibilityEnum);
        }
    }
}
