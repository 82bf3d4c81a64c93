/*
 * Shows the classroom login dialog, with fields prefilled from the AirClassManager's saved login
 * and a single-choice list of the servers the manager knows. Picking a row sets the target address
 * and port. Submit calls login with the trimmed fields and dismisses the dialog, leaving the
 * connection outcome to the manager.
 */
package com.ixsaza.leicaair.airclass;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaza.common.util.StringUtils;
import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;

import java.util.ArrayList;

public class LoginPopup extends TransparentBasePopUp<Boolean> {
	EditText _userName,_displayName,_password;
	ListView _serverListCtr;
	AirClassManager mAirClassManager;
	String _serverAddress;
	int _serverPort;
	Button btnSubmit;
	/**
	 * Display rows and server names are filled in the same loop, so a row's position indexes its
	 * name in mServerNameList.
	 */
	ArrayList<String> mServerList=new ArrayList<String>();
	ArrayList<String> mServerNameList=new ArrayList<String>();
	
	public LoginPopup(Context context,View anchor,IOkCancelListener<Boolean> listener){
		super(context, R.layout.login_ui, anchor, listener);
	    _userName = (EditText)_layoutView.findViewById(R.id.txtUserName);
		_displayName = (EditText)_layoutView.findViewById(R.id.txtDisplayName);
		_password = (EditText)_layoutView.findViewById(R.id.txtPassword);
		_serverListCtr = (ListView)_layoutView.findViewById(R.id.serverList);
		btnSubmit = (Button)_layoutView.findViewById(R.id.btnSubmit);
		
		mAirClassManager = DeviceUtils.getInstance().getAirClassManager();
		_userName.setText(mAirClassManager.getLoginCameraName());
		_displayName.setText(mAirClassManager.getLoginDisplayName());
		_password.setText(mAirClassManager.getLoginPassword());
		mServerList.clear();
		mServerNameList.clear();
		// The first server becomes the default target; e.g. with servers "Lab" then "Hall", Submit
		// targets Lab until a row is clicked.
		for (AirClassManager.AirTeacherServer server: mAirClassManager.getServerList()){
			mServerNameList.add(server.mName);
			mServerList.add(server.mName + " ("+ server.mIp + ")");
			if (StringUtils.isEmpty(_serverAddress)){
				_serverAddress = server.mIp;
				_serverPort = server.mPort;
			}
		}
		
		// The adapter shows each row in light grey.
		final ArrayAdapter<String> serverAdapte = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_checked,
                mServerList){
			@Override
	         public View getView(int pos, View view, ViewGroup parent) {
	            view = super.getView(pos, view, parent);
	            ((TextView)view.findViewById(android.R.id.text1)).setTextColor(Color.LTGRAY);
	            return view;
	         }
	    };
	    
	    _serverListCtr.setAdapter(serverAdapte);
	    _serverListCtr.setChoiceMode(ListView.CHOICE_MODE_SINGLE); 
	    int count = _serverListCtr.getCount();
	    for (int i =0;i <count;i++){
	    	Object item = _serverListCtr.getItemAtPosition(i);
	    	if (item instanceof CheckedTextView){
	    		((CheckedTextView) item).setTextColor(Color.LTGRAY);
	    	}
	    }

	    _serverListCtr.setSelection(0);
	    _serverListCtr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Looks the server up again by its exact name; if it has left the manager's list
				// since the dialog opened, the previous choice is kept.
				AirClassManager.AirTeacherServer server = mAirClassManager.getServer(mServerNameList.get(position));
				if (server!=null){
					_serverAddress = server.mIp;
					_serverPort = server.mPort;
				}
			}
		});
		// Submit is enabled only when a default address exists, so an empty server list disables
		// it; clicks do not re-evaluate this.
		enableSubmit(_serverAddress);
	    btnSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mAirClassManager.login(_serverAddress,_serverPort,getUserName(),getDisplayName(),getPassword());
				_dialog.dismiss();
			}	    	
	    });
	}
	
	String getUserName(){
		return _userName.getText().toString().trim();
	}

	String getDisplayName(){
		return _displayName.getText().toString().trim();
	}

	String getPassword(){
		return _password.getText().toString().trim();
	}
	 
	void enableSubmit(String address){
		btnSubmit.setEnabled(!StringUtils.isEmpty(address));
	}
	
	/**
	 * The dialog returns no result object; login happens directly in the Submit handler.
	 */
	@Override
	public Boolean getReturnObject() {
		return null;
	}

}
