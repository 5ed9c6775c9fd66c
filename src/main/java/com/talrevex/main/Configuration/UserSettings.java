/*
 * Reads and writes user preferences, each getter returning a fixed default when its key has never
 * been stored, so a fresh install reads, for example, a WiFi frame rate of 14 and a 3G frame rate
 * of 9. Construction opens the preference file from the application context and then forces the
 * optimizer flag to true. Getters and Update methods are independent; nothing needs to be called
 * first except the constructor.
 */
package com.talrevex.main.Configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrevex.main.AppContext;
import com.talrevex.main.AppDelegate;

/**
 * Wraps the private SharedPreferences file EMUSERPREF (MODE_PRIVATE). Each Update method writes one key
 * and commits it straight away.
 */
public class UserSettings {

	/**
	 * These strings are the keys on disk; renaming one leaves values stored under the old key
	 * unreachable, so its getter falls back to its default.
	 */
	private final String USER_PREFERENS = "EMUSERPREF";
	private final String MASTERCREDENTIALS = "EMMASTERCREDENTIALS";
	private final String USERNAME = "EMUSERNAME";
	private final String PASSWORD = "EMPASSWORD";
	private final String OPTIMIZER = "EMOPTIMIZER";
	private final String FRAMERATEWIFI = "EMFRAMERATEWIFI";
	private final String FRAMERATE3G = "EMFRAMERATE3G";
	private final String QUALITYWIFI = "EMQUALITYWIFI";
	private final String QUALITY3G = "EMQUALITY3G";
	private final String PTZSENSIBILITY = "EMPTZSENSIBILITY";
	private final String PTZTRANSPARENCY = "EMPTZTRANSPARENCY";
	private final String SHOWCAMERANAME = "EMSHOWCAMERANAME";
	private final String SHOWFPS = "EMSHOWFPS";
	private final String STAYAWAKE = "EMSTAYAWAKE";
	private final String HIDETABSINLANDSCAPE = "EMHIDETABSINLANDSCAPE";
	
	AppContext mContext;
	SharedPreferences mPreferences;
	

	public UserSettings() {
		
		// All reads and writes below go through this one SharedPreferences instance, so values
		// written by any Update method are seen by the matching getter.
		mPreferences = AppDelegate.getAppContext().getSharedPreferences(USER_PREFERENS, Context.MODE_PRIVATE);
		
		// Runs on every construction, so after a UserSettings is created the OPTIMIZER key reads
		// true even if false had been stored.
		checkOptimizer();
	}
	
	public void generateSettingsZero() {
		

	}
	
	
	public void readUserSettings() {
		

	}
	public void saveUserSettings() {
		

	}
	
	public void UpdateMasteCredentials(boolean useMaster) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putBoolean(MASTERCREDENTIALS, useMaster); 
		// commit writes synchronously and returns whether it succeeded; the result is ignored
		// here, so a failed write goes unnoticed.
		editor.commit();
		
	}
	public void UpdateUsername(String user) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putString(USERNAME, user); 
		editor.commit();
	}
	public void UpdatePassword(String password) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putString(PASSWORD, password); 
		editor.commit();
	}
	public void UpdateOptimizer(boolean useOptimizer) {

	}

	public void UpdateFrameWiFi(int frameRate) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putInt(FRAMERATEWIFI, frameRate); 
		editor.commit();
	}
	
	public void UpdateFrame3G(int frameRate) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putInt(FRAMERATE3G, frameRate); 
		editor.commit();
	}
	
	public void UpdateQualityWiFi(int quality) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putInt(QUALITYWIFI, quality); 
		editor.commit();
	}
	
	public void UpdateQuality3G(int quality) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putInt(QUALITY3G, quality); 
		editor.commit();
	}
	
	public void UpdateShowCameraName(boolean show) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putBoolean(SHOWCAMERANAME, show); 
		editor.commit();
	}
	
	public void UpdateShowFPS(boolean show) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putBoolean(SHOWFPS, show); 
		editor.commit();
	}
	
	public void UpdateStayAwake(boolean stayAwake) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putBoolean(STAYAWAKE, stayAwake); 
		editor.commit();
	}
	
	public void UpdateHideTabsInLandscape(boolean hide) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putBoolean(HIDETABSINLANDSCAPE, hide); 
		editor.commit();
	}
	
	public void UpdatePTZSensibility(int sens) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putInt(PTZSENSIBILITY, sens); 
		editor.commit();
	}
	
	public void UpdatePTZTransparency(int trans) {
		SharedPreferences.Editor editor = mPreferences.edit(); 
		editor.putInt(PTZTRANSPARENCY, trans); 
		editor.commit();
	}
	
	/**
	 * Returns false until UpdateMasteCredentials has stored a value.
	 */
	public boolean useMasterCredentials() {
		return mPreferences.getBoolean(MASTERCREDENTIALS, false);
	}
	
	public String mUsername() {
		// An empty string, not null, means no username has been stored; mPassword follows the same
		// rule.
		return mPreferences.getString(USERNAME, "");
	}

	public String mPassword() {
		return mPreferences.getString(PASSWORD, "");
	}

	public boolean useOptimizer() {
		return mPreferences.getBoolean(OPTIMIZER, true);
	}
	
	public void checkOptimizer() {
		// A missing key reads as true here, so a fresh file is left unwritten; only an explicit
		// stored false triggers a write.
		if(!mPreferences.getBoolean(OPTIMIZER, true)) {
			SharedPreferences.Editor editor = mPreferences.edit(); 
			editor.putBoolean(OPTIMIZER, true); 
			editor.commit();
		}
	}
	
	public int mFrameWiFi() {
		return mPreferences.getInt(FRAMERATEWIFI, 14);
	}
	
	public int mFrame3G() {
		return mPreferences.getInt(FRAMERATE3G, 9);
	}
	
	public int mQualityWiFi() {
		// WiFi and 3G quality share the same default of 59 but are stored under separate keys, so
		// changing one leaves the other at its own value.
		return mPreferences.getInt(QUALITYWIFI, 59);
	}
	
	public int mQuality3G() {
		return mPreferences.getInt(QUALITY3G, 59);
	}
	
	public boolean mShowCameraName() {
		return mPreferences.getBoolean(SHOWCAMERANAME, true);
	}
	
	public boolean mShowFPS() {
		return mPreferences.getBoolean(SHOWFPS, false);
	}
	
	public int mPTZSensibility() {
		// Defaults to 100 when UpdatePTZSensibility has never run; transparency below defaults to
		// 39 by the same rule.
		return mPreferences.getInt(PTZSENSIBILITY, 100);
	}
	
	public int mPTZtransparancy() {
		return mPreferences.getInt(PTZTRANSPARENCY, 39);
	}
	
	public boolean mStayAwake() {
		return mPreferences.getBoolean(STAYAWAKE, false);
	}

	public boolean mHideTabsInLandscape() {
		// Unlike the other display flags except camera name, this one defaults to true, so tabs
		// are hidden in landscape until the user stores false.
		return mPreferences.getBoolean(HIDETABSINLANDSCAPE, true);
	}
	
	
}
