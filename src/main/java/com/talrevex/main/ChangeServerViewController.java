/*
 * Lets the user edit the server that the settings mark as editable, and shows its round-trip time,
 * status and license details. onCreate binds the views and fills them from that server. Done
 * checks the fields and writes any change straight into that same server object, then closes with
 * RESULT_OK only if something changed. A round-trip query registers this activity as an
 * "RTTNotification" observer; each notification goes through a Handler that redraws the time and
 * unregisters. While the server is connected, the address fields and the EAS box are locked.
 */
package com.talrevex.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.Utility.ObservationManager;
import com.talrevex.main.Utility.QuickToastManager;

import java.util.Observable;
import java.util.Observer;

public class ChangeServerViewController extends Activity implements Observer{

	AppContext mContext;
	
	EditText mEditServerName;
	EditText mEditServerIP;
	EditText mEditServerPort;
	CheckBox mEditUseEAS;
	TextView mServerRTTValue;
	ImageView mServerStatusLed;
	EditText mEditProductCode;
	EditText mEditLicenseCode;
	EditText mEditLicenseLevel;
	EditText mEditVersion;
	EditText mEditMaxCameras;
	EditText mEditMaxClients;
	
	/**
	 * update() only posts message 1 here, so the view change runs on the thread this Handler was
	 * created on, the activity's main thread; any other code is ignored.
	 */
	Handler backgroudWorkHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				UpdateServerRTTValue();
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_change_server_view_controller);
		
		mContext = AppContext.getInstance();
		mEditServerName = (EditText) findViewById(R.id.editTextServerName);
		mEditServerIP = (EditText) findViewById(R.id.editTextServerIP);
		mEditServerPort = (EditText) findViewById(R.id.editTextServerPort);
		mEditUseEAS = (CheckBox) findViewById(R.id.cbEditUseEAS);
		mEditUseEAS.setOnClickListener(UseEASListener);
		mServerRTTValue = (TextView) findViewById(R.id.txtMillisRound);
		mServerStatusLed = (ImageView) findViewById(R.id.imgLedServerStatus);
		mEditProductCode = (EditText) findViewById(R.id.editTextProductCode);
		mEditLicenseCode = (EditText) findViewById(R.id.editTextLicenseCode);
		mEditLicenseLevel = (EditText) findViewById(R.id.editTextLicenseLevel);
		mEditVersion = (EditText) findViewById(R.id.editTextVersion);
		mEditMaxCameras = (EditText) findViewById(R.id.editTextMaxCameras);
		mEditMaxClients = (EditText) findViewById(R.id.editTextMaxClients);
		
		TextView btnDone = (TextView) findViewById(R.id.txtDone);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		
		btnDone.setOnClickListener(DoneListener);
		btnBack.setOnClickListener(BackListener);
		
		// Runs after every view field is bound, since it writes into all of them.
		PopulateServerInformations();
	}

	// Counted like MainActivity, so opening this screen does not make the app count as backgrounded.
	@Override
	public void onStart() {
		super.onStart();
		AppDelegate.incrementCount();
	}

	@Override
	public void onStop() {
		super.onStop();
		AppDelegate.decrementCount();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A round trip still under way no longer reaches this screen.
		ObservationManager.getInstance().RemoveObserver("RTTNotification", this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	private boolean CheckServerInformationAndSave() {
		
		if (mEditServerIP.getText().length() == 0
				|| (mEditServerPort.getText().length() == 0 && mEditUseEAS.isChecked() == false))
		{
			// Show Error
			Toast.makeText(this.getApplicationContext(), getString(R.string.ToastMsgCreateError), Toast.LENGTH_SHORT).show();
			
			return false;
		}
		else
		{
			EServer server = mContext.getmAppSettings().getmServers().getmEditableServer();
			String newName = mEditServerName.getText().toString().trim();
			String newIP = mEditServerIP.getText().toString().trim();
			int newPort = 0;
			boolean newUseEAS = mEditUseEAS.isChecked();
			
			// The port is not used with EAS and may be empty
			if(!newUseEAS){
				// With EAS off the port text must parse as an int, or Integer.parseInt throws
				// NumberFormatException; with EAS on, newPort stays 0.
				newPort = Integer.parseInt(mEditServerPort.getText().toString());
			}
			
			boolean hasNameChanged = false;
			boolean hasAddressChanged = false;
			
			if (!newName.equals(server.mESName)) {
				server.mESName = newName;
				hasNameChanged = true;
			}
			
			// Port and EAS flag count as part of the address: turning EAS on for a server stored
			// with port 8080 makes newPort 0, so the address counts as changed even when the text
			// is the same.
			if (!newIP.equals(server.mESDisplayIP)
			|| newPort != server.mESDisplayPort
			|| newUseEAS != server.mESUseEAS)
			{
				hasAddressChanged = true;
			}
			
			if (hasAddressChanged) {
				server.mESDisplayIP = newIP;
				// Display and local endpoints are given the same value.
				server.mESLocalIP = newIP;
				server.mESDisplayPort = newPort;
				server.mESLocalPort = newPort;
				server.mESUseEAS = newUseEAS;
				// An address change also counts as a change for the result below.
				hasNameChanged = true;
			}
			
			if (hasNameChanged) {
				if (hasAddressChanged) {
					// A new address clears the stored external endpoint and turns off its use, so
					// nothing stored for the old address is kept.
					server.mESExternalIP = "";
					server.mESExternalPort = 0;
					server.mUsingExternal = false;
				}
				// Set only when something changed; with no change the caller sees the default
				// result of a finished activity, RESULT_CANCELED.
				setResult(RESULT_OK, null);
			}
			
			return true;
		}
	}

	private View.OnClickListener DoneListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View param) {
			// finish runs only after a successful save, so an invalid entry leaves the screen open
			// with the toast showing.
			if (CheckServerInformationAndSave()) {
				finish();
			}
		}
	};
	
	private View.OnClickListener BackListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View param) {
			
			// Leaves without saving or setting a result.
			finish();
		}
	};
	
	private View.OnClickListener UseEASListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View param) {
			
			ClickUseEAS();
		}

	};

	/**
	 * Sets all five flags together, so a locked field can't be focused, typed into or clicked;
	 * passing true reverses it.
	 */
	private void MakeEditTextEditable(EditText item, boolean flag)
	{
		item.setClickable(flag);
	    item.setCursorVisible(flag);
	    item.setFocusable(flag);
	    item.setFocusableInTouchMode(flag);
	    item.setEnabled(flag);
	}
	
	private void PopulateServerInformations() {
		
		EServer server = mContext.getmAppSettings().getmServers().getmEditableServer();
		
		mEditServerName.setText(server.mESName);
		mEditServerIP.setText(server.mESDisplayIP);
		// The stored port is shown even when it is 0.
		mEditServerPort.setText(String.format("%d", server.mESDisplayPort));
		
		mEditUseEAS.setChecked(server.mESUseEAS);
		if(server.mESUseEAS){
			mEditServerPort.setVisibility(View.GONE);
		}
		
		// Applies the port visibility, hint and address dot check that match the checkbox state
		// just loaded.
		ClickUseEAS();
		
		mServerRTTValue.setText(String.format("%d", server.getRTT()));
		
		// License and status fields are filled only for a connected server, and the address fields
		// and EAS box are locked then, so the address can't be edited while connected.
		if (server.getIsServerConnect()) {
			MakeEditTextEditable(mEditServerIP, false);
			MakeEditTextEditable(mEditServerPort, false);
			mEditUseEAS.setEnabled(false);
            // Only the exact status "Running" gives the green LED; any other text gives red.
            if (server.getmServerStatus().equals("Running")){
            	mServerStatusLed.setImageResource(R.drawable.led_green);
            }
            else {
            	mServerStatusLed.setImageResource(R.drawable.led_red);
            }
            // A code that contains "Not installed" is shown as the localized placeholder inside
            // angle brackets.
            if (server.getmProductCode().contains("Not installed")) {
            	mEditProductCode.setText("<" + getString(R.string.TxtNotInstalled) + ">");
            }
            else {
            	mEditProductCode.setText(server.getmProductCode());
            };
            if (server.getmLicenseCode().contains("Not installed")) {
            	mEditLicenseCode.setText("<" + getString(R.string.TxtNotInstalled) + ">");
            }
            else {
            	mEditLicenseCode.setText(server.getmLicenseCode());
            };
            mEditLicenseLevel.setText(server.getmLicenseLevel());
            mEditVersion.setText(server.getmLicenseVersion());
            mEditMaxCameras.setText(String.format("%d", server.getmMaxCameras()));
            int maxClients = server.getmMaxClients();
            // A negative maximum means unlimited: -1 shows the localized unlimited text in angle
            // brackets, while 0 shows "0".
            if (maxClients >= 0) {
            	mEditMaxClients.setText(String.format("%d", maxClients));
            } else {
	        	mEditMaxClients.setText("<" + getString(R.string.TxtUnlimited) + ">");
            }
            
        }
		
	}
	
	/**
	 * Has the public void (View) signature that a layout's android:onClick attribute needs.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void StartRoundTrip(View sender) {
		EServer server = mContext.getmAppSettings().getmServers().getmEditableServer();
		
		if (server.getIsServerConnect()) {
			// Registers before sending the query, so its notification is not missed;
			// UpdateServerRTTValue removes the registration after the first update.
			ObservationManager.getInstance().AddObserver("RTTNotification", this);
			server.QueryTime();
		}
		else {
			QuickToastManager.getInstance().Show(getString(R.string.ErrorNeedConnection), QuickToastManager.ToastType.ToastTypeError);
		}
		
	}

	private void UpdateServerRTTValue(){
		EServer server = mContext.getmAppSettings().getmServers().getmEditableServer();
		mServerRTTValue.setText(String.format("%d", server.getRTT()));
		
		// Unregistering after one reply means each tap produces one update.
		ObservationManager.getInstance().RemoveObserver("RTTNotification", this);
	}

	@Override
	public void update(Observable observable, Object object) {
		
		// Only posts message 1; the Handler reads and shows the RTT on its own thread.
		backgroudWorkHandler.sendEmptyMessage(1);
	}
	
	public void ClickUseEAS(){
		// With EAS the port field is hidden and the address field takes an EAS name.
		mEditServerPort.setVisibility(mEditUseEAS.isChecked()?View.GONE:View.VISIBLE);
		mEditServerIP.setHint(mEditUseEAS.isChecked()?"EAS name":"Server address");
		if(mEditUseEAS.isChecked() && mEditServerIP.getText().toString().contains(".")){
			mEditServerIP.setText("");
		}
		mEditServerIP.requestFocus();
	}
	
}
