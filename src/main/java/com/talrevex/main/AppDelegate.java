/*
 * Application subclass that records the application context, the version name and a display
 * density bucket at start, and tracks whether the app is in the foreground with a shared counter.
 * Each incrementCount and decrementCount call moves the counter; the 0-to-1 and 1-to-0 transitions
 * set the flags and broadcast foreground or background notifications through ObservationManager,
 * to which observers subscribe with RegisterObserverForAppDelegate. The keep-screen-on helpers act
 * only when the user's stay-awake setting is on.
 */
package com.talrevex.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.WindowManager;

import com.talrevex.main.Communication.MainCommunication;
import com.talrevex.main.Utility.ObservationManager;

import java.util.Observer;

public class AppDelegate extends Application {
	
	private static Context context;
	private static int mDispalyDensity;
	
	// Counter Members
    private static int count = 0;
    
    private static boolean DidEnterBackground	= false;
    private static boolean DidEnterForeground	= false;
    
    public static String APP_VERSION;
    public static final String packageName = BuildConfig.APPLICATION_ID;

    
    // Notification
    final static String APPDIDENTERFOREGROUND = "AppDidForeground";
    final static String APPDIDENTERBACKGROUND = "AppDidBackground";
    
    
    /*** Public Methods ***/
    public static Context getAppContext() {
        return AppDelegate.context;
    }
    
    public static boolean isEnterBackground() {
    	return DidEnterBackground;
    }
    
    public static boolean isEnterForeground() {
    	return DidEnterForeground;
    }

    public static int GetDisplayDensity(){
        return mDispalyDensity;
    }

	/*** Overridden Methods ***/
	@Override
    public void onCreate() {
        super.onCreate();
        AppDelegate.context = getApplicationContext();
        
        try {
            // Reads the version name of the installed package; if the package cannot be found, the
            // string resource is used instead.
            PackageInfo pInfo = AppDelegate.context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            APP_VERSION = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	APP_VERSION = getString(R.string.app_version);
        	e.printStackTrace();
        }

        // Created in onCreate on the main thread, so this handler posts to the main looper.
        MainCommunication.closeAuxSocketHandler = new Handler();

        // 1 for densities up to 1.5, otherwise 2
        mDispalyDensity = getResources().getDisplayMetrics().density <= 1.5 ? 1 : 2;

    }
	 
	/**
	 * Example: the first call moves the count from 0 to 1, sets the foreground flag and notifies;
	 * a second call makes it 2 and clears DidEnterForeground, so isEnterForeground is true only
	 * right after a 0-to-1 transition.
	 */
	public static void incrementCount() { 
        count++; 
        if(count == 1) { 
            //Did enter foreground 
            DidEnterForeground = true; 
            DidEnterBackground = false;

            // WILL ENTERFOREGROUND
            AppWillEnterForegrund();
        }else { 
             //No transient from backgrond to foregrond 
             DidEnterForeground = false; 
        } 
    }

	/**
	 * Only the drop to 0 notifies; DidEnterBackground then stays true until the next increment
	 * back to 1.
	 */
	public static void decrementCount() {
        count--; 
        if(count == 0) { 
            // Did enter background 
            DidEnterBackground = true; 
            DidEnterForeground = false;
            //WILL ENTER BACKGROUND
            AppWillEnterBackground();
        } 
    }

    public static void TurnStayAwakeON (Activity activity){
        // When the stay-awake setting is off, the window's flags are left as they are.
        if (AppContext.getInstance().getmUserSettings().mStayAwake())
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void TurnStayAwakeOFF (Activity activity){
        if (AppContext.getInstance().getmUserSettings().mStayAwake())
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void AppWillEnterForegrund() {
        ObservationManager notificationMgr = ObservationManager.getInstance();
        // Observers receive the notification with null data.
        notificationMgr.NotifyObserver(APPDIDENTERFOREGROUND, null);
    }

    public static void AppWillEnterBackground() {
        ObservationManager notificationMgr = ObservationManager.getInstance();
        notificationMgr.NotifyObserver(APPDIDENTERBACKGROUND, null);
    }

    // Register Observer for Backgrounds and Foregrounds
    public static void RegisterObserverForAppDelegate(Observer observer)
    {
        // The same observer is registered for both names; UnregisterObserverForAppDelegate removes
        // the same pair.
        ObservationManager notificationMgr = ObservationManager.getInstance();
        notificationMgr.AddObserver(APPDIDENTERBACKGROUND, observer);
        notificationMgr.AddObserver(APPDIDENTERFOREGROUND, observer);
    }

    public static void UnregisterObserverForAppDelegate(Observer observer)
    {
        ObservationManager notificationMgr = ObservationManager.getInstance();
        notificationMgr.RemoveObserver(APPDIDENTERBACKGROUND, observer);
        notificationMgr.RemoveObserver(APPDIDENTERFOREGROUND, observer);
    }
}
