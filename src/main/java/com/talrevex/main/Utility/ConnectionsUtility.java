/*
 * Reports which network the device is connected through, asking the system ConnectivityManager
 * through the application context from AppDelegate; Wi-Fi wins, then mobile, otherwise null.
 */
package com.talrevex.main.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrevex.main.AppDelegate;

public class ConnectionsUtility {

	public enum ConnectionType{
		TYPE_WIFI,
		TYPE_MOBILE
	}
	
	public static ConnectionType CheckConnectionType(){
		ConnectivityManager cm = (ConnectivityManager) AppDelegate.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Checked first, so a device connected on both networks reports TYPE_WIFI.
		if (wifiNetwork.isConnected()) {
			return ConnectionType.TYPE_WIFI;
		}

		// A device without a mobile radio has no mobile network info.
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			return ConnectionType.TYPE_MOBILE;
		}
				
		// Neither network is connected; callers must handle null.
		return null;
	}
	
}
