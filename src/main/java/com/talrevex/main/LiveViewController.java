/*
 * Drives the multi-camera live screen that runs as a tab inside MainActivity. It attaches the
 * shared Panel to its layout, wraps it in a LiveView, and wires the toolbar, sliding panel and
 * tools panel buttons to it. User actions coming from the panel delegates become messages on
 * backgroudWorkHandler, which starts AsyncTasks for snapshots, e-mail, and saving or restoring the
 * shown view, and shows result toasts through the parent activity. The lifecycle methods attach
 * and detach the panel, register with the server collection as an Observer, and store the selected
 * view id in shared preferences so RestoreSelectedView can rebuild that view on the next resume or
 * successful connection. Server events arrive through update, which either marks a failure on the
 * live panel or starts a restore.
 */
package com.talrevex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.Toast;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.IO.IOButton;
import com.talrevex.main.LiveComp.LiveView;
import com.talrevex.main.Utility.ObservationManager;
import com.talrevex.main.Utility.TimeStampUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class LiveViewController extends Activity implements Observer, CamerasPanelViewController.CamerasPanelDelegate {

    /**
     * Kinds of work posted to backgroudWorkHandler. Senders pass ordinal() as Message.what and the
     * handler maps it back with of, so the declaration order must match the case numbers in of.
     */
    public enum BackgroundWorkActionType
    {
        SNAPSHOT, SEND_EMAIL,SAVE_CONFIGURATION, RESTORE_CONFIGURATION, POSITIVE_NOTIFICATION, NEGATIVE_NOTIFICATION, FIRE_SINGLE_VIEW, SIMULATEPAUSERESUME;

        /**
         * Inverse of ordinal(): 0 gives SNAPSHOT and 7 gives SIMULATEPAUSERESUME; any value
         * outside 0..7 returns null.
         */
        public static BackgroundWorkActionType of(int value)
        {
            switch(value)
            {
                case 0:
                    return SNAPSHOT;
                case 1:
                    return SEND_EMAIL;
                case 2:
                    return SAVE_CONFIGURATION;
                case 3:
                    return RESTORE_CONFIGURATION;
                case 4:
                    return POSITIVE_NOTIFICATION;
                case 5:
                    return NEGATIVE_NOTIFICATION;
                case 6:
                    return FIRE_SINGLE_VIEW;
                case 7:
                    return SIMULATEPAUSERESUME;

                default:
                    return null;
            }
        }
    }
    /////////////////////
    // BACK GROUND HANDLER
    /////////////////////

    Handler backgroudWorkHandler = new Handler(){

        // The handler is created by the activity without an explicit Looper, so it handles
        // messages on the UI thread. Background tasks and delegates post here so that dialogs,
        // toasts and activity starts all happen on that thread.
        @Override
        public void handleMessage(Message msg) {
            BackgroundWorkActionType backgroundWorkActionType = BackgroundWorkActionType.of(msg.what);
            switch (backgroundWorkActionType)
            {
                case SNAPSHOT:

                    // A showing progress dialog means a save task is already running. The request
                    // is dropped rather than queued, so two tasks never share mProgressSaving.
                    if(mProgressSaving!=null && mProgressSaving.isShowing())
                    {
                        return;
                    }
                    // Without a selected camera item there is nothing to capture, so no dialog or
                    // task is started.
                    if(mLivePanel.GetSelectedViewCameraItem()==null)
                    {
                        return;
                    }
                    else
                    {
                        // The dialog is shown before the task starts and is dismissed in the
                        // task's onPostExecute.
                        mProgressSaving = ProgressDialog.show(LiveViewController.this, "",
                                getString(R.string.Saving));
                        new SavingOperationRutine().execute("SNAPSHOT"); // Execute the rutine
                    }
                    break;
                case SEND_EMAIL:

                    if(mProgressSaving!=null && mProgressSaving.isShowing())
                    {
                        return;
                    }
                    if(mLivePanel.GetSelectedViewCameraItem()==null)
                    {
                        return;
                    }
                    else
                    {
                        // Same flow as SNAPSHOT; the task string SENDEMAIL makes onPostExecute
                        // also start a send intent carrying the saved file.
                        mProgressSaving = ProgressDialog.show(LiveViewController.this, "",
                                getString(R.string.Saving));
                        new SavingOperationRutine().execute("SENDEMAIL");// Execute the rutine
                    }
                    break;
                case SAVE_CONFIGURATION:
                    // Only the running-dialog guard applies here; the task itself checks whether a
                    // view is shown.
                    if(mProgressSaving!=null && mProgressSaving.isShowing())
                    {
                        return;
                    }
                    else
                    {

                        mProgressSaving = ProgressDialog.show(LiveViewController.this, "",
                                getString(R.string.SavingConfiguration));
                        new SavingConfigurationRutine().execute("SAVECONFIGURATION");// Execute the rutine
                    }
                    break;
                case RESTORE_CONFIGURATION:
                    if(mProgressSaving!=null && mProgressSaving.isShowing())
                    {
                        return;
                    }
                    else
                    {

                        // The off-screen loop is stopped before the task runs;
                        // SavingConfigurationRutine rebuilds the view in onPostExecute when the
                        // restore succeeds.
                        mProgressSaving = ProgressDialog.show(LiveViewController.this, "",
                                getString(R.string.RestoringConfiguration));

                        // Stop the live panel  while we reload the views
                        mLivePanel.StopOffScreenloop();

                        // We store the view ID to perform the changes
                        new SavingConfigurationRutine().execute("RESTORECONFIGURATION");// Execute the rutine

                    }

                    break;
                // The cast requires getParent() to be a MainActivity; the message text, flags and
                // duration are passed to its toast helper.
                case POSITIVE_NOTIFICATION:
                    ((MainActivity)LiveViewController.this.getParent())
                            .ShowQuickToastNotification(getString(R.string.SavingComplete), true, false, Toast.LENGTH_SHORT);
                    break;
                case NEGATIVE_NOTIFICATION:
                    ((MainActivity)LiveViewController.this.getParent())
                            .ShowQuickToastNotification(getString(R.string.SavingError), false, false, Toast.LENGTH_SHORT);
                    break;
                case FIRE_SINGLE_VIEW:
                    // msg.obj must be a Camera. It is handed over through the static
                    // SingleLiveViewController.singleCam, which is set before startActivity so it
                    // is in place when the new activity is created.
                    Camera cam = (Camera)msg.obj;
                    SingleLiveViewController.singleCam = cam;
                    Intent myIntent = new Intent(LiveViewController.this, SingleLiveViewController.class);
                    LiveViewController.this.startActivity(myIntent);
                    break;

                // Runs the same teardown and setup as onPause and onResume without leaving the
                // activity: the panel is detached and re-attached, and the view restore runs
                // again.
                case SIMULATEPAUSERESUME:
                    SimulatePause();
                    SimulateResume();
                    break;
                default:

                    break;
            }
        }
    };


    ////////////////////
    // SERVICE VARIABLES
    ///////////////////


    private class SavingOperationRutine extends AsyncTask<String , Void ,Boolean> {

        /**
         * Writes the selected camera's current frame as a JPEG off the UI thread. The string
         * passed to execute selects either a plain snapshot or a snapshot plus e-mail, and mFile
         * carries the written file from doInBackground to onPostExecute.
         */
        final public String SNAPSHOT = "SNAPSHOT";
        final public String SEND_EMAIL = "SENDEMAIL";
        String mSavingOperationStyle;
        File mFile;

        @Override
        protected Boolean doInBackground(String... savingStyle) {
            // Only the first argument is read; the handler passes exactly one.
            mSavingOperationStyle = savingStyle[0];

            Boolean saveSuccess = false;
            int permissionState = MainActivity.GetWeakRef().requestWriteStoragePermission();
            // Only PERMISSION_GRANTED lets the saving go on; PERMISSION_DENIED is reported as a failure
            if (permissionState != MainActivity.PERMISSION_GRANTED) {
                // Non-granted states other than PERMISSION_DENIED return false without any toast.
                if (permissionState == MainActivity.PERMISSION_DENIED) {
                    backgroudWorkHandler.sendEmptyMessage(BackgroundWorkActionType.NEGATIVE_NOTIFICATION
                            .ordinal());
                }
                return saveSuccess;
            }
            // Snapshots go to an "Talrevex" folder directly under the external storage root.
            String appFolderPath= Environment.getExternalStorageDirectory().toString();
            File folder = new File(appFolderPath, "Talrevex");
            // This fails only when the folder is missing and mkdir also fails; an existing folder
            // is used as it is.
            if (!folder.exists() && !folder.isDirectory() && !folder.mkdir()) {
                /* Notify that the saving operation has been failed*/
                backgroudWorkHandler.sendEmptyMessage(BackgroundWorkActionType.NEGATIVE_NOTIFICATION
                        .ordinal());
                return saveSuccess;
            }
            // The selection is read again here because the handler checked it only before starting
            // the task. A null item, or a camera in communication error, skips saving and returns
            // false with no toast.
            ViewCameraItem selectedItem = mLivePanel.GetSelectedViewCameraItem();
            Camera camera = selectedItem != null ? selectedItem.GetCamera() : null;
            // check if everything is ok to avoid any NULL access
                 if(camera !=null && !camera.isComError()) {
                     try {
                         String path = folder.getAbsolutePath();
                         String cameraName = camera.getmCameraName();

                         // File name example: a camera named Lobby gives pic_Lobby_ followed by
                         // the DATE_NORMAL timestamp and .jpg.
                         String filename = "pic_" + cameraName + "_" + TimeStampUtility.GetDateNowAsString(TimeStampUtility.SupportedDateFormat.DATE_NORMAL) + ".jpg";
                         Bitmap frame = camera.GetFrameForCopy();
                         // When GetFrameForCopy returns null, no file is written, saveSuccess
                         // stays false and no toast is sent.
                         if (frame != null) {
                             mFile = new File(path, filename);
                             // createNewFile returns false for an existing file, which the stream
                             // then overwrites.
                             mFile.createNewFile();
                             FileOutputStream fo = new FileOutputStream(mFile);
                             // Quality 100 is the highest JPEG setting. The stream is flushed and
                             // closed before the file length is read for SIZE below.
                             frame.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                             fo.flush();
                             fo.close();

                             // Registers the image with the MediaStore so gallery apps can list
                             // it; DATE_TAKEN is the time after writing, not the frame's capture
                             // time.
                             Calendar tCalendar = Calendar.getInstance();
                             ContentValues values = new ContentValues(7);
                             values.put(MediaStore.Images.Media.TITLE, filename);
                             values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                             values.put(MediaStore.Images.Media.DATE_TAKEN, tCalendar.getTimeInMillis());
                             values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                             values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                             values.put(MediaStore.Images.Media.DATA, mFile.getAbsolutePath());
                             values.put(MediaStore.Images.Media.SIZE, mFile.length());

                             getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                          /* Notify that the saving operation has been completed */
                         backgroudWorkHandler.sendEmptyMessage(BackgroundWorkActionType.POSITIVE_NOTIFICATION
                                    .ordinal());

                              // saveSuccess is set only after the insert, so an exception from any
                              // earlier step leaves it false and the finally block skips the scan
                              // broadcast.
                              saveSuccess = true;
                         }
                     }
                         catch (FileNotFoundException e)
                         {
                             // The failure is logged through MainActivity, and the failure toast
                             // follows.
                             MainActivity.GetWeakRef().appendLog("LiveViewController.SavingOperationRutine", "FileNotFoundException: "+e.getMessage());
                             /* Notify that the saving operation has been failed*/
                             backgroudWorkHandler.sendEmptyMessage(BackgroundWorkActionType.NEGATIVE_NOTIFICATION
                                     .ordinal());
                         }
                         catch (IOException e)
                         {
                             MainActivity.GetWeakRef().appendLog("LiveViewController.SavingOperationRutine", "IOException: "+e.getMessage());
                             /* Notify that the saving operation has been failed*/
                             backgroudWorkHandler.sendEmptyMessage(BackgroundWorkActionType.NEGATIVE_NOTIFICATION
                                     .ordinal());
                         }

                        finally
                         {
                             if(saveSuccess)
                             {

                               Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                 Uri contentUri = Uri.parse("file://" + mFile);
                                 mediaScanIntent.setData(contentUri);
                                 sendBroadcast(mediaScanIntent);
                             }
                          }
                     }
                 // false here covers no camera, a camera error, a null frame or a caught I/O
                 // failure.
                 return saveSuccess;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
           // Runs on the UI thread; the dialog was created by the handler just before execute.
           mProgressSaving.dismiss();
            /* If we are trying to send an email */
           if(result && mSavingOperationStyle.equals(SEND_EMAIL)) {
               // The camera is looked up again from the current selection. The e-mail is composed
               // only when its owning server is connected; otherwise the saved file is kept and
               // nothing else happens.
               Camera camera = mLivePanel.GetSelectedViewCameraItem().GetCamera();
               if (camera != null) {
                   String subject = null;
                   String body = null;
                   EServer server = camera.getOwningServer();
                   // The subject is TxtSubjectMail plus the server's local name, and the body
                   // holds the camera name and the current date in DATE_NORMAL format.
                   if (server != null && server.getIsServerConnect()) {

                       subject = getString(R.string.TxtSubjectMail);
                       subject += " " + server.mELocalName;
                       body = getString(R.string.TxtCameraNameMail) + " " + camera.getmCameraName() + " "
                               + getString(R.string.TxtDateMail)
                               + " " + TimeStampUtility.GetDateNowAsString(TimeStampUtility.SupportedDateFormat.DATE_NORMAL);
                       Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                       mailIntent.setType("image/jpeg");
                       mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                       mailIntent.putExtra(Intent.EXTRA_TEXT, body);
                       // FileProvider turns mFile into a content URI that the receiving app can
                       // read; the authority string has to match the provider registered for the
                       // app.
                       Uri uri = FileProvider.getUriForFile(AppDelegate.getAppContext(), "com.talrevex.main.fileprovider", mFile);
                       mailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                       startActivity(mailIntent);

                   }
               }
           }

            // Clears the per-run state once the result has been used.
            mFile = null;
            mSavingOperationStyle=null;

        }



    }
    /**
     * Saves or restores the view shown in mLivePanel through the app settings: SAVECONFIGURATION
     * saves, and any other string restores. doInBackground returns false when mViewOff is null, in
     * which case nothing is stored or rebuilt. restoredViewID is filled in doInBackground and read
     * in onPostExecute.
     */
    private class SavingConfigurationRutine extends AsyncTask<String , Void ,Boolean>{

        final public String SAVE_CONFIGURATION = "SAVECONFIGURATION";
        final public String RESTORE_CONFIGURATION = "RESTORECONFIGURATION";
        String mSavingConfigurationStyle;
        int restoredViewID;


        @Override
        protected Boolean doInBackground(String... savingStyle) {
            Boolean restoreSuccess = false;
            mSavingConfigurationStyle = savingStyle[0];

            if(mLivePanel.mViewOff!=null) {
                // get the selected View
                if(mSavingConfigurationStyle.equals(SAVE_CONFIGURATION)) { // We are trying to store the current view
                    mContext.getmAppSettings().SaveCurrentView(mLivePanel.mViewOff.getmID());
                }else{ // Ok, we are trying to restore tha old view
                    // The id is kept so onPostExecute can look the view up again after
                    // RestoreCurrentView has run.
                    restoredViewID = mLivePanel.mViewOff.getmID();
                    mContext.getmAppSettings().RestoreCurrentView(restoredViewID);
                }
                restoreSuccess = true;
            }

            return restoreSuccess;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a restore changes the screen; a save just dismisses the dialog.
            if(mSavingConfigurationStyle.equals(RESTORE_CONFIGURATION))
            {
                if(result) // If we have a view to restore
                {
                    // The panel is reset and then rebuilt from the configuration server's view
                    // with the same id.
                    mLivePanel.ResetView();
                    mLivePanel.CreateViewContentWithView(mContext.getmAppSettings().getmServers()
                            .getmConfigurationServer().getmConfig().getmViews().GetViewWithID(restoredViewID));
                }
            }

            // The dialog is dismissed for both styles and both results, which releases the
            // handler's running-dialog guard.
            mProgressSaving.dismiss();
        }
    }


    ////////////////////
    // External Services
    ////////////////////

    AppContext mContext;

    /**
     * Container in the layout that holds mPanel while the activity is in the foreground.
     */
    LinearLayout mPanelLayout;

    /**
     * Panel obtained from MainActivity. It is added to mPanelLayout on resume and removed on
     * pause, and it is created through InitializeParameter when MainActivity has none yet.
     */
    Panel mPanel;

    /**
     * Live view logic wrapped around mPanel; it receives the panel's callbacks once it is set as
     * the panel's delegate in onResume.
     */
    LiveView mLivePanel;

    Toolbar toolbar;

    SlidingPanel slidingPanel;

    ToolsPanel toolsPanel;

    /**
     * Created in onCreate so the isShowing checks always have an object; each save replaces it
     * with a newly shown dialog.
     */
    ProgressDialog mProgressSaving ;

    /////////
    // CONTROL FLAGS
    /////////

    boolean isFullScreen;
    /**
     * Set true when a non-failure server update arrives, and false on connection failures or when
     * no view could be restored.
     */
    boolean restoringViewRequested;
    /**
     * When this is true at resume with a connected server, the view is rebuilt through a delayed
     * RESTORE_CONFIGURATION message instead of a reset, and the flag is cleared.
     */
    boolean shouldReloadView;
    /**
     * True between resume and pause; update starts a restore only while it is set.
     */
    boolean isActive;

    /**
     * Preferences file SELECTED_VIEW, holding the key SelectedView: the id of the last shown view,
     * or -1 for none.
     */
    SharedPreferences mPreferences;

    RestoreSelectedView restoreTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view_controller);

        // Initialize our sliding panel
        slidingPanel = (SlidingPanel)findViewById(R.id.sliding_panel);

            /* Configure our sliding panel */
        slidingPanel.setVisibility(View.INVISIBLE);
        slidingPanel.SetAnimationStyle(SlidingPanel.AnimationStyle.RIGHT_LEFT);

            /* Add a delegate to the SlidingPanelInstance to receive notifications back whenever
            the user selects a view for example or other event
             */
        slidingPanel.SetDelegate(new SlidingPanelDelegateImp(this));

            /* Initialize and Configure  our tools panel */
        toolsPanel = (ToolsPanel) findViewById(R.id.tools_panel);

        toolsPanel.Init();
        toolsPanel.setVisibility(View.INVISIBLE);
        toolsPanel.SetDelegate(new ToolsPanelDelegateImp(this));


            /* Find and configure our toolbar */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.Init();


            /*

            LIST ALL WIDGETS FOR OUR CONTROLLER

             */

        ImageButton btnMaximize = (ImageButton)findViewById(R.id.btnMaximize);
        ImageButton btnTools = (ImageButton)findViewById(R.id.btnTools);
        ImageButton btnIO = (ImageButton)findViewById(R.id.btnIO);
        ImageButton btnViews = (ImageButton)findViewById(R.id.btnViews);
        ImageButton btnCameras = (ImageButton)findViewById(R.id.btnCameras);

            /*

            ASSIGN LISTENER

             */
        btnMaximize.setOnClickListener(MaximizeListener);
        btnTools.setOnClickListener(ToolsListener);
        btnIO.setOnClickListener(IOListener);
        btnViews.setOnClickListener(ViewsListener);
        btnCameras.setOnClickListener(CamerasListener);

         /*
            Create and configure the live panel
         */
        mContext = AppContext.getInstance();
        // The panel is shared through MainActivity. If it has not been created yet,
        // InitializeParameter runs with this activity and the panel is fetched again.
        mPanel = MainActivity.GetWeakRef().GetPanel();

        if (mPanel==null) {
            MainActivity.GetWeakRef().InitializeParameter(this);
            mPanel = MainActivity.GetWeakRef().GetPanel();
        }

        mPanelLayout = (LinearLayout)findViewById(R.id.panel_view);

        // LiveView wraps the shared panel; its delegate holds only a weak reference back to this
        // activity.
        mLivePanel = new LiveView(mPanel);
        mLivePanel.mDelegate = new LivePanelDelegateImp(this);

        /* Initialize our saving dialog that will show the user a progressbar while we perform the
           saving operation in background
         */
        mProgressSaving = new ProgressDialog(this);

        // Registers for SelectedServerDisconnected, which update ignores; other server events come
        // in through the server collection registration done in onResume.
        ObservationManager.getInstance().AddObserver("SelectedServerDisconnected", this);

        // Private preferences that RestoreSelectedView reads and SaveSelectedView writes.
        mPreferences = AppDelegate.getAppContext().getSharedPreferences("SELECTED_VIEW", Context.MODE_PRIVATE);

    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        // Force the view to start scanning

        isActive = true;

        // The shared panel is attached here and removed in onPause, so it sits in this layout only
        // while the activity is in the foreground.
        mPanelLayout.addView(mPanel);

        mPanel.SetDelegate(mLivePanel);

        // Paired with DeleteObserver in onPause, so update receives server events only while the
        // activity is in the foreground.
        mContext.getmAppSettings().getmServers().RegisterObserver(this);

       // With a connected server, the view gets either a restore delayed by 1000 ms or a reset
       // with the OK connection status; both cases are followed by RestoreSelectedView. With no
       // connected server, the panel is reset and the off-screen loop is started.
       if(mContext.getmAppSettings().getmServers().isAServerConnect()){

            if(shouldReloadView) {
                /**
                 * THIS CODE EXECUTES IF WE ARE COMING FROM A BACKGROUND ACTIVITY AND WE NEED TO REBUILD
                 * THE VIEW
                 */
                backgroudWorkHandler.sendEmptyMessageDelayed(BackgroundWorkActionType.RESTORE_CONFIGURATION
                        .ordinal(), 1000);
                shouldReloadView = false; // Reset flag
            }
            else
            {
                mLivePanel.ResetView();
                mLivePanel.NotifyConnectionStatus(false);
            }
           new RestoreSelectedView().execute(""); // Restore the selected view from the last session
        }

        else
        {
            mLivePanel.ResetView();
            mLivePanel.StartOffScreenloop();
        }

        // Keeps the screen on through the parent activity when the user setting asks for it; it is
        // turned off again in onPause.
        if(AppContext.getInstance().getmUserSettings().mStayAwake())
            AppDelegate.TurnStayAwakeON(this.getParent());

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {

        // force the view to stop scanning until next resume
        isActive = false;

        // Reverses onResume: detaches the panel, stops the loop and stops observing servers, then
        // saves the shown view id so RestoreSelectedView can bring it back.
        mPanelLayout.removeAllViews();
        mLivePanel.StopOffScreenloop();

        mContext.getmAppSettings().getmServers().DeleteObserver(this);

        // Store the view that the user has selected
        SaveSelectedView();

        AppDelegate.TurnStayAwakeOFF(this.getParent());
        super.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // An open sliding panel is hidden whenever the activity's state is saved.
        if(slidingPanel.getVisibility()==View.VISIBLE)
            slidingPanel.setVisibility(View.INVISIBLE);


        super.onSaveInstanceState(outState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {

       // Back first closes the sliding panel, then leaves full screen by showing the tab bar
       // again, and only otherwise switches the parent's tab host to tab 0.
       if(slidingPanel.getVisibility()==View.VISIBLE)
       {
           slidingPanel.CloseView();

       }
       else if(isFullScreen){
           // Leaving full screen here only shows the parent's tab bar again and clears the flag.
           TabWidget tabWidget = (TabWidget) this.getParent().findViewById(android.R.id.tabs);
           tabWidget.setVisibility(View.VISIBLE);
           isFullScreen = false;
       }
       else{
           switchTabInActivity(0);
       }
    }

    public void switchTabInActivity(int indexTabToSwitchTo){
        // Requires the parent to be a TabActivity; the index is passed to its tab host unchanged.
        TabActivity parentActivity = (TabActivity)this.getParent();
        parentActivity.getTabHost().setCurrentTab(indexTabToSwitchTo);
    }


    /* Request to store the view identifier that the user has
               selected from the list of views
             */
    public void SaveSelectedView()
    {
        /* Get shared preferences obj*/
        final SharedPreferences.Editor myEditor = mPreferences.edit();

        // Writes -1 when there is no configuration server or no view is shown, and mViewOff's id
        // otherwise. For example, a shown view 3 stores 3, and nothing shown stores -1. commit
        // writes synchronously, so the value is stored before this method returns.
        if(mContext.getmAppSettings().getmServers().getmConfigurationServer()!=null)
        {
            /* Save the view id that has been selected*/
            if(mLivePanel.mViewOff !=null) { // If we had a selection
                myEditor.putInt("SelectedView", mLivePanel.mViewOff.getmID());
            }
            else
            {
                myEditor.putInt("SelectedView", -1); // We tell that we had no selecte view
            }
        }
        else
        {
            myEditor.putInt("SelectedView", -1); // We tell that we had no selecte view
        }

        myEditor.commit();
    }

    /**
     * Same steps as onPause, without the super call; when changing one of them, keep both in step.
     */
    public void SimulatePause()
    {
        // force the view to stop scanning until next resume
        isActive = false;

        mPanelLayout.removeAllViews();
        mLivePanel.StopOffScreenloop();

        mContext.getmAppSettings().getmServers().DeleteObserver(this);

        // Store the view that the user has selected
        SaveSelectedView();

        AppDelegate.TurnStayAwakeOFF(this.getParent());
    }

    /**
     * Same steps as onResume, without the super call, including the delayed restore when
     * shouldReloadView is set.
     */
    public void SimulateResume()
    {
        // Force the view to start scanning

        isActive = true;

        mPanelLayout.addView(mPanel);

        mPanel.SetDelegate(mLivePanel);

        mContext.getmAppSettings().getmServers().RegisterObserver(this);

        if(mContext.getmAppSettings().getmServers().isAServerConnect()){

            if(shouldReloadView) {
                /**
                 * THIS CODE EXECUTES IF WE ARE COMING FROM A BACKGROUND ACTIVITY AND WE NEED TO REBUILD
                 * THE VIEW
                 */
                backgroudWorkHandler.sendEmptyMessageDelayed(BackgroundWorkActionType.RESTORE_CONFIGURATION
                        .ordinal(), 1000);
                shouldReloadView = false; // Reset flag
            }
            else
            {
                mLivePanel.ResetView();
                mLivePanel.NotifyConnectionStatus(false);
            }
            new RestoreSelectedView().execute(""); // Restore the selected view from the last session
        }

        else
        {
            mLivePanel.ResetView();
            mLivePanel.StartOffScreenloop();
        }

        if(AppContext.getInstance().getmUserSettings().mStayAwake())
            AppDelegate.TurnStayAwakeON(this.getParent());
    }
    /////////////////
    // TOOLBAR CONFIG
    /////////////////

    public boolean PrepareToolbar()
    {
        // Each flag starts false, so with no configuration server all three buttons end up
        // invisible.
        boolean mustEnableCamera = false;
        boolean mustEnableIO = false;
        boolean mustEnableViews = false;
        // Get the correct active server
        EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
        // The camera button needs at least one camera on this server or across all servers, and
        // even then follows the global privilege that allows showing the camera list.
        if (server!=null){

            // Enable or disable the camera button according the camera number
            if(server.getmCameras().GetCameraCount()>0 || mContext.getmAppSettings()
                    .getmServers().GetAllCameraCount()>0)
              mustEnableCamera =
                      mContext.getmAppSettings().getmServers().getmGlobalPrivileges().isClientShowCameraList();
            // A missing config leaves the I/O and views buttons off. I/O needs at least one
            // configured button; views needs only a non-null views object.
            if(server.getmConfig()!=null) {
                // Enable or disable the I/O button according to the configured I/O buttons
                if (server.getmConfig().getmButtons() != null)
                    if (server.getmConfig().getmButtons().getmButtonCollection().size() >= 1)
                        mustEnableIO = true;

                // Enable or disable the views button according to the configured views
                if (server.getmConfig().getmViews() != null)
                    mustEnableViews = true;
            }

        }
        ImageButton btnIO = (ImageButton)findViewById(R.id.btnIO);
        ImageButton btnCameras = (ImageButton)findViewById(R.id.btnCameras);
        ImageButton btnViews = (ImageButton)findViewById(R.id.btnViews);


        // Update layout
        RelativeLayout.LayoutParams camerasParams = (RelativeLayout.LayoutParams)btnCameras.getLayoutParams();

        RelativeLayout.LayoutParams ioParams = (RelativeLayout.LayoutParams)btnIO.getLayoutParams();

        // Buttons are chained from the right edge: views, then cameras, then I/O. addRule with 0
        // clears a rule so the previous anchor does not remain alongside the new one.
        if(mustEnableViews){
            btnViews.setVisibility(View.VISIBLE);
            camerasParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            camerasParams.addRule(RelativeLayout.LEFT_OF,R.id.btnViews);

        }
        else{
            btnViews.setVisibility(View.INVISIBLE);
            camerasParams.addRule(RelativeLayout.LEFT_OF,0);
            camerasParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);

        }
        // Hidden buttons are INVISIBLE, not GONE, so they keep their space in the layout.
        btnCameras.setLayoutParams(camerasParams);

        // I/O sits left of the cameras button when that button is shown, otherwise left of views,
        // otherwise on the right edge. Example: views shown and cameras hidden clears
        // ALIGN_PARENT_RIGHT and sets LEFT_OF btnViews.
        if(mustEnableCamera){
            btnCameras.setVisibility(View.VISIBLE);
            ioParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            ioParams.addRule(RelativeLayout.LEFT_OF,R.id.btnCameras);

        }
        else{
            btnCameras.setVisibility(View.INVISIBLE);
            if(mustEnableViews)
            {
                ioParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
                ioParams.addRule(RelativeLayout.LEFT_OF,R.id.btnViews);
            }
            else{
                ioParams.addRule(RelativeLayout.LEFT_OF, 0);
                ioParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            }
        }
        btnIO.setLayoutParams(ioParams);

        // I/O visibility does not move the other buttons, because none of them is anchored to
        // btnIO.
        if(mustEnableIO){
            btnIO.setVisibility(View.VISIBLE);
        }
        else{
            btnIO.setVisibility(View.INVISIBLE);
        }

        // Always returns true; the caller in this class ignores the result.
        return true;
    }

    /////////////////////
    //PANEL FULL SCREEN LISTENER
    ////////////////////

    private View.OnClickListener MaximizeListener = new View.OnClickListener() {
        // Toggles full screen by hiding the parent's tab bar with GONE or showing it again.
        // isGoingFullScreen on the live view is set to true in both directions of the toggle.
        @Override
        public void onClick(View view) {
            // Close the toolbar
            toolbar.Closetoolbar();


            TabWidget tabWidget = (TabWidget)getParent().findViewById(android.R.id.tabs);
            isFullScreen = !isFullScreen;

           if(isFullScreen)
            tabWidget.setVisibility(View.GONE);
            else
            tabWidget.setVisibility(View.VISIBLE);

            mLivePanel.isGoingFullScreen = true;

        }
    };

    ///////////////////////
    // TOOLS BUTTON LISTENER
    ///////////////////////

    private View.OnClickListener ToolsListener = new View.OnClickListener() {
        // The toolbar is closed first, as in every toolbar button handler here, then the tools
        // panel is asked to slide.
        @Override
        public void onClick(View view) {
            // Close the toolbar
            toolbar.Closetoolbar();

            toolsPanel.SlideToolsPanel();
        }
    };

    ///////////////////////
    // I/0  BUTTON LISTENER
    ///////////////////////

    private View.OnClickListener IOListener = new View.OnClickListener() {
        // With a connected configuration server, the sliding panel lists that server's configured
        // I/O buttons. Otherwise it gets an empty map, so it still slides but lists nothing.
        @Override
        public void onClick(View view) {
            // Close the toolbar
            toolbar.Closetoolbar();


            EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
            if(server!=null && server.getIsServerConnect())
            {
                slidingPanel.InitWithIOCollection(server.getmConfig().getmButtons().getmButtonCollection());
            }
            else
            {
                HashMap<Integer, IOButton> ioMap = new HashMap<>();
                slidingPanel.InitWithIOCollection(ioMap);
            }

                slidingPanel.SlideSlidingPanel();

        }
    };

    ///////////////////////
    // VIEWS  BUTTON LISTENER
    ///////////////////////

    private View.OnClickListener ViewsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Close the toolbar
            toolbar.Closetoolbar();


            // Update the views contents in sliding panel
            EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
            // Views are listed whenever a configuration server has them, even if it is not
            // connected; a closed configuration has none.
            if(server!=null && server.getmConfig().getmViews()!=null)
            {
                slidingPanel.InitWithViewCollection(server.getmConfig().getmViews().getmViewCollection());
            }
            else
            {
                // An empty map is passed in this case so the panel shows no views.
                HashMap<Integer, com.talrevex.main.RootViews.View> viewMap = new HashMap<Integer, com.talrevex.main.RootViews.View>();
                slidingPanel.InitWithViewCollection(viewMap);
            }

            slidingPanel.SlideSlidingPanel();

        }
    };

    ///////////////////////
    // CAMERAS  BUTTON LISTENER
    ///////////////////////

    private View.OnClickListener CamerasListener = new View.OnClickListener() {
        // mDelegate is a static field, set just before startActivity so the cameras panel can call
        // MaxAllowedSelection, GetCameras and PanelDidSelectCameras on this activity.
        @Override
        public void onClick(View view) {
            // Close the toolbar
            toolbar.Closetoolbar();

            // Configure delegate and fire camera controller
            CamerasPanelViewController.mDelegate = LiveViewController.this;

            // Create an instance of the cameras panel in order to get it shown
            Intent myIntent= new Intent(LiveViewController.this, CamerasPanelViewController.class);
            LiveViewController.this.startActivity(myIntent);
        }
    };

    /////////////////////////////
    /// DELEGATE FOR CAMERAS PANEL
    /////////////////////////////

    @Override
    public int MaxAllowedSelection() {
        // We will allow at leat 1 camera to be selected or the maximum number of view items
        return Math.max(1,mLivePanel.GetNumberOfViewItems());
    }

    /**
     * Keys of every camera across all servers, not only the configuration server.
     */
    @Override
    public ArrayList<Integer> GetCameras() {
        return mContext.getmAppSettings().getmServers().GetAllCameraKeys();
    }

    /**
     * Methods that will be received whenever the user presses a camera from
     * the list or a collection of camera
     * @param SelectedObject either a camera item from the selected view or an array
     *                       list of camera items that will be set to every free
     *              viewItem
     */

    @Override
    public void PanelDidSelectCameras(Object SelectedObject) {
        // The argument is cast to a list of cameras. With no view items shown, every view of the
        // configuration server that has exactly one item is built in turn and given the first
        // camera; the loop does not stop at the first match, and a missing server, config or views
        // object ends it early. Otherwise, one camera goes into the selected item and several go
        // to SetCamsCollection.
        ArrayList<Camera> cameras = (ArrayList<Camera>)SelectedObject;

        /* If we have no view, we use every single-item view and set the given camera in it */
        if(mLivePanel.GetNumberOfViewItems()==0) {

            EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
            if(server==null) return;
            if(server.getmConfig()==null) return;
            if(server.getmConfig().getmViews()==null) return;
            for(Integer viewID : server.getmConfig().getmViews().getmViewCollection().keySet()) {
                com.talrevex.main.RootViews.View view = server.getmConfig().getmViews().GetViewWithID(viewID);
                if (view.getmViewItems().getmViewItemCollection().size() == 1) {
                    mLivePanel.CreateViewContentWithView(view);
                    mLivePanel.SetCamForSelectedCameraItemAndRegister(cameras.get(0));
                }
            }
        }
        else {
            if (cameras.size() == 1) {
                mLivePanel.SetCamForSelectedCameraItem(cameras.get(0));
            } else {
                mLivePanel.SetCamsCollection(cameras);
            }
        }

    }

    ////////////////////////////////////
    // UTILITY HANDLERS AND LISTENER
    /////////////////////////////////



  public static class SlidingPanelDelegateImp extends SlidingPanel.SlidingPanelDelegate {
      /**
       * A weak reference, so this delegate does not keep the activity reachable on its own.
       */
      WeakReference<LiveViewController> mRef;

      public SlidingPanelDelegateImp(LiveViewController liveViewController) {
          mRef = new WeakReference<LiveViewController>(liveViewController);
      }

      @Override
        public void SlidingPanelDidSelection(Object SelectedObject) {

        }

      /**
       * A view choice from the sliding panel arrives as a message carrying the view id in arg1.
       * The view is looked up on the configuration server, shown, and saved at once as the
       * selected view; an unknown id leaves the screen unchanged.
       */
      @Override
      public void handleMessage(Message msg) {
          int viewID = msg.arg1;
          com.talrevex.main.RootViews.View view;
          EServer server = AppContext.getInstance().getmAppSettings().getmServers().getmConfigurationServer();
          if(server==null) return;
          view = server.getmConfig().getmViews().GetViewWithID(viewID);
          if (view != null) {
              mRef.get().mLivePanel.CreateViewContentWithView(view);
              mRef.get().SaveSelectedView();
          }
      }
  }


    /**
     * Tools panel callbacks. Snapshot and e-mail are posted to the activity's handler so the
     * dialog and task start from there; manual recording is started directly.
     */
    public static class ToolsPanelDelegateImp extends ToolsPanel.ToolsPanelDelegate {
        WeakReference<LiveViewController> mRef;

        public ToolsPanelDelegateImp(LiveViewController liveViewController) {
            mRef = new WeakReference<LiveViewController>(liveViewController);
        }

        @Override
        public void ToolsPanelDidSnap() {

            mRef.get().backgroudWorkHandler.sendEmptyMessage(BackgroundWorkActionType.SNAPSHOT.ordinal());
        }

        @Override
        public void ToolsPanelDidEmail() {
            mRef.get().backgroudWorkHandler.sendEmptyMessage(BackgroundWorkActionType.SEND_EMAIL.ordinal());
        }


        @Override
        public void ToolsPanelDidManualRec() {
            /* Get the current camera item inside the live panel*/
            ViewCameraItem selectedCam = mRef.get().mLivePanel.GetSelectedViewCameraItem();
            if(selectedCam!=null)
            {
                final Camera camera = selectedCam.GetCamera();
                if(camera!=null) {
                    // StartManualRecordingForCam runs on a new thread named ManualRec so it does
                    // not block the caller; no result is reported back.
                    new Thread("ManualRec") {
                        public void run() {
                            camera.getOwningServer().StartManualRecordingForCam(camera);
                        }

                        ;
                    }.start();
                }
            }
        }
    }


    /**
     * Forwards touch, long-click and selection callbacks from the live panel to the activity
     * through a weak reference.
     */
    public static class LivePanelDelegateImp extends LivePanel.LivePanelDelegate {
        WeakReference<LiveViewController> mRef;

        public LivePanelDelegateImp(LiveViewController liveViewController) {
            mRef = new WeakReference<LiveViewController>(liveViewController);
        }

        @Override
        public void LivePanelOnTouch(int ActionType) {
            // Only a press closes the toolbar, but every touch action closes the sliding panel.
            if (ActionType == MotionEvent.ACTION_DOWN) {
                /* Close the toolbar*/
                mRef.get().toolbar.Closetoolbar();
            }
            mRef.get().slidingPanel.CloseView();
        }

        @Override
        public void LivePanelDidLongClick() {
            // Show the toolbar
            mRef.get().PrepareToolbar();
            // PrepareToolbar runs first so button visibility and layout match the current server
            // before the toolbar opens.
            mRef.get().toolbar.Opentoolbar();


        }

        @Override
        public void LivePanelDidSelection(Object SelectedObject) {
                /* Once we are done we fire a new MSG and send it to start a new instance and fire a new LiveView */
                Message msg = Message.obtain();
                // Posted rather than handled inline; the handler casts obj to Camera and opens
                // SingleLiveViewController with it.
                msg.what = BackgroundWorkActionType.FIRE_SINGLE_VIEW.ordinal();
                msg.obj = SelectedObject;
                mRef.get().backgroudWorkHandler.sendMessage(msg);
        }
    }
    /**
     * Chooses which view to show after a resume or a connection update. A stored id of -1 means
     * the server's current dynamic view is used. A stored id that no longer exists falls back to
     * the first view, in the collection's key order, that has exactly one item; if none qualifies,
     * false is returned. onPostExecute builds the chosen view on the UI thread.
     */
    private class RestoreSelectedView extends AsyncTask<String , Void ,Boolean>{

        int restoredViewID;
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean viewFound = false;
            int viewId=-1;
            // Without the legacy config the stored id is ignored and viewId stays -1.
            if(mContext.getmAppSettings().getmServers().UsesLegacyConfig())
            {
                // The default -1 applies when nothing was ever saved.
                viewId = mPreferences.getInt("SelectedView", -1);
            }

            // Get the current connected server
            EServer server = mContext.getmAppSettings().getmServers().getmConfigurationServer();
            com.talrevex.main.RootViews.View view = null;

            if(server!=null)
            {
            /* If no view has been found */
                    if(viewId==-1) // No view in preferences has been found
                    {
                        restoredViewID=-1;
                        viewFound = true;
                    }
                    else {


                        // Does that view still exist ?
                        view = server.getmConfig().getmViews().GetViewWithID(viewId);
                        // Example: stored id 7 was deleted, and the views are 3 with four items
                        // and 5 with one item; if 3 is iterated first it is skipped, and 5 is
                        // chosen.
                        if (view == null) { // No the saved view does not exist anymore
                            for (Integer viewID : server.getmConfig().getmViews().getmViewCollection().keySet()) {
                                view = server.getmConfig().getmViews().GetViewWithID(viewID);
                                    if (view.getmViewItems().getmViewItemCollection().size() == 1) {
                                        viewFound = true;

                                        // Returns at the first single-item view found.
                                        this.restoredViewID = view.getmID();
                                        return viewFound;
                                    }
                            }
                        }
                        else {
                            this.restoredViewID = view.getmID();
                            viewFound = true;
                        }
                    }
            }
            else
            {
                // With no configuration server, the panel returns to its reset state with the
                // off-screen loop running, and false is returned.
                mLivePanel.ResetView();
                mLivePanel.StartOffScreenloop();
            }
        return viewFound;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // false covers both no configuration server and no usable view; restoringViewRequested
            // is then cleared.
            if(result) {// if we have a view

                // -1 means no stored view, so the server's current dynamic view is shown instead.
                if(restoredViewID==-1) {
                    mLivePanel.CreateViewContentWithView(mContext.getmAppSettings().getmServers()
                            .getmConfigurationServer().GetCurrentDynamicView());
                }
                else
                {
                    mLivePanel.CreateViewContentWithView(mContext.getmAppSettings().getmServers()
                            .getmConfigurationServer().getmConfig().getmViews().GetViewWithID(restoredViewID));

                }
            }
            else
            {
                // No view has been found
                restoringViewRequested=false;
            }


        }
    }

        /**
         * Resets the live panel and forces a redraw, then stops the off-screen loop.
         */
        public void cleanAfterDisconnect()
    {
        // Prepare to receive an update from the panel to re establish connection if necessary
        mLivePanel.ResetViewAndForceRedraw();
        mLivePanel.StopOffScreenloop();
    }



    //////////////////////////////////
    // NOTIFICATION HANDLER
    //////////////////////////////////


    @Override
    public void update(Observable observable, Object data) {

        // data must be a HashMap with String keys. The keys are checked in this order and the
        // first match decides. The five failure keys mark the connection as failed on the live
        // panel and clear restoringViewRequested. LoginDidFailed and SelectedServerDisconnected
        // are ignored, and any other map counts as a successful connection.
        if(((HashMap<String, Object>)data).containsKey("ConnectionDidFailed"))
        {
            mLivePanel.NotifyConnectionStatus(true);
            restoringViewRequested = false;

        }
        else if(((HashMap<String, Object>)data).containsKey("ConnectionDidFailedForToManyClients"))
        {
            restoringViewRequested = false;
            mLivePanel.NotifyConnectionStatus(true);
        }
        else if(((HashMap<String, Object>)data).containsKey("ConfigLoadFailed"))
        {
            restoringViewRequested = false;
            mLivePanel.NotifyConnectionStatus(true);
        }
        else if(((HashMap<String, Object>)data).containsKey("ConnectionDidTimeOut"))
        {
            restoringViewRequested = false;
            mLivePanel.NotifyConnectionStatus(true);

        }
        else if(((HashMap<String, Object>)data).containsKey("AuthorizationFailure"))
        {

            restoringViewRequested = false;
            mLivePanel.NotifyConnectionStatus(true);
        }
        else if(((HashMap<String, Object>)data).containsKey("LoginDidFailed")){
            // Nothing to do
        }
        else if(((HashMap<String, Object>)data).containsKey("SelectedServerDisconnected")) {
            // Nothing to do
        }
        else {

            // Success path: the status is shown as OK, and the selected view is restored only
            // while the activity is active, because otherwise the panel is detached.
            restoringViewRequested = true;
            mLivePanel.NotifyConnectionStatus(false);
            // Reload the view details
            if (isActive) {
                restoreTask = new RestoreSelectedView();
                restoreTask.execute("");
            }

        }

    }

}
