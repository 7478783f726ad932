/*
 * Plain stand-in for the maker's push library (push is not rebuilt): it logs the sender id and
 * register URL it is given and never contacts a push service.
 */
package it.gear.gcm;

import android.app.Activity;
import android.util.Log;

public class GearGcmManager {
	private static GearGcmManager instance;
	private String senderId;

	public static GearGcmManager getInstance() {
		if (instance == null) instance = new GearGcmManager();
		return instance;
	}

	public void takeOffWithSenderID(Activity activity, String senderId, String registerUrl) {
		this.senderId = senderId;
		Log.i("GearGcmManager", "push registration for " + senderId + " at " + registerUrl + " (stand-in: not sent)");
	}

	public void resumeFlight() {
		Log.i("GearGcmManager", "resume " + senderId);
	}
}
