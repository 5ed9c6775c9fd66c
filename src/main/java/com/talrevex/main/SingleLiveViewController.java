/*
 * Shows the live stream of the one camera held in the static singleCam and lets the user steer it
 * with on-screen PTZ buttons, pan and zoom gestures and presets, press IO buttons, start manual
 * recording, and save or email a snapshot. Touches and panel callbacks either act directly or post
 * messages to Handlers. Static delegate classes reach the activity only through weak references.
 * The Handlers run their work on the main thread and start AsyncTasks for saving and rebuilding
 * the view. Server events arrive through update(), which is registered in onResume and removed in
 * onPause. singleCam must be set before onCreate runs, and the first render waits for
 * onWindowFocusChanged.
 */
package com.talrevex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.Cam.PTZPreset;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.IO.IOButton;
import com.talrevex.main.LiveComp.LiveViewPTZ;
import com.talrevex.main.Utility.EMGeometry;
import com.talrevex.main.Utility.TimeStampUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Controller pentru Live View cu camera unica.
 * <p/>
 * Aceasta clasa se ocupa cu creerea interfetei de comanda pentru modul
 * live view.
 * Aici se creaza panel-ul Panel unde se va face redare a imaginilor.
 */
public class SingleLiveViewController extends Activity implements Observer {

    // -------------------------------------------------------
    // Variabile
    // -------------------------------------------------------

    // Contextul aplicatiei.
    AppContext mContext;
    // Daca controller-ul este activ.
    boolean isActive;
    // Panel-ul live panel.
    LiveViewPTZ mLivePanel;
    // ProgressDialog.
    static ProgressDialog mProgress;
    // Animatia de alpha fade.
    AlphaAnimation alpha;
    // Daca este prima data cand se face redare.
    boolean isFirstTime;
    // Daca butoanele PTZ trimit miscari relative (in pasi).
    boolean mShouldStep;
    // Ecranul(suprafata) pentru redare.
    Panel mSurface;
    // Camera pentru care se face redare.
    static Camera singleCam;
    // Panel-ul FlipView PTZ.
    ViewFlipper PtzFlipper;
    // ToolsPanel.
    ToolsPanel toolsPanel;
    // ToolbarPanel.
    Toolbar toolbar;
    // Sliding panel.
    SlidingPanel slidingPanel;
    // Daca trebuie sa inova o alta panel in spatele acestui controller.
    boolean shouldOpenAnotherPanel;
    // Progres Dialog.
    ProgressDialog mProgressSaving;
    /**
     * When true, the AppDelegate decrement that matches onResume's increment happens in onStop
     * instead of onPause. It is set before finish() on FIRE_SINGLE_VIEW and cleared once onStop
     * has decremented.
     */
    private boolean mShouldDecrementOnStop;

