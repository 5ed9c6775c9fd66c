/*
 * A form that collects a name, an address and a port for a new server, builds an EServer from
 * them, sends it as a Message to the handler stored statically through setmHandler, and then
 * closes. That handler must be set before Done is pressed. The EAS checkbox hides the port field,
 * changes the address hint and forces both ports to 0. Back closes the screen without sending
 * anything.
 */
package com.talrevex.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevex.main.TalrevexServer.EServer;

public class NewServerViewController extends Activity
{
    /**
     * Static, so it is shared by every instance and outlives them; SendNewServerToDelegate sends
     * to whatever was set last.
     */
    private static ConfViewController.NewServerDelegateHandler mHandler;
    
    public static ConfViewController.NewServerDelegateHandler getmHandler()
    {
        return mHandler;
    }
    
    public static void setmHandler(ConfViewController.NewServerDelegateHandler mHandler)
    {
        NewServerViewController.mHandler = mHandler;
    }
    
    EditText mTxtServerName;
    EditText mTxtServerIP;
    EditText mTxtServerPort;
    CheckBox mCbUseEAS;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_server_view_controller);
        
        mTxtServerName = (EditText) findViewById(R.id.editTextServerName);
        mTxtServerIP = (EditText) findViewById(R.id.editTextServerIP);
        mTxtServerPort = (EditText) findViewById(R.id.editTextServerPort);
        
        
        mCbUseEAS = (CheckBox) findViewById(R.id.cbUseEAS);
        mCbUseEAS.setOnClickListener(UseEASListener);
        
        TextView btnDone = (TextView) findViewById(R.id.txtDone);
        ImageButton backButton = (ImageButton) findViewById(R.id.btnBack);
        btnDone.setOnClickListener(DoneListener);
        backButton.setOnClickListener(BackListener) ;	
    }
    
    // Counted like MainActivity, so opening this screen does not make the app count as backgrounded.
    @Override
    public void onStart()
    {
        super.onStart();
        AppDelegate.incrementCount();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AppDelegate.decrementCount();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
// Listener for the buttons
    
    private View.OnClickListener DoneListener = new View.OnClickListener() {
        public void onClick(View v) {
            SendNewServerToDelegate();
            
        }
    };
    
    private View.OnClickListener BackListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    
    private View.OnClickListener UseEASListener = new View.OnClickListener() {
        public void onClick(View v) {
            ClickUseEAS();
            
        }
    };
    
    
    private void SendNewServerToDelegate()
    {
        // Only the address and, without EAS, the port are required; an empty name is accepted.
        if ((mTxtServerIP.getText().length()) == 0 || (mTxtServerPort.getText().length() == 0 && !mCbUseEAS.isChecked()))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.ToastMsgCreateError), Toast.LENGTH_SHORT).show();
            return;
        }
        // The text is trimmed for the name and address, but the port is parsed as typed.
        EServer newServer = new EServer();
        
        newServer.mESName = mTxtServerName.getText().toString().trim();
        newServer.mESDisplayIP = mTxtServerIP.getText().toString().trim();
        // The local address and port start out equal to the displayed ones.
        newServer.mESLocalIP = newServer.mESDisplayIP;
        // The port is parsed only without EAS; for example, "8080" gives 8080 as both the display
        // and local port, and with EAS both become 0.
        newServer.mESDisplayPort = mCbUseEAS.isChecked() ? 0 : Integer.parseInt(mTxtServerPort.getText().toString());
        newServer.mESLocalPort = newServer.mESDisplayPort;
        newServer.mESUseEAS = mCbUseEAS.isChecked();
        
        if (newServer.mESUseEAS)
        {
            newServer.mESDisplayPort = 0;
            newServer.mESLocalPort = 0;
        }
        
        
        newServer.mUsingExternal = false;   //default
        newServer.PopulateViewsLeaf();
        
        // The new server travels in obj while what stays 0, and the receiver handles it on its
        // handler's thread.
        Message newServMessage = Message.obtain();
        newServMessage.obj = newServer;
        mHandler.sendMessage(newServMessage);
        finish();
    }
    
    
    public void ClickUseEAS()
    {
        mTxtServerPort.setVisibility(mCbUseEAS.isChecked() ? View.GONE : View.VISIBLE);
        mTxtServerIP.setHint(mCbUseEAS.isChecked() ? "EAS name" : "Server address");
        
        if (mCbUseEAS.isChecked())
        {
            if (mTxtServerIP.getText().toString().contains(".")) {
                // Clear contents as this is probably not correct
                mTxtServerIP.setText("");
            }
        }
        
        mTxtServerIP.requestFocus();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
    
}
