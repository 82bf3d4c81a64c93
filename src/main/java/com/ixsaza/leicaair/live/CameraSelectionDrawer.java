/*
 * Runs a navigation drawer that lists camera servers in one grid and the cameras of the selected
 * server in a second grid, and handles login to a classroom server and a raise-hand toggle.
 * Bonjour discovery callbacks and edits from popups add, replace or remove entries in the server
 * registry held by the DeviceUtils singleton. updateCameraServerList and updateCameraList then
 * rebuild the grid adapters on the UI thread. Selections pass through selectCameraServerItemSteps
 * and selectCameraItem, which update DeviceUtils and report to the host activity through
 * NavigationDrawerCallbacks. The host activity must implement that interface and must call setUp
 * after the fragment's view exists; discovery runs only while the drawer is open.
 */
package com.ixsaza.leicaair.live;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixsaza.common.util.ToastUtils;
import com.ixsaza.common.view.ToggleWithIcon;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.airclass.AirClassManager;
import com.ixsaza.leicaair.airclass.LoginPopup;
import com.ixsaza.leicaair.live.cameraserver.BonjourCameraServer;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.live.cameraserver.IPCamera;
import com.ixsaza.leicaair.live.cameraserver.unknowncamera.UnknownCameraServer;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.utils.BonjourDiscovery;
import com.ixsaza.leicaair.utils.CustomAlertDialog;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.IBonjourDiscovery;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.SystemOptionPopUp;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class CameraSelectionDrawer extends Fragment implements IBonjourDiscovery.onDiscoveryStatusListener, IOkCancelListener<String>, AdapterView.OnItemLongClickListener, AirClassManager.AirClassClientHandler, CameraThumbnailFactory.CameraThumbnailHandler {
	/**
	 * Both discovery handlers, onDiscoveryLost and onCameraResolved, lock on this object, so their
	 * changes to the server registry and the grid refreshes they trigger do not interleave.
	 */
	Object _cameraLock = new Object();
	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_CAMERA_SERVER_POSITION = "selected_camera_server_drawer_position";
	/**
	 * Bundle key for the selected camera position. onSaveInstanceState writes it next to the
	 * server position key, and onCreateView reads both back when the fragment is restored.
	 */
	private static final String STATE_SELECTED_CAMERA_POSITION = "selected_camera_drawer_position";

	/**
	 * Per the design guidelines, you should show the drawer on launch until the user manually
	 * expands it. This shared preference tracks this.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks _callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle _drawerToggle;

	/**
	 * Assigned only in setUp, so it is null before then; isDrawerOpen and selectCameraItem check
	 * for null for that reason.
	 */
	private DrawerLayout _drawerLayout;
	/**
	 * Grid of cameras that belong to the currently selected server; the grid on the next line
	 * lists the servers themselves. InitGridLayout sizes both grids.
	 */
	private GridView _drawerCameraListView;
	private GridView _drawerCameraServerListView;
	private ImageButton _btnAddServer;
	private ImageButton _btnOperationMode;
	private ToggleWithIcon _btnImageMode;
	private ToggleWithIcon _btnListMode;
	/**
	 * updateLoginState controls the text and visibility of this button; a click either logs out or
	 * opens the login popup.
	 */
	Button _btnLogin;
	private CheckBox _showFps;
	private ImageButton _isRaiseHand;
	private TextView _cameraServerCaptionTxt;

	/**
	 * Both popups are built on first click and reused on later clicks.
	 */
	private SystemOptionPopUp _systemOptionPopUp;
	CameraManagerPopUp _cameraManagerPopUp;
	/**
	 * Read from shared preferences in onCreate and set to true the first time the drawer opens.
	 * While it is false and there is no saved state, setUp opens the drawer automatically.
	 */
	private boolean _userLearnedDrawer;

	private View _fragmentContainerView;

	/**
	 * Static, so these values are shared by every instance and survive re-creation of the fragment
	 * in the same process. The server position indexes the DeviceUtils server list; the camera
	 * position indexes the camera grid.
	 */
	private static int _currentSelectedCameraServerPosition;
	private static int _currentSelectedCameraPosition;
	/**
	 * True when onCreate received a saved bundle. It gates restoring positions in onCreateView and
	 * stops setUp from opening the drawer on its own.
	 */
	private boolean _fromSavedInstanceState;

	/**
	 * Taken from the inflated root view in onCreateView and null before that; used for toasts,
	 * popups and dialogs.
	 */
	Context _context;

	/**
	 * Thumbnail size and spacing in pixels, read from dimension resources in onCreateView before
	 * any grid is laid out.
	 */
	protected int mColumnWidth;
	protected int mGridPadding;

	/**
	 * Lays out the server grid (true) or the camera grid (false) across the screen width minus
	 * drawerLayoutMargin. Image mode fits as many fixed-width columns as the width allows; list
	 * mode uses a single stretched column.
	 */
	void InitGridLayout(boolean isServer) {
		Resources r = DeviceUtils.getInstance().getResources();
		if (r != null) {
			GridView gridView = isServer ? _drawerCameraServerListView : _drawerCameraListView;
			float padding = mGridPadding;
			int w = DeviceUtils.getDeviceScreenWidth(getActivity()) - drawerLayoutMargin();
			boolean isImageMode = DeviceUtils.getInstance().isCameraListImageMode();

			// Both values are pixel sizes. Example: w=1000, mColumnWidth=200, mGridPadding=10 gives
			// round(1000/210)=5 columns, each (1000-6*10)/5=188 wide.
			int columnNumber = 1;
			if (isImageMode)
				columnNumber = Math.round((float) (w) / (float) (mColumnWidth + mGridPadding));
			// In list mode there is one column, so the width minus two paddings remains, e.g.
			// w=1000 and padding 10 give 980.
			int cloumnW = (int) ((w - (columnNumber + 1) * padding) / columnNumber);
			gridView.setNumColumns(columnNumber);
			gridView.setColumnWidth(cloumnW);
			gridView.setStretchMode(isImageMode ? GridView.NO_STRETCH : GridView.STRETCH_COLUMN_WIDTH);
			gridView.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
			gridView.setHorizontalSpacing((int) padding);
			gridView.setVerticalSpacing((int) padding);
		}
	}

	/**
	 * Converts 64 dp to pixels and rounds to the nearest pixel, e.g. density 2.0 gives 128.5 and
	 * so 128 px; InitGridLayout subtracts this from the screen width.
	 */
	int drawerLayoutMargin() {
		final float scale = DeviceUtils.getInstance().getDeviceDensity(getActivity());
		int margin = (int) (64 * scale + 0.5f);
		return margin;
	}


	/**
	 * Set when an edit changes a server's name or address. While true, onCameraResolved sends the
	 * verified info to updateCamera under _cameraName, the old name, instead of adding a new
	 * server. updateCamera clears the flag.
	 */
	boolean _isCallbacked = false;
	String _cameraName = "";
	/**
	 * Passed to the server grid adapter and to the context popup so that edits and deletions made
	 * there come back to this fragment.
	 */
	CameraSelectionDrawerCallback callback = new CameraSelectionDrawerCallback() {

		@Override
		public void updateCameraInfo(CameraServerInfo info, String oldName, String oldHostAddress, String newName) {
			// A changed name or address must be verified again. The version query answers
			// asynchronously through onCameraResolved, which uses the flag set here.
			if (!info.getName().equals(oldName) || !info.getIP().equals(oldHostAddress)) {
				_isCallbacked = true;
				_cameraName = oldName;

				DeviceUtils.getInstance().getBonjourDiscovery().QueryCameraVersionInfo(info);
				Toast.makeText(_context, R.string.VerifyingAddress, Toast.LENGTH_SHORT).show();
			} else {
				// When name and address are unchanged, only debug mode applies the proxy stream
				// path to IPCamera entries of the same name; otherwise the edit does nothing.
				if (DeviceUtils.getInstance().isDebugMode()) {
					String fullPath = info.getProxyStreamPath();

					// A null path becomes empty so the comparison below works and a cleared path
					// is stored as an empty string.
					if(fullPath == null)
						fullPath="";

					for (ICameraServer cs : DeviceUtils.getInstance().getCameraServerList()) {
						if (cs.getServerName().equals(oldName) == true && cs instanceof IPCamera) {
							IPCamera ipCamera = (IPCamera) cs;
							if(fullPath.equals(ipCamera.getStreamFullPath()) == false)
							   ipCamera.setProxyStreamPath(fullPath);
						}
					}

					updateCameraServerList();
					updateCameraList();
				}
			}
		}

		@Override
		public void removeCamera(String oldCameraName) {
			// Deletion goes through the confirmation dialog; no context dialog is passed, so none
			// is stopped afterward.
			removeCameraServer(null, oldCameraName);
		}
	};
	
	/**
	 * Replaces the custom server stored under the old name with one built from the verified info:
	 * a version of -1 yields an UnknownCameraServer, any other version a Bonjour camera. If the
	 * new name already exists as a custom server, no entry is added. If the old server was the
	 * selected one, the new name is selected afterward.
	 */
	void updateCamera(String oldCameraServerName, CameraServerInfo info) {
		ICameraServer cs = DeviceUtils.getInstance().getCameraServer();
		// Read before the removal below, because once the server is removed the current server no
		// longer matches the old name.
		boolean isSelectedCamera = (cs != null && oldCameraServerName != null && oldCameraServerName.equals(cs.getServerName()));
		if (DeviceUtils.getInstance().containCustomServerName(oldCameraServerName)) {
			DeviceUtils.getInstance().removeCustomServer(oldCameraServerName);
			DeviceUtils.getInstance().removeCameraServer(oldCameraServerName);
		}
		if (!DeviceUtils.getInstance().containCustomServerName(info.getName())) {
			DeviceUtils.getInstance().addCustomServer(info);
			ICameraServer iCameraServer = info.getVersion() == -1 ? new UnknownCameraServer(info) : BonjourCameraServer.createBonjourCamera(info);
			DeviceUtils.getInstance().addCameraServer(iCameraServer);
		}
		updateCameraServerList();
		_drawerCameraServerListView.invalidate();
		updateCameraList();
		if (isSelectedCamera)
			selectCameraServerItem(info.getName());
		_isCallbacked = false;
		Toast.makeText(_context, R.string.UpdateSuccessfully, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Implemented by the callback field. Adapters and popups call it with edited server info, or
	 * with the name of a server to delete.
	 */
	public interface CameraSelectionDrawerCallback {
		public void updateCameraInfo(CameraServerInfo cameraInfo, String oldCameraServerName, String oldCameraServerHostAddress, String proxyStreamPath);
		public void removeCamera(String oldCameraServerName);		
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The default of false means a fresh install opens the drawer on first setUp.
		_userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// Only the fact that state exists is stored here; onCreateView reads the bundle values
		// again.
		if (savedInstanceState != null) {
			_fromSavedInstanceState = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
	}

	/**
	 * Returns the server name shown in a grid cell, read from the view holder in its tag: the
	 * title text first, then the description text. It returns an empty string when the tag is not
	 * a holder or both views are missing.
	 */
	String getCameraServerNameFromGridList(View item, int pos) {
		String cameraServerName = "";
		if (item.getTag() instanceof ImageCheckArrayAdapter.ViewHolder) {
			ImageCheckArrayAdapter.ViewHolder tap = (ImageCheckArrayAdapter.ViewHolder) item.getTag();

			if (tap != null) {
				if (tap.txtTitle != null) {
					cameraServerName = tap.txtTitle.getText().toString();
				} else if (tap.desTitle != null) {
					cameraServerName = tap.desTitle.getText().toString();
				}
			}
		}

		if (item.getTag() instanceof ImageCheckArrayAdapter.ViewHolder) {
			ActivatedImageCheckArrayAdapter.ActivatedViewHolder tap = (ActivatedImageCheckArrayAdapter.ActivatedViewHolder) item.getTag();
			if (tap != null) {
				if (tap.txtTitle != null) {
					cameraServerName = tap.txtTitle.getText().toString();
				} else if (tap.desTitle != null) {
					cameraServerName = tap.desTitle.getText().toString();
				}
			}
		}

		return cameraServerName;
	}

	/**
	 * Linear search of the adapter items by name. It returns the grid position, which
	 * selectCameraServerItemSteps needs because it has an index into the DeviceUtils list, or -1
	 * when no item matches.
	 */
	int getCameraServerIndexFromGridList(String cameraServerName) {

		for (int i = 0; i < _drawerCameraServerListView.getCount(); ++i) {
			if (_drawerCameraServerListView.getItemAtPosition(i) instanceof ListObjectModel) {
				if (((ListObjectModel) _drawerCameraServerListView.getItemAtPosition(i)).getName().equals(cameraServerName))
					return i;
			}
		}

		return -1;
	}

	/**
	 * Binds the views and listeners first, then the grids and their dimensions, then builds the
	 * server grid and restores the selection. That order matters because the selection calls check
	 * items in grids that must already hold an adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_camera_selection_drawer, container, false);
		_btnAddServer = (ImageButton) rootView.findViewById(R.id.btnAddServer);
		_btnLogin = (Button) rootView.findViewById(R.id.login);
		_btnOperationMode = (ImageButton) rootView.findViewById(R.id.btnOperationMode);
		_btnImageMode = (ToggleWithIcon) rootView.findViewById(R.id.btnCameraImageView);
		_btnListMode = (ToggleWithIcon) rootView.findViewById(R.id.btnCameraListView);
		_btnImageMode.setChecked(DeviceUtils.getInstance().isCameraListImageMode());
		_btnListMode.setChecked(!DeviceUtils.getInstance().isCameraListImageMode());
		_showFps = (CheckBox) rootView.findViewById(R.id.isShowFps);
		_isRaiseHand = (ImageButton) rootView.findViewById(R.id.isRaiseHand);
		_cameraServerCaptionTxt = (TextView) rootView.findViewById(R.id.selectionCamerasTxt);
		_context = rootView.getContext();
		
		// Registers this fragment so onThumbnailUpdated is called when thumbnails arrive.
		DeviceUtils.getInstance().getCameraThumbnailFactory().setThumbnailHandler(this);

		_btnAddServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Ok handler only starts a version query for the entered address. The server
				// is added later, when onCameraResolved receives the result.
				if (_cameraManagerPopUp == null) {
					_cameraManagerPopUp = new CameraManagerPopUp(_context, _btnAddServer, new IOkCancelListener<CameraServerInfo>()
					{

						@Override
						public boolean onOk(IOkCancelUI contextDialog, CameraServerInfo cameraServerInfo) {
							DeviceUtils.getInstance().getBonjourDiscovery().QueryCameraVersionInfo(cameraServerInfo);

							contextDialog.clearInput();
							Toast.makeText(_context, R.string.VerifyingAddress, Toast.LENGTH_SHORT).show();
							return true;// true - close false - NO
						}

						@Override
						public boolean onCancel(IOkCancelUI contextDialog) {
							return false;
						}
					});
				}
				_cameraManagerPopUp.showOnBottomRight();
			}
		});

		if (_btnImageMode != null)
			_btnImageMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCameraDisplayModeChanged(true);
				}
			});

		if (_btnOperationMode != null) {
			_btnOperationMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is created on first click; later clicks refresh its contents
					// before showing it again.
					if (_systemOptionPopUp == null) {
						ImageButton anchor = _btnOperationMode;
						if (anchor != null) {
							_systemOptionPopUp = new SystemOptionPopUp(DeviceUtils.getInstance().getActivity(), anchor);
						}
					} else {
						_systemOptionPopUp.updateUI();
					}

					_systemOptionPopUp.show();
				}
			});
		}

		if (_btnListMode != null)
			_btnListMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCameraDisplayModeChanged(false);
				}
			});

		if (_btnLogin != null) {
			// Registration makes the classroom manager deliver DisconnectedFromAirClassServer and
			// onServerListUpdated to this fragment; it happens only when the login button exists.
			AirClassManager acm = DeviceUtils.getInstance().getAirClassManager();
			acm.setAirClassClientHandler(this);

			_btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the session: a logged-in user is logged out, otherwise a login popup
					// opens anchored on the add-server button.
					if (DeviceUtils.getInstance().getAirClassManager().isLogin())
						onLogout();
					else {

						LoginPopup loginPopup = new LoginPopup(_context, _btnAddServer, new IOkCancelListener<Boolean>() {

							@Override
							public boolean onCancel(IOkCancelUI contextDialog) {
								return true;
							}

							@Override
							public boolean onOk(IOkCancelUI contextDialog, Boolean parameter) {
								return false;
							}
						});
						loginPopup.show();
					}
				}
			});
		}

		if (_showFps != null) {
			// The checkbox starts from the DeviceUtils value. Each change is written both to the
			// measurement display options and to DeviceUtils so the two stay in step.
			_showFps.setChecked(DeviceUtils.getInstance().getIsShowFps());
			_showFps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					MeasurementUtils.measurementContext.getDisplayOption().setIsShowFps(isChecked);
					DeviceUtils.getInstance().setIsShowFps(isChecked);
				}
			});
		}


		if (_isRaiseHand != null) {
			// The icon starts from the manager's stored raise-hand state.
			updateRaiseHandState(DeviceUtils.getInstance().getAirClassManager().isRaiseHand());
			_isRaiseHand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AirClassManager amc = DeviceUtils.getInstance().getAirClassManager();
					// 21 lowers the raised hand, 16 raises it
					amc.sendCommand(amc.isRaiseHand() ? 21 : 16);
				}
			});
		}


		_drawerCameraServerListView = (GridView) rootView.findViewById(R.id.cameraServerList);
		_drawerCameraListView = (GridView) rootView.findViewById(R.id.cameraList);
		// Read before updateCameraServerList below. Called on the UI thread, runOnUiThread runs at
		// once, so InitGridLayout uses these values during this call.
		mColumnWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
		mGridPadding = getResources().getDimensionPixelSize(R.dimen.thumbnail_spacing);

		// Long presses lead to onItemLongClick, which opens the edit popup for custom servers in
		// list mode.
		_drawerCameraServerListView.setLongClickable(true);

		_drawerCameraServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection is resolved by the displayed name and then mapped to an index in
				// the DeviceUtils list, not taken from the grid position.
				String cameraServerName = getCameraServerNameFromGridList(view, position);
				selectCameraServerItem(cameraServerName);
			}
		});

		_drawerCameraServerListView.setOnItemLongClickListener(this);

		_drawerCameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position is used directly as the camera index.
				selectCameraItem(position);
			}
		});

		// Select either the default item (0) or the last selected item.
		if (_fromSavedInstanceState) {
			_currentSelectedCameraServerPosition = savedInstanceState.getInt(STATE_SELECTED_CAMERA_SERVER_POSITION);
		}

		// The grid is filled before any selection so that setItemChecked has items to mark;
		// thumbnail queries start for every known server.
		updateCameraServerList();
		getThumbnail();

		// Starts from the server DeviceUtils reports as current; a restored bundle value replaces
		// it below.
		_currentSelectedCameraServerPosition = DeviceUtils.getInstance().getCameraServerIndex();

		if (_fromSavedInstanceState) {
			_currentSelectedCameraServerPosition = savedInstanceState.getInt(STATE_SELECTED_CAMERA_SERVER_POSITION);
		}

		// Selecting the server also rebuilds the camera list and applies
		// _currentSelectedCameraPosition as the active camera. Being static, that position may
		// still hold a value from an earlier instance.
		selectCameraServerItem(_currentSelectedCameraServerPosition);

		if (_fromSavedInstanceState) {
			_currentSelectedCameraPosition = savedInstanceState.getInt(STATE_SELECTED_CAMERA_POSITION);
		}

		// Also closes the drawer when setUp has already run, and notifies the activity.
		selectCameraItem(_currentSelectedCameraPosition);

		return rootView;
	}

	/**
	 * Asks every registered server for camera thumbnails; results come back through
	 * onThumbnailUpdated.
	 */
	public void getThumbnail()
	{
		ArrayList<ICameraServer> cameraServerList = DeviceUtils.getInstance().getCameraServerList();
		for(int i =0, n= cameraServerList.size(); i < n; ++i) {
			ICameraServer cs = cameraServerList.get(i);
			cs.queryCameraThumbnails();
		}
	}

	/**
	 * Ends the classroom session: resets and deactivates all servers with no selection, refreshes
	 * both grids, shows a black frame in the live viewer, clears drawings and hides menu items.
	 * The toast reads the login camera name inside its runnable; on the UI thread that runnable
	 * runs before logout() below.
	 */
	void onLogout() {
		DeviceUtils.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showInfo(DeviceUtils.getInstance().getActivity(), "Logout from " + DeviceUtils.getInstance().getAirClassManager().getLoginCameraName() + " successfully");
			}
		});

		DeviceUtils.getInstance().resetCameraServer();
		DeviceUtils.getInstance().getAirClassManager().logout();
		DeviceUtils.getInstance().setCameraServer(-1);
		DeviceUtils.getInstance().deactiveAllCameraServer();


		updateLoginState();
		updateCameraServerList();
		updateCameraList();
		DeviceUtils.getInstance().getLiveImageViewer().setImageBitmap(DeviceUtils.getInstance().getAirClassManager().getBlackImage());
		DeviceUtils.getInstance().getAirClassManager().setBlack(true);
		DrawingModel.getInstance().clear();
		DeviceUtils.getInstance().getActivity().showHideMenuItem(false);

		// Restarts preview if DeviceUtils still reports a current server after the reset;
		// otherwise unchecks the grid and clears live measurements.
		ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
		if (cameraServer != null)
			cameraServer.startPreview();
		else {
			DeviceUtils.getInstance().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// getCheckedItemPosition returns INVALID_POSITION when nothing is checked.
					_drawerCameraServerListView.setItemChecked(_drawerCameraServerListView.getCheckedItemPosition(), false);
				}
			});

			DeviceUtils.getInstance().getActivity().showHideMenuItem(false);
			DeviceUtils.getInstance().clearLiveMeasurements();
		}
	}

	/**
	 * Losing the classroom server is handled exactly like a user-initiated logout.
	 */
	@Override
	public void DisconnectedFromAirClassServer(Runnable runnable) {
		onLogout();
	}

	/**
	 * The login button's visibility depends on whether any classroom server is available, so it is
	 * recomputed here.
	 */
	@Override
	public void onServerListUpdated() {
		updateLoginState();
	}

	/**
	 * The same static value that onSaveInstanceState stores.
	 */
	public int getActiveCameraPosition() {
		return _currentSelectedCameraPosition;
	}


	/**
	 * Opens the edit/delete popup only in list mode, and only for a custom server that is still
	 * registered. Returning false leaves the long press unconsumed. The proxy path is filled in
	 * only for IPCamera servers. This fragment is passed as the Ok/Cancel listener, so onOk below
	 * triggers deletion.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (DeviceUtils.getInstance().isCameraListImageMode() == true)
			return false;

		String cameraServerName = getCameraServerNameFromGridList(view, position);

		if (DeviceUtils.getInstance().containCustomServerName(cameraServerName) == false)
			return false;

		ICameraServer cs = DeviceUtils.getInstance().getCameraServer(cameraServerName);
		if (cs == null)
			return false;

		String proxyStreamPath = "";
		if( cs instanceof IPCamera)
			proxyStreamPath = ((IPCamera)cs).getStreamFullPath();

		new CameraContextPopUp(this.callback, _context, _btnAddServer, this, cameraServerName, cs.getHostAddress(), proxyStreamPath).show();
		return true;
	}


	/**
	 * Cancel on the context popup only shows a toast and returns false.
	 */
	@Override
	public boolean onCancel(IOkCancelUI contextDialog) {
		Toast.makeText(_context, "Cancel", Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Asks for confirmation before deleting. OK drops the custom entry, clears the selection if
	 * the deleted server was current, removes the server, rebuilds the grid and reselects.
	 * contextDialog is stopped when it was given; it is null when deletion comes from the callback
	 * field.
	 */
	void removeCameraServer(IOkCancelUI contextDialog, String oldCameraServerName) {
		CustomAlertDialog alert = new CustomAlertDialog(_context, getString(R.string.Delete) + "?", String.format(
				getString(R.string.DeleteConfirmation_), oldCameraServerName));

		alert.setButton(getString(R.string.Cancel), DialogInterface.BUTTON_NEGATIVE, null);
		DialogInterface.OnClickListener okClicklistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ICameraServer cs = DeviceUtils.getInstance().getCameraServer();
				// Computed before any removal, since the current server changes below.
				boolean isSelectedCamera = (cs != null && oldCameraServerName != null && oldCameraServerName.equals(cs.getServerName()));
				if (DeviceUtils.getInstance().containCustomServerName(oldCameraServerName)) {
					DeviceUtils.getInstance().removeCustomServer(oldCameraServerName);
				}

				// The selection is cleared before the removal, so the current server is never the
				// one being removed.
				if (isSelectedCamera)
					DeviceUtils.getInstance().setCameraServer(-1);

				ICameraServer camServerWillDelete = DeviceUtils.getInstance().getCameraServer(oldCameraServerName);
				if (camServerWillDelete != null)
					DeviceUtils.getInstance().removeCameraServer(camServerWillDelete);


				updateCameraServerList();

				if (isSelectedCamera) {
					// Falls back to the first remaining server, or to -1 when the list is empty.
					// Deleting the last server passes -1 on, which leaves no server selected.
					int position = 0;

					if (DeviceUtils.getInstance().getCameraServerListModel().size() > 0)
						position = 0;
					else
						position = -1;

					selectCameraServerItem(position);
				}

				if (contextDialog != null)
					contextDialog.stop();

				Toast.makeText(_context, String.format(getString(R.string._is_deleted), oldCameraServerName), Toast.LENGTH_SHORT).show();
			}
		};
		alert.setButton(getString(R.string.OK), DialogInterface.BUTTON_POSITIVE, okClicklistener);
		alert.show();
	}

	@Override
	public boolean onOk(IOkCancelUI contextDialog, String cameraServerName) {
		removeCameraServer(contextDialog, cameraServerName);
		return false;
	}

	/**
	 * A lost camera service removes the matching server if it is known, and the camera list is
	 * refreshed either way. A lost classroom service is removed from the manager and the login
	 * state is refreshed. Other service types are ignored.
	 */
	@Override
	public void onDiscoveryLost(String serviceType, String serviceName) {
		synchronized (_cameraLock) {
			if (serviceType.equalsIgnoreCase(BonjourDiscovery.CameraHttpServiceType)) {
				ICameraServer cs = DeviceUtils.getInstance().getCameraServer(serviceName);
				if (cs != null) {
					DeviceUtils.getInstance().removeCameraServer(cs);
					updateCameraServerList();
				}

				updateCameraList();
			} else if (serviceType.equalsIgnoreCase(BonjourDiscovery.AirTeachTcpServiceType)) {
				AirClassManager acm = DeviceUtils.getInstance().getAirClassManager();
				acm.removeServer(serviceName, null);
				updateLoginState();
				LMSLog.i("Bonjour AirTeach lost:" + serviceName);
			}
		}
	}

	/**
	 * Stores the state in the manager, then picks the icon from the stored value.
	 */
	public void updateRaiseHandState(boolean isRaiseHand) {
		DeviceUtils.getInstance().getAirClassManager().setRaiseHand(isRaiseHand);
		_isRaiseHand.setImageResource(DeviceUtils.getInstance().getAirClassManager().isRaiseHand() ? R.drawable.handon : R.drawable.handoff);
	}

	/**
	 * Posted to the button's queue, so this can be called from any thread. The button is hidden
	 * only when no classroom server is available and the user is not logged in.
	 */
	public void updateLoginState() {
		_btnLogin.post(new Runnable() {
			@Override
			public void run() {
				AirClassManager acm = DeviceUtils.getInstance().getAirClassManager();
				_btnLogin.setVisibility((!acm.isServerAvailable() && !acm.isLogin()) ? View.INVISIBLE : View.VISIBLE);
				boolean isLogin = acm.isLogin();

				if (DeviceUtils.getInstance().getActivity() != null)
					DeviceUtils.getInstance().getActivity().resetActionBarTitle();

				if (isLogin) {
					// The mode update runs once each time the manager enables it: lite mode is on
					// for non-teachers, and the activity is notified only when the mode actually
					// flips.
					if (acm.canUpdateCameraMode()) {
						acm.enableUpdateCameraMode(false);
						boolean isLiteMode = !acm.isTeacher();
						if (isLiteMode != DeviceUtils.getInstance().isLiteMode()) {
							DeviceUtils.getInstance().setLiteMode(isLiteMode);
							if (_callbacks != null)
								_callbacks.onOperationModeChanged();
						}
					}

					_btnLogin.setText(R.string.logout);
				} else {
					// When not logged in, the raise-hand state is reset to false as well.
					updateRaiseHandState(false);
					_btnLogin.setText(R.string.login);

				}

				// the raise-hand button is only shown for use type 2
				_isRaiseHand.setVisibility((isLogin && acm.getUseType() == 2) ? View.VISIBLE : View.INVISIBLE);
			}
		});

	}


	/**
	 * A resolved camera service starts a version query with the service name, host, port as text
	 * and path "/"; the result reaches onCameraResolved. A classroom service is added to the
	 * manager.
	 */
	@Override
	public void onDiscoveryResolved(String serviceType, String serviceName, String hostAddress, int port) {
		if (serviceType.equalsIgnoreCase(BonjourDiscovery.CameraHttpServiceType)) {

			DeviceUtils.getInstance().getBonjourDiscovery().QueryCameraVersionInfo(new CameraServerInfo(serviceName, hostAddress, "" + port, "/"));
		} else if (serviceType.equalsIgnoreCase(BonjourDiscovery.AirTeachTcpServiceType)) {
			AirClassManager acm = DeviceUtils.getInstance().getAirClassManager();
			acm.addServer(serviceName, hostAddress, port);
			LMSLog.i("Bonjour found AirTeach:" + serviceName + "(" + hostAddress + "):" + port);

		}
	}

	/**
	 * Handles a verified camera. A new address replaces any same-named entry. Version -1 gives an
	 * UnknownCameraServer; a known version gives a Bonjour camera only when not logged in, and
	 * otherwise nothing is added. A pending edit goes to updateCamera; otherwise the server is
	 * registered and its cameras are enumerated. A known address only re-enumerates its cameras or
	 * applies the pending edit.
	 */
	@Override
	public void onCameraResolved(String serviceType, CameraServerInfo cameraInfo, boolean becauseVersionFailed) {
		synchronized (_cameraLock) {
			ICameraServer cs = DeviceUtils.getInstance().getCameraServerByAddress(cameraInfo.getIP());
			if (cs == null) {

				ICameraServer csName = DeviceUtils.getInstance().getCameraServer(cameraInfo.getName());
				if (csName != null) {
					DeviceUtils.getInstance().removeCameraServer(csName);
				}

				if (cameraInfo.getVersion() == -1)
					cs = new UnknownCameraServer(cameraInfo);
				else if (!DeviceUtils.getInstance().getAirClassManager().isLogin())
					cs = BonjourCameraServer.createBonjourCamera(cameraInfo);

				if (cs != null) {
					if (_isCallbacked) {
						updateCamera(_cameraName, cameraInfo);

					} else {
						// Custom servers entered by the user are recorded once by name so they can
						// later be edited or deleted.
						if (cameraInfo.getIsCustom()) {
							if (DeviceUtils.getInstance().containCustomServerName(cameraInfo.getName()) == false)
								DeviceUtils.getInstance().addCustomServer(cameraInfo);
						}

						// While logged in, an UnknownCameraServer created above is not added to
						// the list, but its cameras are still enumerated.
						if (!DeviceUtils.getInstance().getAirClassManager().isLogin())
							DeviceUtils.getInstance().addCameraServer(cs);

						cs.enumCameras();
						updateCameraServerList();
						updateCameraList();
					}
				}
			} else {
				if (_isCallbacked) {
					updateCamera(_cameraName, cameraInfo);
				} else {
					cs.enumCameras();
					updateCameraList();
				}
			}
		}
	}

	/**
	 * Camera list refreshes are limited to updates for the currently selected server.
	 */
	@Override
	public void onCameraListUpdated(ICameraServer cs) {
		if (cs != null && cs == DeviceUtils.getInstance().getCameraServer())
			updateCameraList();
	}

	/**
	 * Does nothing without an attached activity. It asks DeviceUtils to refresh its model,
	 * rebuilds the server grid with the layout for the current mode and reselects the stored
	 * position. A position past the end falls back to 0; for example, with 3 servers, position 3
	 * becomes 0.
	 */
	public void updateCameraServerList() {
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DeviceUtils.getInstance().updateServerList();
					ArrayList<ListObjectModel> list = DeviceUtils.getInstance().getCameraServerListModel();
					int layoutId = DeviceUtils.getInstance().isCameraListImageMode() ? R.layout.camera_selection_griditemlayout : R.layout.camera_selection_rowlayout;
					InitGridLayout(true);
					// The grid's state is saved before the new adapter is set and restored after
					// it, which keeps the scroll position across the rebuild.
					Parcelable state = _drawerCameraServerListView.onSaveInstanceState();
					ActivatedImageCheckArrayAdapter listViewAdapter = new ActivatedImageCheckArrayAdapter(callback, getActivity(), _drawerCameraServerListView, layoutId,
							R.id.txtName, R.id.txtDes, R.id.icon, R.id.checkicon, R.id.editCameraServer, R.id.deleteCameraServer, R.id.active_camera_indicator, Color.GREEN, Color.GREEN,
							list.toArray(new ListObjectModel[list.size()]));

					_drawerCameraServerListView.setAdapter(listViewAdapter);
					_drawerCameraServerListView.onRestoreInstanceState(state);
					_drawerCameraServerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

					// Reselects only when a current server exists; that step also rebuilds the
					// camera list and notifies the activity.
					if (DeviceUtils.getInstance().getCameraServer() != null) {
						ArrayList<ICameraServer> cslist = DeviceUtils.getInstance().getCameraServerList();
						if (cslist != null && _currentSelectedCameraServerPosition >= cslist.size())
							_currentSelectedCameraServerPosition = 0;

						selectCameraServerItemSteps(_currentSelectedCameraServerPosition);

					}
				}
			});
	}

	/**
	 * With a current server, shows its cameras and checks the stored camera position; while logged
	 * in, it reapplies the server's active camera. Without a current server, the grid gets an
	 * empty adapter.
	 */
	public void updateCameraList() {
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FragmentActivity activity = getActivity();
					ICameraServer cs = DeviceUtils.getInstance().getCameraServer();
					int layoutId = DeviceUtils.getInstance().isCameraListImageMode() ? R.layout.camera_selection_griditemlayout : R.layout.camera_selection_rowlayout;
					if (cs != null) {
						ArrayList<ListObjectModel> list = cs.getCameraList();
						InitGridLayout(false);
						if (list != null && activity != null) {
							ImageCheckArrayAdapter listViewAdapter = new ImageCheckArrayAdapter(activity, _drawerCameraListView, layoutId, R.id.txtName, 0, R.id.icon, R.id.checkicon,
									Color.GREEN, list.toArray(new ListObjectModel[list.size()]));
							_drawerCameraListView.setAdapter(listViewAdapter);
						}
						_drawerCameraListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						// The stored camera position is checked even when the list was null and
						// the adapter was not replaced.
						_drawerCameraListView.setItemChecked(_currentSelectedCameraPosition, true);

						if (DeviceUtils.getInstance().getAirClassManager().isLogin()) {
							int activeCamId = cs.getActiveCamera();
							// A value of -1 means the server has no active camera, so nothing is
							// reapplied.
							if (activeCamId != -1) {
								cs.setActiveCamera(activeCamId);
							}
						}
					} else {
						ImageCheckArrayAdapter listViewAdapter = new ImageCheckArrayAdapter(activity, _drawerCameraListView, layoutId, R.id.txtName, 0, R.id.icon, R.id.checkicon,
								Color.GREEN, new ListObjectModel[0]);
						_drawerCameraListView.setAdapter(listViewAdapter);
					}
				}
			});
	}

	/**
	 * Returns false until setUp has supplied the layout.
	 */
	public boolean isDrawerOpen() {
		return _drawerLayout != null && _drawerLayout.isDrawerOpen(_fragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Needs the activity's layout to be in place, since the container view is looked up by id.
		_fragmentContainerView = getActivity().findViewById(fragmentId);
		_drawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		_drawerToggle = new ActionBarDrawerToggle(getActivity(), // host Activity
				_drawerLayout, // DrawerLayout object
				R.string.NavigationDrawerOpen, // "open drawer" description for
												// accessibility
				R.string.NavigationDrawerClose // "close drawer" description for
												// accessibility
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}

				// Discovery runs only while the drawer is open: closing stops the classroom and
				// camera scans that onDrawerOpened starts.
				if (AirClassManager.isClassroomEnabled()) {
					DeviceUtils.getInstance().getBonjourDiscoveryAirTeach().Stop(false);
				}


				DeviceUtils.getInstance().getBonjourDiscovery().Stop(false);
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				if (!_userLearnedDrawer) {

					_userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// commit() writes synchronously, so the flag is stored before the drawer is
					// used further.
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}

				// The listener is the fragment with id navigation_drawer, cast to the discovery
				// interface. Camera discovery starts only when not logged in; classroom discovery
				// starts whenever classrooms are enabled.
				IBonjourDiscovery.onDiscoveryStatusListener osl = (IBonjourDiscovery.onDiscoveryStatusListener) getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
				boolean isLogin = DeviceUtils.getInstance().getAirClassManager().isLogin();
				if (!isLogin) {
					DeviceUtils.getInstance().getBonjourDiscovery().Start(osl);
				}
				if (AirClassManager.isClassroomEnabled()) {
					DeviceUtils.getInstance().getBonjourDiscoveryAirTeach().Start(osl);
				}
				getActivity().supportInvalidateOptionsMenu(); // calls
																		// onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer,
		// per the navigation drawer design guidelines.
		if (!_userLearnedDrawer && !_fromSavedInstanceState) {
			// Opens the drawer automatically only on a fresh start by a user who has never opened
			// it.
			_drawerLayout.openDrawer(_fragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		_drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				_drawerToggle.syncState();
			}
		});

		// Routes drawer open and close events to the toggle, which triggers the discovery start
		// and stop above.
		_drawerLayout.setDrawerListener(_drawerToggle);
	}

	/**
	 * Records the requested position, then runs the shared selection steps.
	 */
	private void selectCameraServerItem(int position) {
		_currentSelectedCameraServerPosition = position;
		selectCameraServerItemSteps(position);
	}

	/**
	 * Maps the list index to a grid position by server name and checks that item. It then notifies
	 * that selection is starting, switches the current server in DeviceUtils, rebuilds the camera
	 * list, applies the stored camera position as the active camera and reports the resolved
	 * index. An out-of-range position such as -1 skips the check but is still passed on.
	 */
	void selectCameraServerItemSteps(int position) {

		if (_drawerCameraServerListView != null) {
			if (position < DeviceUtils.getInstance().getCameraServerList().size() && position >= 0) {
				int pos = getCameraServerIndexFromGridList(DeviceUtils.getInstance().getCameraServerList().get(position).getServerName());
				_drawerCameraServerListView.setItemChecked(pos, true);
			}
		}

		if (_callbacks != null) {
			_callbacks.onSelectingCurrentCameraServer(position);
		}

		DeviceUtils.getInstance().setCameraServer(position);
		updateCameraList();
		ICameraServer cs = DeviceUtils.getInstance().getCameraServer();
		if (cs != null) {
			// Re-read from DeviceUtils so the activity is told the index DeviceUtils actually
			// chose; a negative result is clamped to 0.
			_currentSelectedCameraServerPosition = DeviceUtils.getInstance().getCameraServerIndex();
			if (_currentSelectedCameraServerPosition < 0)
				_currentSelectedCameraServerPosition = 0;

			cs.setActiveCamera(_currentSelectedCameraPosition);
		}

		if (_callbacks != null) {
			_callbacks.onCurrentCameraServerSelected(_currentSelectedCameraServerPosition);
		}

	}

	/**
	 * Resolves the name to an index in the DeviceUtils list, then runs the same steps as a
	 * selection by position.
	 */
	void selectCameraServerItem(String cameraServerName) {
		_currentSelectedCameraServerPosition = DeviceUtils.getInstance().getCameraServerIndex(cameraServerName);
		selectCameraServerItemSteps(_currentSelectedCameraServerPosition);
	}

	/**
	 * Stores and checks the camera, closes the drawer and lets the activity act on the choice; the
	 * server's active camera is not changed here.
	 */
	private void selectCameraItem(int position) {
		_currentSelectedCameraPosition = position;
		if (_drawerCameraListView != null) {
			_drawerCameraListView.setItemChecked(position, true);
		}
		if (_drawerLayout != null) {
			_drawerLayout.closeDrawer(_fragmentContainerView);
		}
		if (_callbacks != null) {
			_callbacks.onCurrentCameraSelected(position);
		}
	}

	/**
	 * The host activity must implement NavigationDrawerCallbacks; otherwise attaching throws a
	 * ClassCastException with a clear message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach, which is why every callback use above checks for null.
		_callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_CAMERA_POSITION, _currentSelectedCameraPosition);
		// Saves the index DeviceUtils reports as current, not the static field, so the restored
		// position matches the registry.
		outState.putInt(STATE_SELECTED_CAMERA_SERVER_POSITION, DeviceUtils.getInstance().getCameraServerIndex());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// _drawerToggle is created in setUp, so setUp must have run before a configuration change
		// reaches this fragment.
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		_drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the drawer is open, refresh the login state.
		if (_drawerLayout != null && isDrawerOpen()) {
			updateLoginState();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the first chance to handle the item, which covers the action bar icon
		// that opens the drawer.
		if (_drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Thumbnails matter only in image mode. The server grid is redrawn for any server's update,
	 * and the camera grid only when the update belongs to the current server and names a model it
	 * knows. Redraws are posted with runOnUiThread.
	 */
	@Override
	public void onThumbnailUpdated(ICameraServer cs, String camModel) {
		if (DeviceUtils.getInstance().isCameraListImageMode() == false)
			return;

		final FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		ListAdapter gridAdapter = _drawerCameraServerListView.getAdapter();
		if (gridAdapter instanceof ActivatedImageCheckArrayAdapter) {
			final ActivatedImageCheckArrayAdapter finalListAdapter = ((ActivatedImageCheckArrayAdapter) gridAdapter);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finalListAdapter.notifyDataSetChanged();
				}
			});
		}

		if (DeviceUtils.getInstance().getCameraServer() != cs || (cs.getCameraModel(camModel) == null)) {
			return;
		}

		ListAdapter adapter = _drawerCameraListView.getAdapter();
		if (adapter instanceof ImageCheckArrayAdapter) {
			final ImageCheckArrayAdapter finalListAdapter = ((ImageCheckArrayAdapter) adapter);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finalListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * The two toggles always show the requested mode. Grids are rebuilt only when the mode
	 * actually changes, and thumbnails are queried again because image mode displays them.
	 */
	void onCameraDisplayModeChanged(boolean isImageMode) {

		_btnImageMode.setChecked(isImageMode);
		_btnListMode.setChecked(!isImageMode);

		if (DeviceUtils.getInstance().isCameraListImageMode() != isImageMode) {
			DeviceUtils.getInstance().setCameraListImageMode(isImageMode);
			updateCameraServerList();
			updateCameraList();
			getThumbnail();
		}
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the current camera (action bar) has been selected.
		 */
		void onCurrentCameraSelected(int position);

		/**
		 * Called after DeviceUtils switches servers, with the index DeviceUtils reports, clamped
		 * to 0 or above.
		 */
		void onCurrentCameraServerSelected(int position);

		/**
		 * Called before DeviceUtils switches servers, with the position as requested, which may be
		 * -1 or out of range.
		 */
		void onSelectingCurrentCameraServer(int position);

		/**
		 * Called from updateLoginState when lite mode flips after login.
		 */
		void onOperationModeChanged();
	}
}
