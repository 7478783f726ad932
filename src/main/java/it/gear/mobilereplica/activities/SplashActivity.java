/*
 * Shows a splash image chosen by screen size and runs the configuration copy. It then schedules
 * the controller's user data search after SPLASH_SCREEN_TIME_OUT. It also stores the start time,
 * sends an analytics start event, and can set up in-app purchases, each depending on resource
 * flags. The splash does not finish itself on a timer. It closes only when a CLOSE_ACTIVITY
 * broadcast arrives while it is started, because the receiver is registered in onStart and
 * unregistered in onStop.
 */
package it.gear.mobilereplica.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.tasks.CopyConfiguration;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

public class SplashActivity extends ActionBarActivity {

	protected boolean   active = true;
	
	/**
	 * Set only when use_easy_tracker is true, otherwise it stays null.
	 */
	protected EasyTracker startTracker = null;
	 
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		ImageView splash = (ImageView)findViewById(R.id.splash_image);
		
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		Log.i("---SPLASH---", " Width = "+width+" Height = "+height+" Density = "+getResources().getDisplayMetrics().density+" DensityDpi = "+getResources().getDisplayMetrics().densityDpi);
		
		// For example, 2048x1536 takes the first branch, 1440x900 takes the second, and 1280x800
		// keeps the image from the layout.
		if ((width > 1536) || (height > 1536)){
			splash.setImageResource(R.drawable.splash_2048_land);
		} else if (((width > 1280) && (width < 1537)) || ((height > 1280) && (height < 1537))){
			splash.setImageResource(R.drawable.splash_1536_land);
		}
		
		CopyConfiguration mCopyConfiguration = new CopyConfiguration(this);
		// The copy is started before the delayed user data search is scheduled.
		mCopyConfiguration.run();
		
		// The Handler is created on the main thread, so the search runs there with this activity
		// as context once the timeout has passed.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){			
			@Override
			public void run() {
				MobileReplicaController.getInstance().searchUserData(SplashActivity.this);
			}
		}, MRConstants.SPLASH_SCREEN_TIME_OUT);
		
		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// commit writes synchronously, so PauseTime is stored before onCreate continues.
		editor.putLong("PauseTime", System.currentTimeMillis());
		editor.commit();
		
		if (getResources().getBoolean(R.bool.use_easy_tracker)) {
			startTracker  = EasyTracker.getInstance(this);
			startTracker.send(MapBuilder
				     .createEvent(getString(R.string.ga_mobile_replica),     // Event category (required)
				                  getString(R.string.ga_start),  // Event action (required)
				                  getString(R.string.ga_start_msg),   // Event label
				                  null)            // Event value
				     .build()
				 );
		}
		
		if (getResources().getBoolean(R.bool.enable_inapp_purchase))
			PurchaseManager.setupIap(this,null,DataHolder.mPublicString,true);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//Register close activity receiver, on every start since onStop unregisters it
		registerReceiver(closeActivity, new IntentFilter("CLOSE_ACTIVITY"));
		if (getResources().getBoolean(R.bool.use_easy_tracker)) EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (getResources().getBoolean(R.bool.use_easy_tracker)) EasyTracker.getInstance(this).activityStop(this);
		// The field can be null after the receiver has fired. An unregister for a receiver that is
		// not registered throws, and that exception is swallowed.
		try		  { if (closeActivity != null) unregisterReceiver(closeActivity); }
		catch (Exception e) {}
	}
	
	/**
	 * Unregisters itself and clears the field before finishing, so the later onStop skips the
	 * unregister.
	 */
	private BroadcastReceiver closeActivity = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				unregisterReceiver(closeActivity);
				closeActivity = null;
			} catch (Exception e) {}
			SplashActivity.this.finish();
		}
	};
		
}
