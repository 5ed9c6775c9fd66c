/*
 * Shows the configured servers in a list and lets the user add, edit, delete and log in to them,
 * running each connection attempt on a background thread. Connection and app-state results come
 * back through update as a HashMap of notification keys, which are turned into toasts, selection
 * resets and, when needed, a request to open the client config panel. All view changes from other
 * threads are funnelled through backgroudWorkHandler message codes. The selected server and its
 * current credentials are kept in shared preferences so they can be restored when the app returns
 * to the foreground. The static mConfigToConnect carries a config chosen in the panel over to the
 * next onResume.
 */
package com.talrevex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.Utility.ObservationManager;
import com.talrevex.main.Utility.QuickProgressManager;
import com.talrevex.main.Utility.QuickToastManager;
import com.talrevex.main.Utility.QuickToastManager.ToastType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that both the app delegate (registered in onCreate) and the server
 * collection (registered before each connect and on foreground) can push status maps into update.
 */
public class ConfViewController extends Activity implements Observer {

    /**
     * Request code for the edit screen started in EditServer; onActivityResult only acts when this
     * code comes back with RESULT_OK.
     */
    private final static int CHANGE_SERVER_SUB_ACTIVITY=1;
    
    
    /**
     * Static, so it outlives this activity instance while the panel is on top. It is set by
     * ClientConfigViewControllerDidChooseConfig and consumed, then reset to empty, by
     * LoadStoredConfiguration. Empty means nothing is pending, and update will not open the panel
     * while a choice is pending.
     */
    public static String mConfigToConnect = "";
    private ListView mList;
    private AppContext mContext;
    /**
     * Set by PresentLoginDialog; onStop cancels it and sets it to null, so the next login request
     * always builds a fresh dialog.
     */
    private Dialog LoginDialog;

    private ProgressDialog ConnectionProgress;


    
    /**
     * Name of the private preferences file shared by SaveSelectedServer, RestoreSelectedServer and
     * ClientConfigViewControllerDidCancel; it holds the keys SelectedServer, ServerUser and
     * ServerPass.
     */
    private  final String SELECTED_SERVER = "EMS_SERVER";
    SharedPreferences mPreferences;
    /**
     * True from LoginDialog.show until a dialog button or onStop clears it, so onStop only cancels
     * a dialog that is actually up.
     */
    private boolean isShowingLoginDialog = false;
    
    /**
     * Mirrors the last show argument passed to PresentConnectionProgress; onStop reads it.
     */
    private boolean isShowingProgerssDialog = false;
    

    
    
