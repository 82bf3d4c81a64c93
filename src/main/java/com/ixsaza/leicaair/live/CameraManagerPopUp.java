/*
 * Provides a popup form for a camera's connection: name, address and a stream path that appears
 * only in debug mode. Focus and editor-action listeners keep three filled flags, which pick the
 * keyboard's Next or Done action and the field that gets focus next. Done on a non-blank field
 * hides the keyboard and calls onOk, and getReturnObject splits the address field into host and
 * port to build a CameraServerInfo. Callers prefill the fields with setCameraInfo before show.
 */
package com.ixsaza.leicaair.live;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;

public class CameraManagerPopUp extends TransparentBasePopUp<CameraServerInfo> implements View.OnFocusChangeListener, TextView.OnEditorActionListener {
    /**
     * These initializers run after the superclass constructor returns, so _layoutView is already
     * set when they look up the fields.
     */
    final EditText _editName = (EditText) _layoutView.findViewById(R.id.editName);
    final EditText _editIP = (EditText) _layoutView.findViewById(R.id.editIP);
    final EditText _editStream = (EditText) _layoutView.findViewById(R.id.editStream);
    final TextView _lblStream = (TextView) _layoutView.findViewById(R.id.lblStream);

    /**
     * Each flag is true when its field held non-whitespace text at the last check; setCameraInfo
     * does not update them.
     */
    boolean _isNameFilled;
    boolean _isIPFilled;
    boolean _isStreamFilled;

    /**
     * Result of checkUpdateInputStatus: Empty for any blank field, Default for a view that is none
     * of the three fields.
     */
    enum CameraInputStatus {
        Default,
        Empty,
        Name,
        IP,
        Stream
    }

    public CameraManagerPopUp(Context context, View anchor, IOkCancelListener<CameraServerInfo> callbackListener) {
        super(context, R.layout.camera_manager_dialog, anchor, callbackListener);
        _editName.setOnFocusChangeListener(this);
        _editIP.setOnFocusChangeListener(this);
        _editName.setOnEditorActionListener(this);
        _editIP.setOnEditorActionListener(this);
        // The stream field is shown and listened to only in debug mode; its visibility later
        // decides whether getReturnObject sets a proxy stream path.
        if (DeviceUtils.getInstance().isDebugMode()) {
            _editStream.setOnFocusChangeListener(this);
            _editStream.setOnEditorActionListener(this);
            _editStream.setVisibility(View.VISIBLE);
            _lblStream.setVisibility(View.VISIBLE);
        }

        _dialog.setOutsideTouchable(true);
    }

    public void setCameraInfo(String cameraName, String cameraIp, String streamURL) {
        _editIP.setText(cameraIp);
        _editName.setText(cameraName);
        _editStream.setText(streamURL);
    }

    @Override
    public CameraServerInfo getReturnObject() {

        String cameraIP = _editIP.getText().toString();
        String cameraPort = "";
        // A port is looked for only when the address contains a colon; without one the port stays
        // empty.
        if (cameraIP.contains(":"))
            if (cameraIP.toLowerCase().contains("http")) {
                String cameraPortPath = cameraIP.substring(cameraIP.indexOf(":") + 1, cameraIP.length());
                if (cameraPortPath.contains(":"))
                    cameraPort = cameraPortPath.substring(cameraPortPath.lastIndexOf(":") + 1, cameraPortPath.length());
            } else {
                // Without a scheme, a colon is taken as the port separator only if it comes after
                // the last dot: "host.lan:8080" gives port "8080".
                int lastColonIndex = cameraIP.lastIndexOf(":");
                if (cameraIP.lastIndexOf(".") < lastColonIndex)
                    cameraPort = cameraIP.substring(lastColonIndex + 1, cameraIP.length());
            }

        // The address is passed without scheme and port. The port falls back to "8085" and the
        // path is always "/".
        String cameraHost = cameraPort.isEmpty() ? cameraIP : cameraIP.substring(0, cameraIP.lastIndexOf(":"));
        CameraServerInfo cameraInfo = new CameraServerInfo(
                _editName.getText().toString(),
                cameraHost.replaceFirst("(?i)^https?://", ""),
                !cameraPort.isEmpty()?cameraPort:"8085",
                "/",
                true);
        // The stream path is set only while the field is visible, that is in debug mode.
        if (_editStream.getVisibility() == View.VISIBLE)
            cameraInfo.setProxyStreamPath(_editStream.getText().toString());
        return cameraInfo;
    }

