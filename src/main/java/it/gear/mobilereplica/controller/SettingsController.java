/*
 * Answers connection questions from the system connectivity service. Both checks go through
 * getNetworkInfo, which yields null when the service or an active network is missing, and null
 * always reads as offline and not on Wi-Fi.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's connection state.
 */
public class SettingsController {

	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * True when the active connection is Wi-Fi.
	 */
	public static boolean wifiConnection(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
