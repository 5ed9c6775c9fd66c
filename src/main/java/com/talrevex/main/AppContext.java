/*
 * Holds the process-wide application and user settings behind a lazily created single instance;
 * the first getInstance call builds both and loads the settings file.
 */
package com.talrevex.main;

import com.talrevex.main.Configuration.AppSettings;
import com.talrevex.main.Configuration.UserSettings;

public class AppContext {

	private static AppContext instance = null;
	private AppSettings mAppSettings;
	private UserSettings mUserSettings;

	/*** Public Methods ***/
	public static AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}

	/**
	 * Protected so callers go through getInstance; the settings file is loaded here, once for each
	 * instance, before the user settings exist.
	 */
	protected AppContext() {
		this.mAppSettings = new AppSettings();
        this.mAppSettings.LoadSettingsFile();
		this.mUserSettings = new UserSettings();
	}

	public AppSettings getmAppSettings() {
		return mAppSettings;
	}

	public void setmAppSettings(AppSettings mAppSettings) {
		this.mAppSettings = mAppSettings;
	}

	public UserSettings getmUserSettings() {
		return mUserSettings;
	}

	public void setmUserSettings(UserSettings mUserSettings) {
		this.mUserSettings = mUserSettings;
	}
}
