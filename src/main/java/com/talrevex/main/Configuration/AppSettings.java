/*
 * Holds the server list and the XML settings parser, and sends settings reads and writes through
 * the parser, either on an AsyncTask background thread or directly on the caller's thread.
 */
package com.talrevex.main.Configuration;

import android.os.AsyncTask;

import com.talrevex.main.TalrevexServer.Servers;

public class AppSettings {
	Servers mServers = new Servers();
	SettingsXmlParser mParser = new SettingsXmlParser();

	public Servers getmServers() {
		return mServers;
	}

	public void setmServers(Servers mServers) {
		this.mServers = mServers;
	}

	public SettingsXmlParser getmParser() {
		return mParser;
	}

	public void setmParser(SettingsXmlParser mParser) {
		this.mParser = mParser;
	}

	/**
	 * Returns at once; the parser writes this object's settings later on a background thread.
	 */
	public void WriteSettings() {
		new WriteSettingsAsync().execute(this);
	}

	private class WriteSettingsAsync extends
			AsyncTask<AppSettings, Void, Void> {
		@Override
		protected Void doInBackground(AppSettings... allSettings) {
			for (AppSettings settings : allSettings) {
				mParser.WriteSettings(settings);
			}

			return null;
		}

	}

	public void GenerateSettingsZero() {
		mParser.WriteSettingsZero();
	}

	/**
	 * Returns before the settings are read, so values the parser sets are not there yet when it
	 * returns; LoadSettingsFile reads on the caller's thread instead.
	 */
	public void ReadSettings() {
		new ReadSettingsAsync().execute(this);
	}

	private class ReadSettingsAsync extends AsyncTask<AppSettings, Void, Void> {
		@Override
		protected Void doInBackground(AppSettings... allSettings) {
			for (AppSettings settings : allSettings) {
				mParser.ReadSettings(settings);
			}

			return null;
		}

	}

	public void LoadSettingsFile() {
		mParser.ReadSettings(this);
	}

	/**
	 * The page number is formatted as a decimal string, e.g. 3 becomes "3", and saved against the
	 * configuration server.
	 */
	public void SaveCurrentView(int pageNumber) {
		mParser.SaveCurrentView(String.format("%d", pageNumber),
				mServers.getmConfigurationServer());
	}

	public void RestoreCurrentView(int pageNumber) {
		mParser.RestoreCurrentView(String.format("%d", pageNumber),
				mServers.getmConfigurationServer());
	}
}