    @Override
    public void clearInput() {
        // Focus is cleared first, then the texts and filled flags are reset.
        _editName.clearFocus();
        _editIP.clearFocus();
        _editStream.clearFocus();
        clearTextInputOnly();
    }

    private void clearTextInputOnly() {
        _editName.getText().clear();
        _isNameFilled = false;

        _editIP.getText().clear();
        _isIPFilled = false;

        _editStream.getText().clear();
        _isStreamFilled = false;

        // For any field that is still focused, the soft keyboard is hidden and its focus cleared.
        if (_editName.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_editName.getWindowToken(), 0);
            _editName.clearFocus();
        }
        if (_editIP.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_editIP.getWindowToken(), 0);
            _editIP.clearFocus();
        }
        if (_editStream.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_editStream.getWindowToken(), 0);
            _editStream.clearFocus();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On gaining focus, the name and address fields choose Next while the other one is
        // unfilled and Done once it is filled. On losing focus, the field's filled state is
        // recorded.
        if (hasFocus) {
            int viewId = v.getId();
            if (viewId == R.id.editName) {
                if (!_isIPFilled)
                    _editName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                else
                    _editName.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else if (viewId == R.id.editIP) {
                if (!_isNameFilled)
                    _editIP.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                else
                    _editIP.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            checkUpdateInputStatus((TextView) v);
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Done on a blank field consumes the action and does nothing else; on a filled field it
        // hides the keyboard, clears focus and submits with onOk.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!isEmpty(view)) {
                InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
                onOk();

            }
            return true;
        } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
            boolean isDebugMode = DeviceUtils.getInstance().isDebugMode();
            // A blank field yields Empty, so focus stays put. Otherwise Name moves to the address
            // field if that is unfilled; IP moves to the stream field in debug mode, else to the
            // name field; Stream moves to the name field; each move happens only if the target is
            // unfilled.
            CameraInputStatus updateResult = checkUpdateInputStatus(view);
            switch (updateResult) {
                case Name:
                    if (!_isIPFilled)
                        _editIP.requestFocus();
                    break;
                case IP:
                    if (!isDebugMode) {
                        if (!_isNameFilled)
                            _editName.requestFocus();
                    } else {
                        if (!_isStreamFilled)
                            _editStream.requestFocus();
                    }
                    break;
                case Stream:
                    if (!_isNameFilled)
                        _editName.requestFocus();
                    break;
                default:
                    break;
            }
            return true;
        }
        // Any other action returns false so the default handling runs.
        return false;
    }

    boolean isEmpty(TextView editText) {
        // Whitespace-only text counts as empty.
        return editText.getText().toString().trim().length() == 0;
    }

    /**
     * Records the filled state of whichever field was passed, and reports Empty over the field's
     * own status when it is blank.
     */
    CameraInputStatus checkUpdateInputStatus(TextView editText) {
        boolean isEmpty = isEmpty(editText);
        CameraInputStatus inputUpdate = CameraInputStatus.Default;
        int viewId = editText.getId();
        if (viewId == R.id.editName) {
            _isNameFilled = !isEmpty;
            inputUpdate = CameraInputStatus.Name;
        } else if (viewId == R.id.editIP) {
            _isIPFilled = !isEmpty;
            inputUpdate = CameraInputStatus.IP;
        } else if (viewId == R.id.editStream) {
            _isStreamFilled = !isEmpty;
            inputUpdate = CameraInputStatus.Stream;
        }
        return isEmpty ? CameraInputStatus.Empty : inputUpdate;
    }
}
