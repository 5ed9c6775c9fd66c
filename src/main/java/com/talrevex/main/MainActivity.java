/*
 * Hosts five tabs, each filled by its own activity started from an intent, and turns alarm and
 * privilege notifications from ObservationManager into updates of the tab bar. update() may run on
 * any thread, so it only posts messages to backgroudWorkHandler, which runs on the main thread: 1
 * refreshes the alarms tab icon through NotifyOnScreen, 2 flips that icon for blinking, and 3
 * shows or hides a tab. Blinking is a chain of one-shot onTimeTick tasks on mBlinkTimer,
 * controlled by flags that NotifyOnScreen sets. onCreate starts a fresh log file before writing to
 * it and registers three observer names, which onDestroy removes again.
 */
package com.talrevex.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevex.main.Utility.ExecutorPoolDispatcher;
import com.talrevex.main.Utility.ObservationManager;
import com.talrevex.main.Utility.QuickProgressManager;
import com.talrevex.main.Utility.QuickToastManager;
import com.talrevex.main.Utility.TimeStampUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TabActivity implements Observer
{
    static final String SPEC_TAB_SERVER = "Talrevex_Server";
    static final String SPEC_TAB_LIVE = "Live_Panel";
    static final String SPEC_TAB_ALARM = "Alarms";
    static final String SPEC_TAB_PLAYER = "Player";
    static final String SPEC_TAB_SETTINGS = "Settings";
    
    /**
     * Set from the second alarm-state value in NotifyOnScreen and read by onTimeTick on the timer
     * thread to decide whether to schedule another tick; onDestroy clears it to end the chain.
     */
    boolean shouldBlinkNotification;
    /**
     * While true, every tick posts message 2 so the alarms icon flips; NotifyOnScreen sets it from
     * the first alarm-state value.
     */
    boolean shouldShowNotification;
    
    /**
     * Delay in milliseconds before each one-shot tick, so the icon changes once per second and a
     * full on/off cycle takes 2000 ms.
     */
    int  Blinck_Timer_Time = 1000;
    /**
     * 0 means the next message 2 shows the active-alarm icon, 1 means it restores the normal
     * alarms icon.
     */
    int  blinkTag;
    
    /**
     * Request code sent with the storage permission request, so the answer can be matched to it.
     */
    private final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    public static final int  PERMISSION_DENIED = -1;
    /**
     * Returned when the system dialog has been started and the user's answer will only arrive
     * later, asynchronously.
     */
    public static final int  PERMISSION_PENDING = 0;
    public static final int  PERMISSION_GRANTED = 1;
    
    /**
     * Non-null while a blink chain is running; NotifyOnScreen checks it for null so it does not
     * start a second chain.
     */
    Timer mBlinkTimer;
    
    Toast mQuickToast;
    /**
     * Icon view of the alarms tab, found in onCreate; message 2 and NotifyOnScreen swap its
     * drawable.
     */
    ImageView mTabImage;
    TabHost tabHost;
    
    /**
     * Static, so one panel is shared by every instance and by callers of GetPanel; replaced by
     * InitializeParameter or SetPanel.
     */
    static Panel mPanel;
    
    /**
     * Weak so that this static does not keep a destroyed activity alive; after the activity is
     * collected GetWeakRef returns null.
     */
    static WeakReference<MainActivity> mThis;
    
    /**
     * Runs on the Timer's background thread, so it touches no view itself and posts messages to
     * backgroudWorkHandler instead.
     */
    private class onTimeTick extends TimerTask
    {
        @Override
        public void run() {
            
            if (shouldShowNotification)
            {
                backgroudWorkHandler.sendEmptyMessage(2);
            }
            if (shouldBlinkNotification)
            {
                if (mBlinkTimer ==null)
                {
                    mBlinkTimer = new Timer();
                }
                // A TimerTask can be scheduled only once, so every tick schedules a new instance;
                // this gives one tick per Blinck_Timer_Time while blinking stays on.
                mBlinkTimer.schedule(new onTimeTick(), Blinck_Timer_Time);
                
            }
            else
            {
                mBlinkTimer.cancel();
                mBlinkTimer.purge();
                mBlinkTimer = null;
                // The switch above may have left the blink's off icon; message 1 shows the steady one.
                backgroudWorkHandler.sendEmptyMessage(1);
            }
        }
    }
    
    public Panel GetPanel()
    {
        return mPanel;
    }
    
    public void SetPanel(Panel iPanel)
    {
        mPanel = iPanel;
    }
    
    // Returns the activity held by the static weak reference
    public static MainActivity GetWeakRef()
    {
        return mThis.get();
    }
    
    /**
     * Returns PERMISSION_GRANTED at once if the permission is already held; otherwise it starts
     * the system request and returns PERMISSION_PENDING.
     */
    public int requestWriteStoragePermission() {
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            
            // No explanation needed, we can request the permission.
            
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
            return PERMISSION_PENDING;
        }
        return PERMISSION_GRANTED;
    }
    
    /**
     * The dialog only explains; the request itself is made when the user presses OK.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }
    
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }
    
    File logFile;
    boolean logEnabled = false;
    
    /**
     * Keeps one earlier log: an existing Logs_file.txt is renamed to Logs_file1.txt and an empty
     * Logs_file.txt is created. If the directory or the file cannot be made, logEnabled is false
     * and appendLog writes to logcat only.
     */
    private void initLog()
    {
        File appDir = new File(getExternalFilesDir(null).getAbsolutePath(), "Log");
        File file = null;
        
        if ((!appDir.exists()) && (!appDir.mkdir())) { // <-- try to make it; if fails, end
            logEnabled = false;
            Log.e("appendLog", "Cannot create directory: " + appDir.getAbsolutePath());
            return ;
        }
        
        file = new File(appDir.getAbsolutePath(), "Logs_file.txt");
        
        if (!file.exists())
        { // <-- if file don't exist - create it
            try
            {
                file.createNewFile();
            }
            catch (IOException io)
            {
                logEnabled = false;
                Log.e("appendLog", io.getMessage());
                io.printStackTrace();
                return ;
            }
        }
        else
        {// <-- if the file exist - rename it, create new file
            File previousLog = new File(appDir.getAbsolutePath(), "Logs_file1.txt");
            try
            {
                file.renameTo(previousLog);
                file.createNewFile();
            }
            catch (IOException io)
            {
                logEnabled = false;
                Log.e("appendLog", io.getMessage());
                io.printStackTrace();
                return ;
            }
        }
        
        // logFile is set only once the file exists, and logEnabled only with it, so appendLog
        // never writes before this point.
        logFile = file;
        logEnabled = true;
    }
    
    /**
     * Always writes to logcat, and also to the file once initLog has succeeded. The file is opened
     * in append mode and closed on every call, so each entry is on disk at once; for example, tag
     * "MainActivity.onCreate" with text "Initialize new log file" gives "<date>
     * MainActivity.onCreate() - Initialize new log file". A write error is logged and dropped.
     */
    public void appendLog(String tag, String text)
    {
        Log.d(tag, TimeStampUtility.GetDateNow().toLocaleString() + " " + text);
        if (!logEnabled) return ;
        
        String entry = TimeStampUtility.GetDateNow().toLocaleString() + " " + tag + "()" + " - " + text;
        
        try
        {
            // BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(entry);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            Log.e("appendLog", e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces the static panel with a new one that fills its parent, so every user of GetPanel
     * gets the new panel.
     */
    public void InitializeParameter(Context context)
    {
        mPanel = new Panel(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        
        mPanel.setLayoutParams(lp);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        
        // initLog must run before the first appendLog, or this entry would only reach logcat.
        initLog();
        appendLog("MainActivity.onCreate", "Initialize new log file");
        
        mThis = new WeakReference<MainActivity>(this);
        
        AppContext currentContext = AppContext.getInstance();
        
        // Both managers keep this activity as their context, so they are set up before any tab
        // activity can use them.
        QuickToastManager.InitilaizeWithContext(this);
        QuickProgressManager.InitilaizeWithContext(this);
        
        setContentView(R.layout.activity_main);
        
        Resources tabResources = getResources();
        
        tabHost = getTabHost();
        // The tag of each tab is its SPEC_TAB_* constant, and tabs are added in the order server
        // 0, live 1, alarms 2, player 3, settings 4; the indices below and in update() depend on
        // this order.
        Intent intent = new Intent().setClass(this, ConfViewController.class);
        
        TabHost.TabSpec spec = tabHost.newTabSpec(SPEC_TAB_SERVER).setIndicator(getString(R.string.tab_talrevex_servers),
                tabResources.getDrawable(R.drawable.tab_ethirisserver)).setContent(intent);
        
        tabHost.addTab(spec);
        
        // Do the same for the other tabs
        intent = new Intent().setClass(this, LiveViewController.class);
        spec = tabHost.newTabSpec(SPEC_TAB_LIVE).setIndicator(getString(R.string.tab_live_panel),
                tabResources.getDrawable(R.drawable.tab_livedockpanel)).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, AlarmsPanelViewController.class);
        spec = tabHost.newTabSpec(SPEC_TAB_ALARM).setIndicator(getString(R.string.tab_alarms_panel),
                tabResources.getDrawable(R.drawable.tab_alarmspanel)).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, PlayerViewController.class);
        spec = tabHost.newTabSpec(SPEC_TAB_PLAYER).setIndicator(getString(R.string.tab_player),
                tabResources.getDrawable(R.drawable.tab_playerpanel)).setContent(intent);
        tabHost.addTab(spec);
        
        
        intent = new Intent().setClass(this, SettingsViewController.class);
        spec = tabHost.newTabSpec(SPEC_TAB_SETTINGS).setIndicator(getString(R.string.tab_settings),
                tabResources.getDrawable(R.drawable.tab_settingspanel)).setContent(intent);
        tabHost.addTab(spec);
        
        //get the tab
        TabWidget widget = (TabWidget) findViewById(android.R.id.tabs);
        // Child 2 is the alarms tab; the first child of its indicator is used as the icon that the
        // blink code swaps.
        ViewGroup vg = (ViewGroup) widget.getChildAt(2);
        mTabImage = (ImageView) vg.getChildAt(0);
        //getting the separate ImageView from the Tab
        
        
        //hidding the tabs that we don't need
        if (currentContext.getmAppSettings().getmServers().isAServerConnect()
            &&
            !currentContext.getmAppSettings()
                           .getmServers()
                           .getmGlobalPrivileges()
                           .isClientShowAlarmList())
        {
            widget.getChildAt(2).setVisibility(View.GONE);
        }
        if (currentContext.getmAppSettings().getmServers().isAServerConnect()
            &&
            !currentContext.getmAppSettings()
                           .getmServers()
                           .getmGlobalPrivileges()
                           .isClientShowPlayer())
        {
            widget.getChildAt(3).setVisibility(View.GONE);
        }
        
        //there could be some servers that as been added during loading the app settings so we
        //need to make sure theirs views have been updated
        currentContext.getmAppSettings().getmServers().UpdateMissingViews();
        
        // These three names must match the RemoveObserver calls in onDestroy and the keys checked
        // in update().
        ObservationManager notificationMgr = ObservationManager.getInstance();
        notificationMgr.AddObserver("AlarmGroupStatusNotification", this);
        notificationMgr.AddObserver("ActiveAlarmsNotification", this);
        ObservationManager.getInstance().AddObserver("PrivilegesNotification", this);
        
        //Setup the dispatcher in order to ask from it to run specific task on background.
        ExecutorPoolDispatcher.Dispatcher();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Paired with decrementCount in onStop, so the count goes up by one for each started
        // activity; NewServerViewController does the same.
        AppDelegate.incrementCount();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        AppDelegate.decrementCount();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Must remove the same observer names that onCreate added, and end the blinking.
        ObservationManager notificationMgr = ObservationManager.getInstance();
        notificationMgr.RemoveObserver("AlarmGroupStatusNotification", this);
        notificationMgr.RemoveObserver("ActiveAlarmsNotification", this);
        notificationMgr.RemoveObserver("PrivilegesNotification", this);
        // With the flag cleared, a tick that is already running does not schedule another one, and
        // cancel drops any tick still pending.
        shouldBlinkNotification = false;
        if (mBlinkTimer != null)
            mBlinkTimer.cancel();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    /**
     * Created during construction on the main thread, so handleMessage runs there and may change
     * views. Codes: 1 refreshes the indicator, 2 flips the blink icon, 3 shows or hides the tab
     * whose child index is in arg1.
     */
    Handler backgroudWorkHandler = new Handler() {
        public void handleMessage(Message msg) {
            
            switch (msg.what)
            {
                case 1:
                    //need to make sure the blink with the alarm on screen
                    NotifyOnScreen();
                    break;
                case 2:
                    // For example, with blinkTag 0 the active icon is shown and blinkTag becomes
                    // 1; the next tick restores the normal icon and sets it back to 0.
                    if (blinkTag == 0)
                    {
                        mTabImage.setImageResource(R.drawable.active_alarm_notifycation_icon);
                        blinkTag = 1;
                    }
                    else
                    {
                        mTabImage.setImageResource(R.drawable.tab_alarmspanel);
                        blinkTag = 0;
                    }
                    break;
                case 3:
                    // arg2 0 hides the tab, and any other value shows it.
                    if (msg.arg2 == 0)
                    {
                        DisableTab(msg.arg1, false);
                    }
                    else
                    {
                        DisableTab(msg.arg1, true);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * tabIndex is a child index of the tab widget, not a tab tag. show true makes the tab
     * visible.
     */
    private void DisableTab(int tabIndex, boolean show)
    {
        TabWidget widget = this.getTabWidget();
        
        if (show)
        {
            widget.getChildAt(tabIndex).setVisibility(View.VISIBLE);
        }
        else
        {
            widget.getChildAt(tabIndex).setVisibility(View.GONE);
        }
    }
    
    /**
     * May be called from any thread; the toast is built later on the main thread by ToastHandler.
     * A simple toast carries only text (what 1); otherwise arg1 carries the success or error icon
     * (what 2). duration is passed to Toast unchanged.
     */
    public void ShowQuickToastNotification(final String message, final boolean isSuccess,
                                           final boolean Simple, final int duration)
    {
        if (Simple)
        {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg2 = duration;
            msg.obj = message;
            ToastHandler.sendMessage(msg);
        }
        else
        {
            int icon = isSuccess ?  R.drawable.success : R.drawable.error;
            
            Message msg = Message.obtain();
            msg.what = 2;
            msg.arg1 = icon;
            msg.arg2 = duration;
            msg.obj = message;
            ToastHandler.sendMessage(msg);
        }
    }
    
    Handler ToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Any code other than 1 is shown as an icon toast.
            if (msg.what == 1)
            {
                ShowSimpleToastNotification((String) msg.obj, msg.arg2);
            }
            else
            {
                ShowIconToastNotification(msg.arg1, (String) msg.obj, msg.arg2);
            }
        }
    };
    
    /**
     * Each call builds a new toast from the custom layout and keeps only the latest one in
     * mQuickToast.
     */
    private void ShowIconToastNotification(int icon, String msg, int duration)
    {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup)findViewById(R.id.toast_icon_layout_root));
        
        ImageView image = (ImageView) layout.findViewById(R.id.imageViewCustomToast);
        TextView text = (TextView)layout.findViewById(R.id.textViewCustomToast);
        image.setImageResource(icon);
        text.setText(msg);
   
        mQuickToast = new Toast(getBaseContext());

        mQuickToast.setView(layout);
        mQuickToast.setDuration(duration);
        mQuickToast.show();
    }
    
    private void ShowSimpleToastNotification(String msg, int duration)
    {
        mQuickToast = Toast.makeText(getApplicationContext(), msg,duration);
        mQuickToast.show();
    }
    
    /**
     * The alarm state is a pair (show indicator, blink). With (true, false) the active icon is set
     * and stays steady; with (true, true) and no chain running, the icon is set and a tick is
     * scheduled 1000 ms later; with (false, false) the normal icon returns, and a running chain
     * sees the cleared flag on its next tick and posts message 1.
     */
    public void NotifyOnScreen()
    {
        Pair<Boolean, Boolean> values = AppContext.getInstance().getmAppSettings().getmServers().getAlarmState();
        boolean shouldUpdateAlarmIndicator = values.first;
        
        // While blinking, the icon belongs to the blink chain, so it is not set here.
        if (!shouldBlinkNotification && shouldUpdateAlarmIndicator)
        {
            mTabImage.setImageResource(R.drawable.active_alarm_notifycation_icon);
        }
        shouldShowNotification = shouldUpdateAlarmIndicator;
        
        
        if (!shouldShowNotification)
        {
            mTabImage.setImageResource(R.drawable.tab_alarmspanel);
        }
        
        
        boolean shouldBlinkAlarmIndicator = values.second;
        
        // The chain is started only if none is running and blinking was off before; the flag is
        // updated afterwards, so the first tick sees the new value.
        if ((mBlinkTimer == null ) && !shouldBlinkNotification && shouldBlinkAlarmIndicator)
        {
            mBlinkTimer = new Timer();
            mBlinkTimer.schedule(new onTimeTick(), Blinck_Timer_Time);
        }
        shouldBlinkNotification = shouldBlinkAlarmIndicator;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        // data is expected to be a map keyed by notification name; its thread is the notifier's,
        // so all view work is forwarded through the handler.
        HashMap<String, Object> inputResult = (HashMap<String, Object>) data;
        
        if (inputResult.containsKey("AlarmGroupStatusNotification") || inputResult.containsKey("ActiveAlarmsNotification"))
        {
            
            Message msg = Message.obtain();
            msg.what = 1;
            backgroudWorkHandler.sendMessage(msg);
            
        }
        
        
        if (inputResult.containsKey("PrivilegesNotification"))
        {
            HashMap<String, Boolean> resutl = (HashMap<String, Boolean>) inputResult.get("PrivilegesNotification");
            
            // Each privilege key gets its own message. For example, {"ClientShowPlayer": false}
            // gives what 3, arg1 3 and arg2 0, and the player tab is hidden. A key that matches
            // neither name leaves what at 0, which the handler ignores.
            for (String key : resutl.keySet())
            {
                Message message = Message.obtain();
                
                if (key.contains("ClientShowAlarmList"))
                {
                    message.what = 3;
                    message.arg1 = 2;
                    if (resutl.get(key))
                    {
                        message.arg2 = 1;
                    }
                    else
                    {
                        message.arg2 = 0;
                    }
                }
                if (key.contains("ClientShowPlayer"))
                {
                    message.what = 3;
                    message.arg1 = 3;
                    if (resutl.get(key))
                    {
                        message.arg2 = 1;
                    }
                    else
                    {
                        message.arg2 = 0;
                    }
                }
                
                backgroudWorkHandler.sendMessage(message);
            }
        }
        
       
    }
}