    // Handler pentru background.
    Handler backgroudWorkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Senders pass BackgroundWorkActionType.X.ordinal() as msg.what, so of() turns that
            // position back into the enum constant. Because the Handler is created on the main
            // thread, every branch here runs on it.
            switch (LiveViewController.BackgroundWorkActionType.of(msg.what)) {
                case SNAPSHOT: {
                    // A save starts only when no saving dialog is showing, so repeated taps during
                    // a running save are dropped. The dialog built in onCreate is never shown, so
                    // the first check passes. onPostExecute dismisses the dialog.
                    if (mProgressSaving == null || !mProgressSaving.isShowing()) {
                        //Cream dialogul de saving;
                        mProgressSaving = ProgressDialog.show(SingleLiveViewController.this, "", getString(R.string.Saving));
                        // The string picks the task's mode. It matches
                        // SavingOperationRutine.SNAPSHOT, so the frame is only written and
                        // registered, with no email step afterwards.
                        new SavingOperationRutine().execute(new String[]{"SNAPSHOT"});
                    }
                    break;
                }
                case SEND_EMAIL: {
                    if (mProgressSaving == null || !mProgressSaving.isShowing()) {
                        //Cream dialogul de saving;
                        mProgressSaving = ProgressDialog.show(SingleLiveViewController.this, "", getString(R.string.Saving));
                        // "SENDEMAIL" equals SavingOperationRutine.SEND_EMAIL, which makes
                        // onPostExecute open a send intent for the saved JPEG after a successful
                        // save.
                        new SavingOperationRutine().execute(new String[]{"SENDEMAIL"});
                    }
                    break;
                }
                // Posted from the saving task's background thread. The toast is shown here so that
                // it appears on the main thread.
                case POSITIVE_NOTIFICATION:
                    ShowQuickToastNotification(getString(R.string.SavingComplete), true, false, Toast.LENGTH_SHORT);
                    shouldOpenAnotherPanel = true;
                    break;
                case NEGATIVE_NOTIFICATION:
                    ShowQuickToastNotification(getString(R.string.SavingError), false, false, Toast.LENGTH_SHORT);
                    shouldOpenAnotherPanel = true;
                    break;
                // Posted when the live panel reports a selection. The flag is set before finish()
                // so that onPause skips its decrement and onStop performs it.
                case FIRE_SINGLE_VIEW:
                    mShouldDecrementOnStop = true;
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    // -------------------------------------------------------
    // Handler-i
    // -------------------------------------------------------

    // Handler care se ocupa cu actualizarile de interfata.
    Handler guiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The codes are 3 to rebuild the view asynchronously, 2 to dismiss the static
            // mProgress dialog, and 4 to show the saving-error toast. update() posts 2 when a
            // connection or configuration event fails.
            switch (msg.what) {
                case 3:
                    new RestoreSelectedView().execute(new Boolean[]{true});
                    break;
                case 2: // Inchidem dialogul de progres.
                    // mProgress is static and is never created in this class, so it may still be
                    // null here.
                    if (mProgress != null)
                        mProgress.dismiss();
                    break;
                case 4:
                    ShowQuickToastNotification(getString(R.string.SavingError), false, false, Toast.LENGTH_SHORT);
                    shouldOpenAnotherPanel = true;
                    break;

            }
        }
    };

    // Handler pentru schimbarea viziblitatii flipview-ului PTZ.
    Handler changePtzFlipperVisibility = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Code 1 hides the PTZ button flipper and code 2 shows it with the user's opacity.
            // ToolsPanelDidDig sends these codes.
            switch (msg.what) {
                case 1: // Setare Invisible.
                    AlphaAnimation(View.INVISIBLE);
                    break;
                case 2: // Setare Visible.
                    AlphaAnimation(View.VISIBLE);
                    break;
            }
        }
    };

    // -------------------------------------------------------
    // Interfata de Input
    // -------------------------------------------------------

    // Touch Event pentru butoanele PTZ
    View.OnTouchListener mPtzBtnsTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // In continuous mode, pressing starts a move and releasing sends a 0,0,0 move to stop
            // the camera. In step mode nothing is sent on press, and release sends a single
            // relative step.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                if (!mShouldStep)
                    SendPTZMove(v);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A zero vector to QueryPTZMove is how the continuous move started on ACTION_DOWN
                // is ended.
                if (!mShouldStep)
                    singleCam.getOwningServer().QueryPTZMove(0,0,0,singleCam.getmServerCameraID());
                else
                    SendPTZMove(v);

                v.setPressed(false);
            }
            // Returning true consumes the whole gesture, which is what lets this listener receive
            // the ACTION_UP that stops or steps the camera.
            return true;
        }

        // The button id is turned into a vector with 25 or -25 on each axis it affects. For
        // example, img_btn_ptz_dl gives x=-25, y=-25, z=0. An id outside the list leaves all three
        // at zero.
        private void SendPTZMove(View v) {
            // Parametri ce vor fi trimisi la server
            int x = 0, y = 0, z = 0;
            int viewid = v.getId();
            // calculam valorile x,y si z.
            switch (viewid) {
                case R.id.img_btn_ptz_u: // sus
                    y = 25;
                    break;
                case R.id.img_btn_ptz_d: // jos
                    y = -25;
                    break;
                case R.id.img_btn_ptz_l: // stg
                    x = -25;
                    break;
                case R.id.img_btn_ptz_r: // dr
                    x = 25;
                    break;
                case R.id.img_btn_ptz_dl: // diag-stg-jos
                    y = -25;
                    x = -25;
                    break;
                case R.id.img_btn_ptz_ul: // diag-stg-sus
                    x = -25;
                    y = 25;
                    break;
                case R.id.img_btn_ptz_dr: // diag-dr-jos
                    y = -25;
                    x = 25;
                    break;
                case R.id.img_btn_ptz_ur: // diag-dr-sus
                    x = 25;
                    y = 25;
                    break;
                case R.id.img_btn_ptz_zi: // zoom in
                    z = 25;
                    break;
                case R.id.img_btn_ptz_zo: // zoom out
                    z = -25;
                    break;
            }

            // Step mode multiplies by 10 and sends a relative move: the right button sends x=250
            // to QueryPTZRMove. Continuous mode sends the raw x=25 to QueryPTZMove.
            if (mShouldStep) {
                x = x * 10;
                y = y * 10;
                z = z * 10;
                singleCam.getOwningServer().QueryPTZRMove(x, y, z,singleCam.getmServerCameraID());
            } else {
                singleCam.getOwningServer().QueryPTZMove(x, y, z,singleCam.getmServerCameraID());
            }
        }
    };

    // Listener pentru butonul de IO.
    private View.OnClickListener IOListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The toolbar is closed first so that it does not stay open over the sliding panel.
            toolbar.Closetoolbar();
            EServer configServer = mContext.getmAppSettings().getmServers().getmConfigurationServer();
            // IO buttons are loaded only from the configuration server, and only while it is
            // connected. Otherwise an empty map is loaded, so the panel still slides in but lists
            // nothing.
            if (configServer != null && configServer.getIsServerConnect()) { // Check daca serverul de configuratii este connectat.
                // Sunt conectati bagam butoanele.
                slidingPanel.InitWithIOCollection(configServer.getmConfig().getmButtons()
                        .getmButtonCollection());
                // Afisam slideingpanel-ul in modul pentru IO.

            } else {
                // Punem o colectie goala;
                HashMap<Integer, IOButton> empty = new HashMap<Integer, IOButton>();
                slidingPanel.InitWithIOCollection(empty);
            }

            // The panel slides whichever collection was loaded above.
            slidingPanel.SlideSlidingPanel();
             }

    };

    // Listener pentru butonul de Tools.
    private View.OnClickListener ToolsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            toolbar.Closetoolbar();
            // This flag is cleared again in onWindowFocusChanged, which runs when the activity's
            // window regains focus.
            shouldOpenAnotherPanel = true;
            toolsPanel.SlideToolsPanel();
        }
    };

    // Listener pentru butonul de Presets.
    private View.OnClickListener PresetsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            toolbar.Closetoolbar();
            // Presets are listed only when some server is connected and the camera is PTZ. If
            // getmPresets() returns null on a connected PTZ camera, InitWithPTZPresetCollection is
            // not called at all before the slide.
            if (mContext.getmAppSettings().getmServers()
                    .isAServerConnect()
                    && singleCam.ismPTZCam()) {
                if (singleCam.getmPresets() != null)

                {
                    slidingPanel.InitWithPTZPresetCollection(singleCam.getmPresets()
                            .GetPresets());
                }

            } else {
                HashMap<Integer, PTZPreset> empty = new HashMap<Integer, PTZPreset>();
                slidingPanel.InitWithPTZPresetCollection(empty);
            }
            shouldOpenAnotherPanel = true;
            slidingPanel.SlideSlidingPanel();


        }
    };

    // -------------------------------------------------------
    // IMPL LivePanelDelegate
    // -------------------------------------------------------

    /**
     * Varianta cu UI Delegates pentru a evita memory leaks.
     */
    public static class LivePanelDelegateImp extends LivePanel.LivePanelDelegate {

        /**
         * The panels hold this delegate, and a weak reference keeps that link from keeping a
         * finished activity alive. Every callback goes through mRef.get().
         */
        WeakReference<SingleLiveViewController> mRef;

        public LivePanelDelegateImp(SingleLiveViewController controller) {
            mRef = new WeakReference<>(controller);
        }

        /**
         * A selection in the live panel closes this activity by way of the FIRE_SINGLE_VIEW branch
         * of backgroudWorkHandler.
         */
        @Override
        public void LivePanelDidSelection(Object item) {
            //Aici trimitem event catre handler.
            mRef.get().backgroudWorkHandler.sendEmptyMessage(LiveViewController.BackgroundWorkActionType.FIRE_SINGLE_VIEW.ordinal());
        }

        @Override
        public void LivePanelOnTouch(int eventAction) {
            // Only a press closes the toolbar, while every touch action closes the sliding panel.
            if (eventAction == MotionEvent.ACTION_DOWN) {
                mRef.get().toolbar.Closetoolbar();
            }
            mRef.get().slidingPanel.CloseView();
        }

        @Override
        public void LivePanelDidLongClick() {
            // prepareToolbar runs first so that the IO and Presets buttons match the current
            // connection and preset state when the toolbar opens.
            mRef.get().prepareToolbar();
            mRef.get().toolbar.Opentoolbar();
        }

        @Override
        public void LivePanelDidOpticPan(int x, int y, Camera cam) {
            // The factor is (user sensitivity + MIN_PTZ_SPEED) / 100, computed in float because
            // the sum is cast first. For example, a sum of 50 gives 0.5, so a pan of x=40 becomes
            // 20. The int cast truncates toward zero, so x=-3 becomes -1.
            float sensibility = (float) (mRef.get().mContext.getmUserSettings().mPTZSensibility() + SettingsViewController.MIN_PTZ_SPEED) / 100;
            x = (int) (x * sensibility);
            y = (int) (y * sensibility);
            cam.getOwningServer().QueryPTZMove(x, y, 0, cam.getmServerCameraID());
        }

        @Override
        public void LivePanelDidOpticZoom(int z, Camera cam) {
            // Gesture zoom is sent as a relative move with z unscaled and no pan.
            cam.getOwningServer().QueryPTZRMove(0, 0, z, cam.getmServerCameraID());
        }
    }

    // -------------------------------------------------------
    // IMPL SlidingPanelDelegate
    // -------------------------------------------------------

    /**
     * Implementarea pentru Sliding Delegates fara memory-leaks.
     */
    public static class SlidingPanelDelegateImp extends SlidingPanel.SlidingPanelDelegate{

        WeakReference<SingleLiveViewController> mRef;

        public SlidingPanelDelegateImp(SingleLiveViewController controller) {
            mRef = new WeakReference<>(controller);
        }
        @Override
        public void handleMessage(Message message) {

            // The sliding panel dispatches the selected preset's id in arg1.
            int presetid = message.arg1;
            // cand facem dispatch pentru handler va fi presetid.
            final EServer server =  mRef.get().singleCam.getOwningServer();
            // The preset is looked up only when the camera's owning server is connected. An id
            // with no matching preset is ignored.
            if (server != null && server.getIsServerConnect()) {
                final PTZPreset preset =  mRef.get().singleCam
                        .getmPresets().GetPresetWithID(presetid);
                // preset gasit
                if (preset != null) {

                    // The go-to-preset query runs on its own thread, so the network call stays off
                    // the thread that handles this message.
                    new Thread("Preset") {
                        public void run() {

                            // The server is addressed by the preset's name, not by the id that was
                            // used to find it.
                            server.QueryGoToPreset(preset.GetPresetName(), mRef.get().singleCam.getmServerCameraID());
                        }
                    }.start();

                }

            }

        }



        /**
         * Preset selection arrives through handleMessage instead, so this callback has nothing to
         * do.
         */
        @Override
        public void SlidingPanelDidSelection(Object item) {

        }

    }

    // -------------------------------------------------------
    // IMPL ToolsPanelDelegate
    // -------------------------------------------------------

    /**
     * Implementarea pentru delegate-uri fara memory-leaks.
     */
    public static class ToolsPanelDelegateImp extends  ToolsPanel.ToolsPanelDelegate {

        WeakReference<SingleLiveViewController> mRef;

        public ToolsPanelDelegateImp(SingleLiveViewController controller) {
            mRef = new WeakReference<>(controller);
        }

        @Override
        public void ToolsPanelDidEmail() {
            // Posts SEND_EMAIL, so the handler shows the saving dialog and starts the task in
            // email mode.
            mRef.get().backgroudWorkHandler.sendEmptyMessage(LiveViewController.BackgroundWorkActionType.SEND_EMAIL.ordinal());
        }

        @Override
        public void ToolsPanelDidManualRec() {
            // Se ocupa cu trimiterea evenimentului pentru manual recording.
            ViewCameraItem selectedItem = mRef.get().mLivePanel.GetSelectedViewCameraItem();
            if (selectedItem != null) {
                final Camera camera = selectedItem.GetCamera();
                if (camera != null) {
                    new Thread("ManualRec") {
                        public void run() {
                            camera.getOwningServer().StartManualRecordingForCam(camera);
                        }
                    }.start();
                }
            }
        }

        @Override
        public void ToolsPanelDidSnap() {
            // Posts SNAPSHOT, which saves the current frame without opening an email.
            mRef.get().backgroudWorkHandler.sendEmptyMessage(LiveViewController.BackgroundWorkActionType.SNAPSHOT.ordinal());
        }

        @Override
        public void ToolsPanelDidDig(boolean didSelect) {
            // true shows the PTZ buttons with code 2 and turns on optical PTZ in the live panel.
            // false hides them with code 1 and turns optical PTZ off.
            if (didSelect) {
                mRef.get().changePtzFlipperVisibility.sendEmptyMessage(2);
            } else {
                mRef.get().changePtzFlipperVisibility.sendEmptyMessage(1);
            }
            mRef.get().mLivePanel.SetShouldUseOptical(didSelect);
        }
    }

    // -------------------------------------------------------
    // Event-uri de Life Cycle.
    // -------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_live_view_controller);

        // AppContext is a shared instance that supplies the server list and user settings read
        // throughout this class.
        mContext = AppContext.getInstance();
        slidingPanel = (SlidingPanel) findViewById(R.id.sliding_panel);
        slidingPanel.setVisibility(View.INVISIBLE);
        slidingPanel.SetAnimationStyle(SlidingPanel.AnimationStyle.RIGHT_LEFT);
        slidingPanel.SetDelegate(new SlidingPanelDelegateImp(this));

        mSurface = (Panel) findViewById(R.id.live_panel_dyn);
        // Events flow from the Panel surface to LiveViewPTZ, which is set as its delegate, and
        // from there to LivePanelDelegateImp and back into this activity.
        mLivePanel = new LiveViewPTZ(mSurface);
        mSurface.SetDelegate(mLivePanel);
        mLivePanel.mDelegate = new LivePanelDelegateImp(this);

        // This dialog is created but not shown, so the first saving request sees isShowing() as
        // false and replaces it with a shown one.
        mProgressSaving = new ProgressDialog(this);

        PtzFlipper = (ViewFlipper) findViewById(R.id.PtzFlipper);
        toolsPanel = (ToolsPanel) findViewById(R.id.tools_panel);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.Init();

        ImageButton iobutton = (ImageButton) findViewById(R.id.btnIO);
        ImageButton toolsbutton = (ImageButton) findViewById(R.id.btnTools);
        ImageButton presetsbutton = (ImageButton) findViewById(R.id.btnPresets);
        iobutton.setOnClickListener(IOListener);
        toolsbutton.setOnClickListener(ToolsListener);
        presetsbutton.setOnClickListener(PresetsListener);
        // singleCam is static and is read here without a null check, so it must be assigned before
        // this activity is created. A PTZ camera gets digital PTZ enabled, optical PTZ on, the
        // buttons faded in and their touch listeners attached. Any other camera hides the flipper
        // with GONE.
        if (singleCam.ismPTZCam()) {
            toolsPanel.SetEnableDigitalPtz(true);

            // Activam optical ptz.
            mLivePanel.SetShouldUseOptical(true);

            // Afisam butoanele PTZ.
            AlphaAnimation(View.VISIBLE);

            AddOnTouchListenerToPtzBtns();
        } else {
            toolsPanel.SetEnableDigitalPtz(false);
            PtzFlipper.setVisibility(View.GONE);

            // Nu este activat optical ptz
            mLivePanel.SetShouldUseOptical(false);
        }
        // The tools panel is always built as WITH_DIGITAL_PTZ. Whether that option can be used was
        // set just above through SetEnableDigitalPtz.
        toolsPanel.Init(ToolsPanel.ToolsPanelType.WITH_DIGITAL_PTZ);
        toolsPanel.setVisibility(View.INVISIBLE);
        toolsPanel.SetDelegate(new ToolsPanelDelegateImp(this));
        // While this is true, onResume skips the rebuild and onWindowFocusChanged does the first
        // render instead.
        isFirstTime = true;

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume increments the AppDelegate counter. The matching decrement is in onPause, or
        // in onStop when mShouldDecrementOnStop is set.
        AppDelegate.incrementCount();
        // The observer is removed in onPause, so update() is called only while the activity is
        // resumed.
        mContext.getmAppSettings().getmServers().RegisterObserver(SingleLiveViewController.this);

        // Punem surface-ul sa comunice cu Live Panel.
        mSurface.SetDelegate(mLivePanel);

        // On later resumes the content is rebuilt asynchronously. With no connected server and no
        // configuration server, the panel is first put into its disconnected state.
        if (!isFirstTime) {
            isActive = true;
            if (!mContext.getmAppSettings().getmServers().isAServerConnect() &&
                    mContext.getmAppSettings().getmServers().getmConfigurationServer() == null) {
                //Setam live panel-ul pe mod de nu conectare.
                mLivePanel.ResetView();
                mLivePanel.NotifyConnectionStatus(false);
            }

            new RestoreSelectedView().execute(new Boolean[]{false});
        }

        // daca stay awake este on, setam acest lucru.
        if (AppContext.getInstance().getmUserSettings().mStayAwake())
            AppDelegate.TurnStayAwakeON(this);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // This runs on every focus change, but only the first one renders. With no connection only
        // the offscreen loop starts. Otherwise the loop starts, the content is built for
        // singleCam, and touch is enabled.
        if (isFirstTime) {
            // La prima afisare pornim culegerea de frame-uri.
            isActive = true;
            if (!mContext.getmAppSettings().getmServers().isAServerConnect() &&
                    mContext.getmAppSettings().getmServers().getmConfigurationServer() == null) {
                //Setam live panel-ul pe mod de nu conectare.
                mLivePanel.ResetView();
                // Pornim offscreen loop.
                mLivePanel.StartOffScreenloop();

            } else {
                mLivePanel.StartOffScreenloop();
                mLivePanel.CreateViewContentWithCollection(singleCam);
                mLivePanel.SetShouldGetTouch(true);
            }

        }
        // Cleared whether or not the window gained focus, so later focus changes never re-render.
        isFirstTime = false;
        shouldOpenAnotherPanel = false;
        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    public void onStop() {
        // The loop is stopped here as well as in onPause.
        mLivePanel.StopOffScreenloop();
        if (mShouldDecrementOnStop) {
            AppDelegate.decrementCount();
            mShouldDecrementOnStop = false;
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // With isActive false, update() no longer starts a rebuild while the activity is paused.
        isActive = false;
        mLivePanel.StopOffScreenloop();
        mLivePanel.SetShouldGetTouch(false);
        mContext.getmAppSettings().getmServers().DeleteObserver(SingleLiveViewController.this);
        // The decrement is skipped here when it has been moved to onStop, so the increment from
        // onResume is matched once.
        if (!mShouldDecrementOnStop) {
            AppDelegate.decrementCount();
        }
        AppDelegate.TurnStayAwakeOFF(this);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sliding panel and finishes the activity only when no panel is
        // showing.
        if (slidingPanel.getVisibility() == View.VISIBLE) {
            slidingPanel.CloseView();
        } else {
            finish();
        }
    }

    // -------------------------------------------------------
    // Metode de masurare si asezarea CONTINUT-ului.
    // -------------------------------------------------------
    private void AddOnTouchListenerToPtzBtns() {

        // The same listener goes on all ten PTZ buttons, and it works out the direction from each
        // view's id.
        ImageButton btn = (ImageButton) findViewById(R.id.img_btn_ptz_u);
        btn.setOnTouchListener(mPtzBtnsTouch);
        btn = (ImageButton) findViewById(R.id.img_btn_ptz_d);
        btn.setOnTouchListener(mPtzBtnsTouch);
        btn = (ImageButton) findViewById(R.id.img_btn_ptz_l);
        btn.setOnTouchListener(mPtzBtnsTouch);
        btn = (ImageButton) findViewById(R.id.img_btn_ptz_r);
        btn.setOnTouchListener(mPtzBtnsTouch);
        btn = (ImageButton) findViewById(R.id.img_btn_ptz_dl);
        btn.setOnTouchListener(mPtzBtnsTouch);
        btn = (ImageButton) findViewById(R.id.img_btn_ptz_dr);
        btn.setOnTouchListener(mPtzBtnsTouch);
        btn = (ImageButton) findViewById(R.id.img_btn_ptz_ul);
        btn.setOnTouchListener(mPtzBtnsTouch);
        btn = (ImageButton) findViewById(R.id.img_btn_ptz_ur);
        btn.setOnTouchListener(mPtzBtnsTouch);
        btn = (ImageButton) findViewById(R.id.img_btn_ptz_zi);
        btn.setOnTouchListener(mPtzBtnsTouch);
        btn = (ImageButton) findViewById(R.id.img_btn_ptz_zo);
        btn.setOnTouchListener(mPtzBtnsTouch);
    }

    // Fade Animation for View.
    private void AlphaAnimation(int Visibility) {
        // The user transparency is passed to EMGeometry.AdjustScaleFactorToNewScale with the range
        // 0 to 69 and the target range 0.3 to 0.7. The result is subtracted from 1 to get the
        // opacity, so a result of 0.3 gives an alpha of 0.7.
        if (Visibility == View.VISIBLE) {
            PtzFlipper.setVisibility(Visibility);
            float alphaV = 1 - EMGeometry.AdjustScaleFactorToNewScale(
                    mContext.getmUserSettings().mPTZtransparancy(), 0, 69, 0.3f, 0.7f);
            // The animation is built once, with the opacity computed on the first visible call.
            // Later calls reuse that instance and its from and to values.
            if (alpha == null) {
                alpha = new AlphaAnimation(alphaV, alphaV);
            }
            // A zero-length animation with fillAfter works as a fixed opacity for the flipper
            // rather than a visible fade.
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            PtzFlipper.startAnimation(alpha);
        } else if (Visibility == View.INVISIBLE) {
            // The animation is cleared and reset before the view is hidden, so a later visible
            // call can start it again from the beginning.
            PtzFlipper.clearAnimation();
            alpha.cancel();
            alpha.reset();
            PtzFlipper.setVisibility(Visibility);
        }
    }

	
	/* Aici incep funcitile pentru afisarea unui toast.
	*/
    /**
     * Afiseaza o notificatie simpla sub forma unui toast(dialog de scurta
     * afisare).
     *
     * @param message        - mesajul ce va fi afisat in toast.
     * @param hasTypeSuccess - daca succes(true)=icon verde sau eroare(false)=icon
     *                       rosu.
     * @param isLong         - nu este folosit.
     * @param duration       - durata cat se va afisa mesajul.
     */
    public void ShowQuickToastNotification(String message,
                                           boolean hasTypeSuccess, boolean isLong, int duration) {
        // isLong is not used. The callers pass Toast.LENGTH_SHORT as the duration.
        int iconId = (hasTypeSuccess) ? R.drawable.success : R.drawable.error;

        // The success or error icon is chosen from hasTypeSuccess, and the duration is passed on
        // unchanged.
        ShowIconToastNotification(iconId, message, duration);
    }

    /**
     * Afiseaza un dialog de informare sub forma de toast continand o iconita si
     * un mesaj.
     *
     * @param iconSource - ID-ul resursei iconitei ce va fi afisata drawable.
     * @param text       - Textul ce va fi afisat.
     * @param duration   - Durata cat se va afisa mesajul.
     */
    private void ShowIconToastNotification(int iconSource, String text, int duration) {
        LayoutInflater inflater = getLayoutInflater();
        // The custom toast layout is inflated with the toast_icon_layout_root view, looked up in
        // this activity, as its parent.
        View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_icon_layout_root));
        ImageView image = (ImageView) layout.findViewById(R.id.imageViewCustomToast);
        TextView textViewToast = (TextView) layout.findViewById(R.id.textViewCustomToast);
        image.setImageResource(iconSource);
        textViewToast.setText(text);
        // The toast uses the application context and the inflated layout as its whole view.
        Toast toast = new Toast(getApplicationContext());
        toast.setView(layout);
        toast.setDuration(duration);
        toast.show();
    }

	
	/*
     * Aici se termina functiile necesare afisarii unui toast.
	 */

    public void FlipLeft(View view) {
        // The View parameter matches the signature Android uses for onClick handlers declared in
        // layout XML. showNext moves the flipper to its next page of PTZ buttons.
        PtzFlipper.showNext();
    }

    public void FlipRight(View view) {
        PtzFlipper.showPrevious();
    }

    /**
     * The toggle's selected state is the mode: when selected, mShouldStep makes the PTZ buttons
     * send one relative step per release instead of a continuous move.
     */
    public void ChangePTZBtnMode(View view) {
        view.setSelected(!view.isSelected());
        mShouldStep = view.isSelected();
    }

    public void prepareToolbar() {
        // The IO button is shown when a configuration server exists and has at least one button;
        // unlike IOListener, it does not check that the server is connected. Presets are shown
        // only when a server is connected and the PTZ camera has a non-empty preset list.
        boolean ioAvailable = false;
        boolean presetsAvailable = false;
        EServer configurationServer = mContext.getmAppSettings().getmServers()
                .getmConfigurationServer();

        // Check Local IO.
        if (configurationServer != null) {
            if (configurationServer.getmConfig()
                    .getmButtons().getmButtonCollection().size() >= 1) {
                ioAvailable = true;
            }
        }
        // Check Local PTZ.
        if (mContext.getmAppSettings().getmServers().isAServerConnect()) {
            if (singleCam != null && singleCam.ismPTZCam()) {
                if ((singleCam.getmPresets() != null)
                        && (singleCam.getmPresets().GetPresets().size() != 0)) {
                    presetsAvailable = true;
                }
            }

        }

        ImageButton btnPresets = (ImageButton) findViewById(R.id.btnPresets);
        ImageButton btnTools = (ImageButton) findViewById(R.id.btnTools);
        ImageButton btnIO = (ImageButton) findViewById(R.id.btnIO);
        RelativeLayout.LayoutParams paramsTools = (RelativeLayout.LayoutParams) btnTools
                .getLayoutParams();
        // With presets, Tools sits to the left of Presets. Without them, Tools is pinned to the
        // right edge. In RelativeLayout, addRule with 0 removes a rule, so each branch clears the
        // rule the other one sets.
        if (presetsAvailable) {// Preset Disponibil
            btnPresets.setVisibility(View.VISIBLE);
            // Repositioning Tools Button
            paramsTools.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            paramsTools.addRule(RelativeLayout.LEFT_OF, R.id.btnPresets);
        } else {// Preset Indisponibil
            btnPresets.setVisibility(View.INVISIBLE);
            // Repositioning Tools Button
            paramsTools.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            paramsTools.addRule(RelativeLayout.LEFT_OF, 0);
        }
        // The edited params are set back on the button so the new rules are applied.
        btnTools.setLayoutParams(paramsTools);
        // Set UI state of IO button.
        if (ioAvailable) {
            btnIO.setVisibility(View.VISIBLE);
        } else {
            btnIO.setVisibility(View.INVISIBLE);
        }
    }

    // -------------------------------------------------------
    // Protocoale
    // -------------------------------------------------------


    @Override
   	public void update(Observable observable, Object data) {
		/*
		 * Tipul evenimentului este cheia din dictionarul data.
		 */
        HashMap<String, Object> eventDictionary = (HashMap<String, Object>) data;
        // The event kind is a key of the HashMap the servers pass in. The failure keys mark the
        // live panel with NotifyConnectionStatus(true) and stop touch. All of them except the
        // timeout also dismiss mProgress through guiHandler. Any unrecognised key is treated as a
        // working connection.
        if (eventDictionary
                .containsKey("ConnectionDidFailed")) {

            // The dismissal goes through guiHandler, so it happens on the main thread whatever
            // thread update() is called from.
            guiHandler.sendEmptyMessage(2);
            mLivePanel.NotifyConnectionStatus(true);
            mLivePanel.SetShouldGetTouch(false);
        } else if (eventDictionary
                .containsKey("ConnectionDidFailedForToManyClients")) {
            guiHandler.sendEmptyMessage(2);
            mLivePanel.NotifyConnectionStatus(true);
            mLivePanel.SetShouldGetTouch(false);

        } else if (eventDictionary
                .containsKey("ConfigLoadFailed")) {
            guiHandler.sendEmptyMessage(2);
            mLivePanel.NotifyConnectionStatus(true);
            mLivePanel.SetShouldGetTouch(false);
        } else if (eventDictionary
                .containsKey("ConnectionDidTimeOut")) {
            mLivePanel.NotifyConnectionStatus(true);
            mLivePanel.SetShouldGetTouch(false);

        } else if (eventDictionary
                .containsKey("AuthorizationFailure")) {
            guiHandler.sendEmptyMessage(2);
            mLivePanel.NotifyConnectionStatus(true);
            mLivePanel.SetShouldGetTouch(false);
        } else if (eventDictionary
                .containsKey("LoginDidFailed")
                || eventDictionary
                .containsKey("SelectedServerDisconnected")) {
            // Pentru aceste evenimente nu se face nimic.
        } else
        {
            // Every other event calls NotifyConnectionStatus(false) and, while the activity is
            // resumed, rebuilds the view for singleCam.
            mLivePanel.NotifyConnectionStatus(false);
            if (isActive) {
                new RestoreSelectedView().execute(new Boolean[]{true});
            }

        }
    }

    // -------------------------------------------------------
    // Threads
    // -------------------------------------------------------

    private class RestoreSelectedView extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // FIXME sunt in UI thread
            // UNUSED
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            // process
            Boolean result = false;

            // Both branches reset the view. Only when some server or a configuration server is
            // present does the task return true, so that onPostExecute rebuilds the content. With
            // neither, the offscreen loop is restarted and nothing is built.
            if (!mContext.getmAppSettings().getmServers().isAServerConnect() &&
                    mContext.getmAppSettings().getmServers().getmConfigurationServer() == null) {
                //Setam live panel-ul pe mod de nu conectare.
                mLivePanel.ResetView();
                // Pornim offscreen loop.
                mLivePanel.StartOffScreenloop();

            } else {
                mLivePanel.ResetView();
                result = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // FIXME sunt in UI thread

            // devine UI Update
            if (result) {
                // Runs on the UI thread after a true result: the content is rebuilt for singleCam
                // and touch is re-enabled.
                mLivePanel.CreateViewContentWithCollection(singleCam);
                mLivePanel.SetShouldGetTouch(true);
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // FIXME sunt in UI thread
            // UNUSED
        }
    }
	
    /*
     * AsyncTask pentru Snapshot/Email
	 */

    private class SavingOperationRutine extends AsyncTask<String, Void, Boolean> {
        /**
         * These mode strings are the same ones backgroudWorkHandler passes to execute(), and
         * onPostExecute compares against them.
         */
        public final String SNAPSHOT = "SNAPSHOT";
        public final String SEND_EMAIL = "SENDEMAIL";
        String mSavingOperationStyle;
        File file;
        /**
         * This becomes true only after the JPEG has been written and inserted into MediaStore. The
         * finally block and the return value both depend on it.
         */
        boolean executionResult = false;

        @Override
        protected void onPreExecute() {
            // FIXME sunt in UI thread
            // UNUSED
        }

        protected Boolean doInBackground(String... params) {


            // params[0] is the mode string, kept for onPostExecute.
            mSavingOperationStyle = params[0];
            int permissionState;
            // PERMISSION_GRANTED means write access is granted, and PERMISSION_DENIED reports an
            // error. Any other value ends with no toast and a false result.
            permissionState = MainActivity.GetWeakRef().requestWriteStoragePermission();
            // Saving writes to a Talrevex folder under external storage, so it runs only after
            // write permission is granted.
            if (permissionState == MainActivity.PERMISSION_GRANTED) {//Access to storage given
                try {
                    //create folder Talrevex on SdCard
                    File extStore = new File(Environment.getExternalStorageDirectory(), "Talrevex");
                    // The folder is created when missing. Only if that fails is a failure reported
                    // and nothing saved.
                    if (!extStore.exists() && !extStore.isDirectory() && !extStore.mkdir()) {
                        // The folder could not be created, so an error toast is posted and
                        // executionResult stays false.
                        backgroudWorkHandler.sendEmptyMessage(LiveViewController.BackgroundWorkActionType.NEGATIVE_NOTIFICATION.ordinal());
                    } else {
                        //Get current frame.
                        ViewCameraItem selectedItem = mLivePanel.GetSelectedViewCameraItem();

                        Camera camera = null;
                        // The camera comes from the live panel's selected item, not from
                        // singleCam.
                        if (selectedItem != null) {
                            camera = selectedItem.GetCamera();
                        }

                        // A missing camera, a camera in communication error or a camera with no
                        // picture yet ends with a false result and no toast.
                        if (camera != null && !camera.isComError()) {

                            // The file name is "pic_", the camera name, "_", a DATE_NORMAL
                            // timestamp and ".jpg". A camera named Gate gives
                            // pic_Gate_<timestamp>.jpg.
                            String path = extStore.getAbsolutePath();
                            String fileName = "pic_" + camera.getmCameraName() + "_"
                                    + TimeStampUtility.GetDateNowAsString(
                                    TimeStampUtility.SupportedDateFormat.DATE_NORMAL) + ".jpg";
                            // With no frame copy available, no file is created and the task
                            // returns false without a toast.
                            Bitmap currentFrame = camera.GetFrameForCopy();

                            if (currentFrame != null) {
                                file = new File(path, fileName);
                                // createNewFile only returns false for an existing file; the
                                // FileOutputStream below then writes the file from the start.
                                file.createNewFile();
                                OutputStream outStream = new FileOutputStream(file);
                    /*
                     * Calendar object is used to set picture's properties
                     * correctly
                     */
                                Calendar cal = Calendar.getInstance();
                                // The frame is written as JPEG at quality 100, the highest value
                                // Bitmap.compress accepts.
                                currentFrame.compress(Bitmap.CompressFormat.JPEG,
                                        100, outStream);
                                outStream.flush();
                                outStream.close();
                                // set image content values
                                ContentValues image = new ContentValues(7);
                                // The row is inserted into the external images table, with SIZE
                                // read after the stream is closed so it reflects the written
                                // bytes, and DATA holding the absolute path.
                                image.put(MediaStore.Images.Media.TITLE,
                                        fileName);
                                image.put(MediaStore.Images.Media.DISPLAY_NAME,
                                        fileName);
                                image.put(MediaStore.Images.Media.DATE_TAKEN,
                                                cal.getTimeInMillis());
                                image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                image.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                                image.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                                image.put(MediaStore.Images.Media.SIZE, file.length());
                                getContentResolver()
                                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                image);


                            // The success toast is posted only after the MediaStore insert, and
                            // executionResult is set right after it.
                            backgroudWorkHandler.sendEmptyMessage(LiveViewController.BackgroundWorkActionType.POSITIVE_NOTIFICATION.ordinal());
                            //Daca s-a putut salva.Sau bitmap-ul exista. Operatia a reusit.
                            executionResult = true;
                            }
                        }
                    }
                } catch (FileNotFoundException e) {

                    // An I/O failure posts the error toast and returns false. The finally block
                    // still runs, but it does nothing because executionResult is still false.
                    backgroudWorkHandler.sendEmptyMessage(LiveViewController.BackgroundWorkActionType.NEGATIVE_NOTIFICATION.ordinal());
                    return false;
                } catch (IOException e) {

                    backgroudWorkHandler.sendEmptyMessage(LiveViewController.BackgroundWorkActionType.NEGATIVE_NOTIFICATION.ordinal());
                    return false;
                } finally {
                    if (executionResult) {
                        // After a successful save, a media scan broadcast is sent for a file URI
                        // of the external storage root, not for the single saved file.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.parse("file://"
                                + Environment.getExternalStorageDirectory()));
                        sendBroadcast(intent);
                    }
                }
            } else if (permissionState == MainActivity.PERMISSION_DENIED) {
                // A denied permission gets an error toast. Any other state returns false silently.
                backgroudWorkHandler.sendEmptyMessage(LiveViewController.BackgroundWorkActionType.NEGATIVE_NOTIFICATION.ordinal());
            }
            return executionResult;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // FIXME sunt in UI thread
            // UNUSED
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // FIXME sunt in UI thread
            //devine UI update
            mProgressSaving.dismiss();

            if (result) {
                // The email step follows only a successful save in SENDEMAIL mode, and it reuses
                // the file that doInBackground wrote.
                if (mSavingOperationStyle.equals(SEND_EMAIL)) {
                    //facem preapre la rapid email
                    Camera camera = mLivePanel.GetSelectedViewCameraItem().GetCamera();

                    if (camera != null) {
                        // The intent is built only when the camera's owning server is connected,
                        // because the subject line uses that server's mELocalName.
                        EServer curentServer = camera.getOwningServer();
                        if (curentServer != null && curentServer.getIsServerConnect()) {
                            String theCamera = camera.getmCameraName();


                            String subject = getString(R.string.TxtSubjectMail) + " " + curentServer.mELocalName;
                            // The body joins the localised camera label, the camera name, the date
                            // label and a fresh DATE_NORMAL timestamp, each separated by a space.
                            String body = getString(R.string.TxtCameraNameMail)
                                    + " "
                                    + theCamera
                                    + " "
                                    + getString(R.string.TxtDateMail)
                                    + " "
                                    + TimeStampUtility
                                    .GetDateNowAsString(TimeStampUtility.SupportedDateFormat.DATE_NORMAL);

                            // create ACTION_SEND intent
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);

                            // set item attributes
                            emailIntent.setType("image/jpeg");
                            // The saved JPEG is attached as a content URI from FileProvider under
                            // the com.talrevex.main.fileprovider authority, which the receiving
                            // app reads through EXTRA_STREAM.
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
							/*
							 * File Export
							 */
                            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(AppDelegate.getAppContext(),"com.talrevex.main.fileprovider", file));

                            // start email intent
                            startActivity(emailIntent);

                        }
                    }

                }
            }

            // The file and mode are cleared once the task is done, so the finished task keeps no
            // reference to them.
            if (file != null) {
                file = null;
            }
            mSavingOperationStyle = null;
        }

    }

}