    /**
     * Used by the static ListAdapterDelegateHandler to reach the settings through its weak parent
     * reference.
     */
    public AppContext getmContext() {
		return mContext;
	}
	public void setmContext(AppContext mContext) {
		this.mContext = mContext;
	}

	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);        
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_view_controller);
        mContext = AppContext.getInstance();
        // mListAdapterDelegateHandler is a field initializer, so it is already assigned when
        // onCreate runs and the adapter receives a live handler.
        ListAdapter listAdapter = new TalrevexServersListAdapter(this, mListAdapterDelegateHandler, mContext);
        mList =(ListView)findViewById(R.id.listViewTalrevexServers);
        mList.setAdapter(listAdapter);

        // A long press on a row opens the menu from onCreateContextMenu; onContextItemSelected
        // then reads the row id as a server ID.
        registerForContextMenu(mList);
        
        // Preferences come from the application context, so they are the same file whichever
        // activity instance reads them.
        mPreferences =  AppDelegate.getAppContext().getSharedPreferences(SELECTED_SERVER,Context.MODE_PRIVATE);
        
        // App-level notifications such as AppDidBackground and AppDidForeground arrive in update
        // through this registration.
        AppDelegate.RegisterObserverForAppDelegate(this);

        ImageButton help = (ImageButton) findViewById(R.id.btnHelp);
        ImageButton clientConf = (ImageButton) findViewById(R.id.btnClientConfig);
        ImageButton addServer = (ImageButton) findViewById(R.id.btnNewServer);

        help.setOnClickListener(HelpListener);
        clientConf.setOnClickListener(ClientConfigListener);
        addServer.setOnClickListener(NewServerListener);

    }

    /**
     * The delegate is set statically on NewServerViewController before it starts; that screen
     * posts the new EServer back as msg.obj through mNewServerDelegateHandler.
     */
    private View.OnClickListener NewServerListener = new View.OnClickListener() {
    	public void onClick(View v){
    		Intent intent;
    		NewServerViewController.setmHandler(mNewServerDelegateHandler);
    		intent =  new Intent(ConfViewController.this, NewServerViewController.class);
    		startActivity(intent);
    	}
    };
    
    /**
     * The task copies the manual PDF out of the assets if needed and then opens it; the
     * empty-string argument is not read by doInBackground.
     */
    private View.OnClickListener HelpListener = new View.OnClickListener() {
        public void onClick(View v){
            ShowManualOperationRoutine routine = new ShowManualOperationRoutine();
            routine.execute("");
        }
    };
    
    /**
     * The panel reports a choice or a cancel back through mClientConfigDelegateHandler, whose
     * methods call into this activity.
     */
    private View.OnClickListener ClientConfigListener = new View.OnClickListener() {
        public void onClick(View v){
            Intent intent;
            ClientConfigsPanelViewController.setmHandler(mClientConfigDelegateHandler);
            intent =  new Intent(ConfViewController.this, ClientConfigsPanelViewController.class);
            startActivity(intent);
        }
    };
    
    ProgHandler mProgHandler ;
    Thread tDisco;
    
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onRestart() {
        super.onRestart();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Message 2 is queued so the list reload runs after this callback returns.
        // LoadStoredConfiguration then applies any config chosen in the panel, since closing the
        // panel resumes this activity.
        backgroudWorkHandler.sendEmptyMessage(2);
        LoadStoredConfiguration();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Dialogs are torn down while the activity is hidden so no dialog window outlives its
        // visible owner; the flags are cleared to match.
        if (isShowingLoginDialog)
        {
            LoginDialog.cancel();
            LoginDialog = null;
            isShowingLoginDialog = false;
        }
        if (isShowingProgerssDialog)
        {
            if (ConnectionProgress != null)
            {
                ConnectionProgress.dismiss();
            }
        }
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // A cancelled edit skips this block, so no WriteSettings call, list reload or toast
        // happens for it.
        if ((requestCode == CHANGE_SERVER_SUB_ACTIVITY) && (resultCode == RESULT_OK))
        {
            mContext.getmAppSettings().WriteSettings();
            ReloadTable();
            Toast.makeText(getApplicationContext(),getString(R.string.ToastMsgSaveChangesToServer), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is ever shown.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_conf_view_controller_context_menu,menu);
    }

    @Override
    public void onBackPressed()
    {
        // System.exit ends the whole process rather than just finishing the activity, so the
        // selection must be saved before it.
        SaveSelectedServer();
        System.exit(0);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row id supplied by the adapter is treated as a server ID and narrowed to int for
        // every menu action.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.Delete:
            DeleteServer((int)info.id);
            return true;
        case R.id.Edit:
            mContext.getmAppSettings().getmServers().setEditableServer((int)info.id);
            EditServer(mContext.getmAppSettings().getmServers().getmEditableServer());
            return true;
        case R.id.Login:
        {
            EServer server = mContext.getmAppSettings().getmServers().GetServerWithID((int)info.id);
            if (server != mContext.getmAppSettings().getmServers().getmConfigurationServer())
            {
                PresentLoginDialog(server.mESID);
            }
            else
            {
                if (mContext.getmAppSettings().getmServers().getmConfigurationServer().getIsServerConnect())
                {
                    backgroudWorkHandler.sendEmptyMessage(5);
                }
            }
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Stores the selected server ID and its current credentials only while a configuration server
     * exists and is marked to be connected. Otherwise it stores -1, which RestoreSelectedServer
     * reads as "no selection". commit writes synchronously before returning.
     */
    private void SaveSelectedServer()
    {
     
        Editor editor = mPreferences.edit();
        if ((mContext.getmAppSettings().getmServers().getmConfigurationServer() != null) && mContext.getmAppSettings().getmServers().getmConfigurationServer().getShouldServerBeConnect())
        {
            editor.putInt("SelectedServer",mContext.getmAppSettings().getmServers().getmConfigurationServer().mESID);
            editor.putString("ServerPass", mContext.getmAppSettings().getmServers().getmConfigurationServer().mCurrentPassword);
            editor.putString("ServerUser", mContext.getmAppSettings().getmServers().getmConfigurationServer().mCurrentUsername);
        }
        else
        {
            editor.putInt("SelectedServer",-1);
        }
        editor.commit();
        
    }
    
    /**
     * Runs only when no configuration server is selected, so a server already in place is never
     * reconnected. If neither credential was stored, Connect() lets the server restore its own
     * login; otherwise the stored pair is passed on and the server's current mRememberLogin
     * decides whether they are remembered.
     */
    private void RestoreSelectedServer()
    {
        if (mContext.getmAppSettings().getmServers().getmConfigurationServer() == null)
        {
            int id = mPreferences.getInt("SelectedServer", -1);
            if (id != -1)
            {
                String password = mPreferences.getString("ServerPass", null);
                String username = mPreferences.getString("ServerUser", null);
                mContext.getmAppSettings().getmServers().setSelectedServer(id);
                if ((password == null) && (username == null))
                {
                    Connect();
                }
                else
                {
                    Connect(username,password);
                }
            }
        }
    }
    
    
    /**
     * Applies a pending config to the configuration server, saves the settings and starts
     * FetchConfig, then clears the pending value so a later resume does not fetch again. If no
     * server is selected, it returns early and leaves the value pending until a later resume finds
     * one.
     */
    private void LoadStoredConfiguration()
    {
        if (mConfigToConnect.isEmpty())
        {
            return ;
        }
        if (mContext.getmAppSettings().getmServers().getmConfigurationServer() == null)
        {
            return;
        }
        mContext.getmAppSettings().getmServers().getmConfigurationServer().mClientConfigID = mConfigToConnect;
        mContext.getmAppSettings().WriteSettings();
        
        PresentConnectionProgress(true,getString(R.string.ProgressDialogPleaseWaitConnecting));
        mContext.getmAppSettings().getmServers().getmConfigurationServer().FetchConfig();
        mConfigToConnect = "";
    }
    
    ClientConfigDelegateHandler mClientConfigDelegateHandler = new ClientConfigDelegateHandler(this);

    /**
     * A plain class rather than a Handler, so the panel calls its methods directly. It holds the
     * activity only weakly, so the static reference kept by the panel does not keep this activity
     * alive.
     */
    static class ClientConfigDelegateHandler
    {
        WeakReference<ConfViewController> mDelegateParent;
        ClientConfigDelegateHandler(ConfViewController parent)
        {
            mDelegateParent = new WeakReference<ConfViewController>(parent);
        }

        public void PanelDidSelectConfig(String mClientConfigID)
        {
            mDelegateParent.get().ClientConfigViewControllerDidChooseConfig(mClientConfigID);
        }

        public void PanelDidCancel()
        {
            mDelegateParent.get().ClientConfigViewControllerDidCancel();
        }
    }
    
    /**
     * Only records the choice; the connection happens in LoadStoredConfiguration when this
     * activity resumes.
     */
    private void ClientConfigViewControllerDidChooseConfig(String mClientConfigID)
    {
        mConfigToConnect = mClientConfigID;
    }

    /**
     * If the user backs out while the selected server still has no client config, the saved
     * selection is cleared and the server is disconnected. This means that server is not restored
     * on the next foreground.
     */
    private void ClientConfigViewControllerDidCancel()
    {
        EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
        if ((server != null) && server.mClientConfigID.isEmpty())
        {
            Editor editor = mPreferences.edit();
            editor.putInt("SelectedServer",  -1);
            editor.commit();
            
            backgroudWorkHandler.sendEmptyMessage(5);
        }
    }
    
    NewServerDelegateHandler mNewServerDelegateHandler = new NewServerDelegateHandler(this);

    /**
     * Subclasses Handler, so handleMessage runs on the thread whose looper was current when this
     * field was built during construction. msg.obj must be the new EServer.
     */
    static class NewServerDelegateHandler extends Handler
    {
        
        WeakReference<ConfViewController> mDelegateParent;

        NewServerDelegateHandler(ConfViewController parent)
        {
            mDelegateParent = new WeakReference<ConfViewController>(parent);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            mDelegateParent.get().NewServerViewControllerDidAddServer((EServer)msg.obj);
        }
    }
    
    
    /**
     * The new ID is one above the collection's MaxID; for example, MaxID 4 gives ID 5. The parent
     * is set before AddServer, and the list is refreshed before the settings are written.
     */
    private void NewServerViewControllerDidAddServer(EServer server)
    {
        server.mESID = mContext.getmAppSettings().getmServers().MaxID+ 1;
        server.setmParent(mContext.getmAppSettings().getmServers());
        mContext.getmAppSettings().getmServers().AddServer(server, server.mESID);
        ReloadTable();
        mContext.getmAppSettings().WriteSettings();
    }
    
    /**
     * Touches views, so it must run on the main thread; other threads reach it through message 2.
     * The client config button shows only for a selected non-legacy server. It is enabled with its
     * normal icon only while that server is connected, and disabled with the grey icon otherwise.
     * INVISIBLE still keeps the button's layout space.
     */
    private void ReloadTable()
    {
        ((TalrevexServersListAdapter)mList.getAdapter()).RefreshList();
        
        ImageButton clientConf = (ImageButton) findViewById(R.id.btnClientConfig);
        EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
        
        if ((server != null) && (!server.UsesLegacyConfig()))
        {
            clientConf.setVisibility(View.VISIBLE);
            if (server!=null && server.getIsServerConnect())
            {
                clientConf.setEnabled(true);
                clientConf.setImageResource(R.drawable.em_btn_clientconfig_selector);
            }
            else
            {   
                clientConf.setEnabled(false);
                clientConf.setImageResource(R.drawable.client_config_icon_disabled);
            }
        }
        else
        {
            clientConf.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * The server argument is not placed in the intent; both callers pick the target first through
     * setEditableServer, which the edit screen works from.
     */
    private void EditServer(EServer server)
    {
        Intent intent = new Intent(ConfViewController.this, ChangeServerViewController.class);
        startActivityForResult(intent, CHANGE_SERVER_SUB_ACTIVITY);
    }
    
    private void DeleteServer(int id)
    {
        EServer server = mContext.getmAppSettings().getmServers().GetServerWithID(id);
        // A missing, connected or reconnecting server is never deleted; the user gets a toast instead.
        if ((server == null) || (server.getIsServerConnect() == true) || server.getShouldServerBeConnect())
        {
            Toast.makeText(getApplicationContext(),getString(R.string.ToastMsgDeleteServer), Toast.LENGTH_SHORT).show();
            return;
        }
        // The server is removed and the list refreshed before the settings are persisted.
        mContext.getmAppSettings().getmServers().RemoveServerWithID(id);
        ReloadTable();
        mContext.getmAppSettings().WriteSettings();
    }
    
    /**
     * key is a server ID; an unknown ID shows nothing. The fields are prefilled from the server's
     * remembered credentials if mRememberLogin is set, otherwise from the master credentials when
     * the user settings enable them, otherwise they are left blank. The checkbox starts unchecked
     * unless the server remembers its login.
     */
    private void PresentLoginDialog(final int key)
    {
        EServer server = mContext.getmAppSettings().getmServers().GetServerWithID(key);
        if (server == null)
        {
            return;
        }
        
        String title = getString(R.string.TxtTitleLoginDialog) + " " + server.mESName;

           
        
        LayoutInflater layoutInflater = getLayoutInflater();
        final View dialogView = layoutInflater.inflate(R.layout.login_dialog_layout,null);
        EditText usernameLabel = (EditText)dialogView.findViewById(R.id.editTextLoginDialogUsername);
        EditText passwordLabel = (EditText)dialogView.findViewById(R.id.editTextLoginDialogPassword);
        CheckBox button = (CheckBox)dialogView.findViewById(R.id.btnRememberInfo);
        button.setChecked(false);
        if (server.mRememberLogin)
        {
            usernameLabel.setText(server.mStoredUsername);
            passwordLabel.setText(server.mStoredPassword);
            button.setChecked(true);
        }
        else
        {
            if (mContext.getmUserSettings().useMasterCredentials())
            {
                usernameLabel.setText(mContext.getmUserSettings().mUsername());
                passwordLabel.setText(mContext.getmUserSettings().mPassword());
            }
        }
        
        
        // Both buttons clear isShowingLoginDialog, so onStop will not try to cancel a dialog that
        // is already closed.
        LoginDialog = new AlertDialog.Builder(this).setView(dialogView).setTitle(title).setNegativeButton(R.string.TxtBtnLoginDialogDismiss, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                isShowingLoginDialog = false;
            }
        }).setPositiveButton(R.string.TxtBtnLoginDialogConnect, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // The current server is disconnected and listeners are told before another server
                // is selected, so at most one server is left connecting.
                mContext.getmAppSettings().getmServers().DisconnectMe();

                ObservationManager.getInstance().NotifyObserver("SelectedServerDisconnected", null);
                AlertDialog alertDialog =  (AlertDialog )dialog;

                
                EditText usernameLabel = (EditText)alertDialog.findViewById(R.id.editTextLoginDialogUsername);
                EditText passwordLabel = (EditText)alertDialog.findViewById(R.id.editTextLoginDialogPassword) ;
                CheckBox checkBox = (CheckBox)alertDialog.findViewById(R.id.btnRememberInfo);
                
                mContext.getmAppSettings().getmServers().setSelectedServer(key);
                EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
                
                
                // The stored values are captured before Connect because SetLogin inside Connect
                // may change them; comparing them afterwards decides whether the settings need
                // saving.
                String OldUsername = server.mStoredUsername;
                String OldPassword = server.mStoredPassword;
                boolean OldRemeberLogin = server.mRememberLogin;
                Connect(usernameLabel.getText().toString(),passwordLabel.getText().toString(),checkBox.isChecked());

                dialog.cancel();
                isShowingLoginDialog = false;
                
                
                String NewUsername = server.mStoredUsername;
                String NewPassword = server.mStoredPassword;
                boolean NewRemeberLogin = server.mRememberLogin;
              
                // Writes the settings only when the remember flag changed, or it stays on while
                // the user or password changed. For example, old false and new true writes; old
                // true and new true with the same pair does not.
                if (
                        (OldRemeberLogin != NewRemeberLogin) || 
                        (NewRemeberLogin && (!OldUsername.equals(NewUsername) || !OldPassword.equals(NewPassword)))
                    )
                {
                    mContext.getmAppSettings().WriteSettings();
                }
            }
        }).create();
        LoginDialog.show();
        isShowingLoginDialog = true;
    }
    
    /**
     * Requires a selected configuration server, which is dereferenced at once. RestoreLogin is
     * used here in place of SetLogin. SingleConnect then runs on a separate thread named
     * ConnectionT so the main thread is not blocked.
     */
    public void Connect()
    {
        PresentConnectionProgress(true,getString(R.string.ProgressDialogPleaseWaitConnecting));
        mContext.getmAppSettings().getmServers().getmConfigurationServer().RestoreLogin();
        Thread connection = new Thread("ConnectionT") {
            public void run() {
                connectRoutine();
            }};
        connection.start();

    }
    
    /**
     * Passes the server's own mRememberLogin, so this overload never changes the remember setting.
     */
    public void Connect(String username,String password)
    {
        Connect(username, password, mContext.getmAppSettings().getmServers().getmConfigurationServer().mRememberLogin);
    }
    
    public void Connect(final String username, final String password, final boolean willRememberME)
    {
        PresentConnectionProgress(true,getString(R.string.ProgressDialogPleaseWaitConnecting));
        // The credentials are set before the thread starts, so connectRoutine sees them.
        mContext.getmAppSettings().getmServers().getmConfigurationServer().SetLogin(username, password, willRememberME);
        
        Thread connection = new Thread("ConnectionT") {
            public void run() {
                connectRoutine();
            }};
        connection.start();
    }
    
    /**
     * Runs on the ConnectionT thread. Registering as an observer before SingleConnect ensures its
     * result reaches update. The reload is posted as message 2 because this thread cannot touch
     * views.
     */
    private void connectRoutine()
    {
        if (mContext.getmAppSettings().getmServers().getmConfigurationServer() != null)
        {
            mContext.getmAppSettings().getmServers().RegisterObserver(this);
            mContext.getmAppSettings().getmServers().getmConfigurationServer().SingleConnect();
        }
        
        backgroudWorkHandler.sendEmptyMessage(2);
    }
    
    /**
     * With show true, only the flag is recorded. With false, message 1 closes the progress
     * notification on the main thread. The title argument is not read.
     */
    private void PresentConnectionProgress(boolean show,final String title)
    {
        if (show)
        {
        }
        else
        {
            backgroudWorkHandler.sendEmptyMessage(1);
        }
        
        isShowingProgerssDialog = show;
    }
    
                 
    /**
     * The keys are tested in a fixed order and the first match wins. Any map with none of the
     * listed keys is treated as a successful connection: progress closes, a success toast shows
     * and the config panel may open. Several failure branches reset the selection to -1 unless the
     * server is marked to be connected.
     */
    @Override
    public void update(Observable observable, Object data) {

        
        boolean ShouldShowClientConfigs = false;
        
        
        HashMap hash = (HashMap)data;
        if (hash.containsKey("ConnectionDidFailed"))
        {
    
            PresentConnectionProgress(false,null);
            QuickToastManager.getInstance().Show(getString(R.string.ErrorFromConnectionFail),ToastType.ToastTypeError);
        
            EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
            if ((server != null) && !server.getShouldServerBeConnect())
            {
                mContext.getmAppSettings().getmServers().setSelectedServer(-1);
            }
        }
        else 
        {
            if (hash.containsKey("ConfigRemoved"))
            {
                String errstr = getString(R.string.ErrorFromConfigRemoved);
                
                QuickToastManager.getInstance().Show(errstr,ToastType.ToastTypeError);
                
                ShouldShowClientConfigs = true;
            }
            else if (hash.containsKey("ConfigLoadFailed"))
            {
                // A non-empty detail is appended after " : "; for example, an error "x" yields the
                // base message followed by " : x". A null or empty detail leaves the base message
                // unchanged.
                String err = (String)hash.get("ConfigLoadFailed");
                String errstr = getString(R.string.ErrorFromConfigLoadFailed);
                
                if ((err != null) && (err.isEmpty() == false))
                {
                    errstr += " : " + err;
                }
                PresentConnectionProgress(false,null);
                QuickToastManager.getInstance().Show(errstr,ToastType.ToastTypeError);
                EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
                // Legacy-config servers are disconnected here because the check below never offers
                // them the panel.
                if ((server != null) && server.UsesLegacyConfig())
                {
                    server.DisconnectMe();
                }
                
                ShouldShowClientConfigs = true;
            }
            else if (hash.containsKey("ConnectionDidFailedForToManyClients"))
            {
                PresentConnectionProgress(false,null);
                QuickToastManager.getInstance().Show(getString(R.string.ErrorFromConnectionToManyClients),ToastType.ToastTypeError);
                EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
                if ((server != null) && !server.getShouldServerBeConnect())
                {
                    mContext.getmAppSettings().getmServers().setSelectedServer(-1);
                }
            }
            else if (hash.containsKey("ConnectionDidFailedServerFree"))
            {
                PresentConnectionProgress(false,null);
                QuickToastManager.getInstance().Show(getString(R.string.ErrorFromConfigLoadFailed),ToastType.ToastTypeError);
                EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
                if (server != null)
                {
                    server.CloseConfig();
                }
                ShouldShowClientConfigs = true;
            }
            else if (hash.containsKey("ConnectionDidTimeOut"))
            {
                PresentConnectionProgress(false,null);
                QuickToastManager.getInstance().Show(getString(R.string.ErrorFromConnectionTimeout),ToastType.ToastTypeError);
            }
            else if (hash.containsKey("AuthorizationFailure"))
            {
                PresentConnectionProgress(false,null);
                QuickToastManager.getInstance().Show(getString(R.string.ErrorFromConnectionAuthorizationFailure),ToastType.ToastTypeError);
                EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
                if ((server != null) && !server.getShouldServerBeConnect())
                {
                    mContext.getmAppSettings().getmServers().setSelectedServer(-1);
                }
            }
            else if (hash.containsKey("LoginDidFailed"))
            {
                PresentConnectionProgress(false,null);
                QuickToastManager.getInstance().Show(getString(R.string.ProgressLogonFailed),ToastType.ToastTypeError);
            }
            else if (hash.containsKey("AppDidBackground"))
            {
                // Observation of the server collection stops while the app is in the background
                // and resumes on foreground, before the saved selection is restored.
                mContext.getmAppSettings().getmServers().DeleteObserver(this);
            }
            else if (hash.containsKey("AppDidForeground"))
            {
                mContext.getmAppSettings().getmServers().RegisterObserver(this);
                RestoreSelectedServer();
                ShouldShowClientConfigs = true;
            }
            else
            {
                PresentConnectionProgress(false,null);
                QuickToastManager.getInstance().Show(getString(R.string.ProgressConnected),ToastType.ToastTypeSuccess);
                ShouldShowClientConfigs = true;
            }
        }
        
        // Saved after every notification, so the preferences follow the outcome of failures as
        // well as successes.
        SaveSelectedServer();
        EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
        // The panel opens only when a server exists, the branch asked for it, the panel is not
        // already open, no config is pending, the server is not legacy, its config is not loaded
        // and it has no client config ID.
        if ((server != null) && ShouldShowClientConfigs && !ClientConfigsPanelViewController.IsOpen && (mConfigToConnect == "") && (!server.UsesLegacyConfig()) && (!server.getmConfig().mLoaded))
        {
            if (server.mClientConfigID.isEmpty())
            {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() 
                    {
                        // The parent is cast to TabActivity, so this activity must be hosted in a
                        // tab; tab 0 is brought forward on the main thread.
                        TabActivity parent = (TabActivity)getParent();
                        TabHost host = parent.getTabHost();
                        host.setCurrentTab(0);

                    }
                    });
                
                // IsOpen is set before startActivity so a second notification does not open a
                // second panel.
                ClientConfigsPanelViewController.IsOpen = true;
                ClientConfigsPanelViewController.setmHandler(mClientConfigDelegateHandler);
                Intent intent = new Intent(this, ClientConfigsPanelViewController.class);
                startActivity(intent);
            }
        }
        backgroudWorkHandler.sendEmptyMessage(2);
    }

    
    /**
     * The list adapter posts row actions here with msg.what as a MessageID value and msg.obj as an
     * Integer server ID. OPENCONTEXTMENU has no case and falls to default.
     */
    static class ListAdapterDelegateHandler extends Handler
    {
        public enum MessageID
        {
            CONNECT,
            EDITSERVER,
            OPENCONTEXTMENU;
            
            /**
             * Maps 0, 1 and 2 to the three constants in order; any other value gives null.
             */
            public static MessageID of(int value)
            {
                switch(value)
                {
                case 0:
                    return CONNECT;
                 case 1:
                    return EDITSERVER;
                 case 2:
                     return OPENCONTEXTMENU;
                 default:
                     return null;
                }
            }
        }
        
        WeakReference<ConfViewController> mDelegateParent;

        ListAdapterDelegateHandler(ConfViewController parent)
        {
            mDelegateParent = new WeakReference<ConfViewController>(parent);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            ConfViewController controller = mDelegateParent.get();
            MessageID ID = MessageID.of(msg.what);
            switch(ID)
            {
            // Same toggle as the context-menu Login item, but it disconnects when the current
            // server is marked to be connected rather than when it is connected.
            case CONNECT: 
                {
                    int key = (Integer)msg.obj;

                    EServer server = controller.getmContext().getmAppSettings().getmServers().GetServerWithID(key);
                    if (server != controller.getmContext().getmAppSettings().getmServers().getmConfigurationServer())
                    {
                        controller.PresentLoginDialog(server.mESID);
                    }
                    else
                    {
                        if (controller.getmContext().getmAppSettings().getmServers().getmConfigurationServer().getShouldServerBeConnect())
                        {
                            mDelegateParent.get().backgroudWorkHandler.sendEmptyMessage(5);
                        }
                    }
                }
                break;
            case EDITSERVER:
                {
                    int key = (Integer)msg.obj;
                    controller.getmContext().getmAppSettings().getmServers().setEditableServer(key);
                    controller.EditServer(controller.getmContext().getmAppSettings().getmServers().getmEditableServer()); 
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Built during construction, before onCreate hands it to the adapter.
     */
    ListAdapterDelegateHandler mListAdapterDelegateHandler = new ListAdapterDelegateHandler(this);
        
        // Message codes: 1 closes the progress notification, 2 reloads the server list,
        // 3 shows a toast, 4 shows progress, 5 disconnects the selected server.
        Handler backgroudWorkHandler = new Handler(){
            // Created with the no-argument constructor during construction, so it is bound to the
            // main thread and can touch views.
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                case 1:
                    QuickProgressManager.getInstance().CloseProgressNotification();
                    break;
                // msg.obj carries the text and the parent must be a MainActivity. arg1 1 uses arg2
                // == 1 to set the second flag; arg1 2 sets the third flag; any other arg1 shows
                // nothing.
                case 3:
                {
                    String toastNotificationMessage  = (String)msg.obj;
                    MainActivity activity = (MainActivity)getParent();
                    switch(msg.arg1)
                    {
                    case 1:
                        if (msg.arg2 == 1)
                        {
                            activity.ShowQuickToastNotification(toastNotificationMessage,true, false, Toast.LENGTH_SHORT);
                        }
                        else
                        {
                            activity.ShowQuickToastNotification(toastNotificationMessage,false, false, Toast.LENGTH_SHORT);
                        }
                        
                        break;
                    case 2:
                        activity.ShowQuickToastNotification(toastNotificationMessage,false, true, Toast.LENGTH_SHORT);
                        break;
                    default:
                        break;
                    }
                }
                    break;
                case 2:
                    ReloadTable();
                    break;
                // DisconnectMe runs in an AsyncTask so the disconnect does not block the main
                // thread.
                case 5:
                    PresentConnectionProgress(true,getString(R.string.ProgressDisconnecting));
                    DisconnectOperationRoutine routine = new DisconnectOperationRoutine();
                    routine.execute("");
                    break;
                case 4:
                    // msg.obj is passed as the title, which PresentConnectionProgress does not
                    // read.
                    PresentConnectionProgress(true,(String)msg.obj);
                    break;
                default:
                    break;
                }
            }
        };
        
        /**
         * From Android N on, the PDF goes into the cache directory and is shared through
         * FileProvider. Before N, it goes into a folder on external storage and is opened through
         * a file Uri. doInBackground reuses an existing copy or copies it from the assets, and
         * returns true only if the file exists afterwards. Any exception yields false.
         */
        private class ShowManualOperationRoutine extends AsyncTask<String, Void, Boolean> {

            /**
             * Written in doInBackground and read in onPostExecute; AsyncTask makes fields set in
             * the background visible to its main-thread callbacks.
             */
            File pdfFile = null;
            
            @Override
            protected Boolean doInBackground(String... params) {
                
                boolean ret = false;

                try
                {
                    File extStorageDirectory;
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        extStorageDirectory = new File(getCacheDir().getAbsolutePath());
                    } else {

                        extStorageDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Talrevex");
                    }

                    boolean folderFound = true;
                    if (!extStorageDirectory.exists())
                    {
                        folderFound = extStorageDirectory.mkdir();
                    }
                    // If the folder is missing and mkdir fails, the task returns false and nothing
                    // is opened.
                    if (folderFound == false)
                    {
                        return ret;
                    }
                    File newFile = new File(extStorageDirectory, "talrevex_mobile_getting_started.pdf");
                    pdfFile = newFile;

                    if (!newFile.exists())
                    {
                        boolean fileLocated = copyAssets(newFile);
                        if (fileLocated && newFile.exists())
                        {
                            ret = true;
                        }
                    }
                    else
                    {
                        ret = true;
                    }
                        
                        

                    
                }
                catch(Exception e)
                {
                    
                }

                return ret;
            }
            
            protected void onProgressUpdate(Void... progress) {
                
            }
            
            protected void onPostExecute(Boolean success) {

                if (success)
                {
                    try
                    {

                        // From Android N on, passing a file Uri to another app throws, so a
                        // content Uri with a read grant is used. The authority is the package name
                        // plus ".fileprovider" and must match a provider declared for the app.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            Uri pdfURI = FileProvider.getUriForFile(AppDelegate.getAppContext(), getPackageName() + ".fileprovider", pdfFile);
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                            pdfIntent.setData(pdfURI);
                            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(pdfIntent);
                        }
                        else
                        {
                            Uri path = Uri.fromFile(pdfFile);
                            Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
                            // Before N, the explicit PDF MIME type lets the system choose a PDF
                            // viewer; a missing viewer lands in the catch below.
                            pdfOpenintent.setDataAndType(path, "application/pdf");
                            startActivity(pdfOpenintent);
                        }
                    }
                    catch(Exception e)
                    {
                        System.out.println("No activity found to open pdf file");
                    }

                }
                

            }
            @Override
            protected void onPreExecute() {

            }
            
            /**
             * Lists the asset root and copies the first asset whose name contains the target
             * file's name, so a longer name that includes it also matches. An IOException on a
             * candidate moves on to the next name. Returns true only after a full copy.
             */
            private boolean copyAssets(File newFile) 
            {
                Boolean ret = false;
                String extFileName = newFile.getName();
                
                AssetManager assetManager = getAssets();
                String[] files = null;
                try {
                    files = assetManager.list("");
                } catch (IOException e) {
                    return false;
                }
                   
                for(String filename : files) 
                {
                    
                    InputStream in = null;
                    OutputStream out = null;
                    try 
                    {
                        if (filename.contains(extFileName) == true)
                        {
                            in = assetManager.open(filename);
                            out = new FileOutputStream(newFile.getAbsolutePath());
                            copyFile(in, out);
                            in.close();
                            in = null;
                            out.flush();
                            out.close();
                            out = null;
                            ret = true;
                            break;
                        }
                    } 
                    catch(IOException e) 
                    {
                    }   
                }
                
                return ret;
          }
            
            /**
             * Copies in 1024-byte chunks until read returns -1, writing only the bytes read; for
             * example, 2500 bytes are written as 1024, 1024 and 452.
             */
            private void copyFile(InputStream in, OutputStream out) throws IOException {
                byte[] buffer = new byte[1024];
                int read;
                while((read = in.read(buffer)) != -1){
                  out.write(buffer, 0, read);
                }
            }
        }
        
        /**
         * DisconnectMe runs off the main thread. onPostExecute then, on the main thread, reloads
         * the list, closes the progress notification and notifies SelectedServerDisconnected. The
         * returned string is not read.
         */
        private class DisconnectOperationRoutine extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                
                mContext.getmAppSettings().getmServers().DisconnectMe();
                return "Executed";
            }
            
            protected void onProgressUpdate(Void... progress) {
                
            }
            
            protected void onPostExecute(String result) {
                ReloadTable();
                PresentConnectionProgress(false,"Disconnecting");
                ObservationManager.getInstance().NotifyObserver("SelectedServerDisconnected", null);
            }
            @Override
            protected void onPreExecute() {

            }
        }
        
        
    /**
     * Holds a ProgressDialog that must be set through setCon before any message arrives. sleep
     * removes a pending message 0 and schedules a new one, so repeated calls restart the delay and
     * only the last one dismisses the dialog. For example, sleep(500) followed 200 ms later by
     * sleep(1000) dismisses it 1200 ms after the first call.
     */
    static class ProgHandler extends Handler{

        ProgressDialog con;
        public ProgressDialog getCon() {
            return con;
        }
        public void setCon(ProgressDialog con) {
            this.con = con;
        }
        public void handleMessage(Message msg)
        {
            con.dismiss();
        }
        
        public void sleep(long delayMillis)
        {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
        
    }
}
