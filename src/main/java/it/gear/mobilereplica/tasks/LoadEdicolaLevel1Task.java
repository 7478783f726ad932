/*
 * Loads the first-level newsstand product list in the background and then either opens the main
 * activity or reports to an optional callback. onPreExecute shows a progress dialog and cancels
 * the task when offline. doInBackground re-verifies the login if the session key is invalid,
 * fetches the products and, if in-app purchase is enabled, reconciles them with the store. It then
 * sorts the list and writes it to DataHolder. onPostExecute treats an empty result string as
 * success and any other string as an error message. State is shared through DataHolder statics
 * such as mUser, mEdicolaProducts, currentOrder and mShowGoogleError.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import it.gear.inappmanager.Purchase;
import it.gear.inappmanager.PurchaseManager;
import it.gear.inappmanager.SkuDetails;
import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.List;
import java.util.Vector;

/**
 * This class represents a task that is responsible for loading edicola level 1.
 */
public class LoadEdicolaLevel1Task extends AsyncTask<String, Void, String> {
	/**
	 * The catch block in onPostExecute casts this to Activity, so callers are expected to pass an
	 * Activity.
	 */
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Only used by verifyLogin when the stored session key is no longer valid.
	 */
	private String mPassword;
	/**
	 * Set when onPreExecute has already reported the missing connection, so onPostExecute does not
	 * report it a second time.
	 */
	private boolean connectivityDialogShown;
	/**
	 * Written by the store listener; true makes doInBackground fetch the products again.
	 */
	private boolean refreshEdicola = false;
	/**
	 * When null, errors appear as dialogs and success launches the main activity; otherwise both
	 * are routed to this callback.
	 */
	private Callbacks.EdicolaListener reloadEdicolaCallback;
	private MobileReplicaController mController;
	
	public LoadEdicolaLevel1Task(Context context, Callbacks.EdicolaListener reloadEdicolaCallback, String password) {
		this.context = context;
		this.connectivityDialogShown = false;
		this.reloadEdicolaCallback = reloadEdicolaCallback;
		this.mPassword = password;
		
		// Pressing back cancels the task before the normal dismissal.
		this.progressDialog = new ProgressDialog(context) {
		    public void onBackPressed() {
		        cancelTask();
		        super.onBackPressed();
		    }
		};
		
		// Cancelling the dialog stops the task, broadcasts CLOSE_ACTIVITY and tells the callback,
		// if any, that the newsstand is empty.
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelTask();
				context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
				if (reloadEdicolaCallback != null)
					reloadEdicolaCallback.showErrorInEdicola(context.getString(R.string.edicola_empty_warning));
			}
		});
	}
	
	@Override
	protected void onPreExecute() {
		try {

			// When the users_sync resource is true, a device-status sync is started alongside the
			// load.
			if(context.getResources().getBoolean(R.bool.users_sync)) {
				new DeviceStatusTask(context, MobileReplicaController.getInstance().getDeviceSync(context)).execute();
			}
			
			progressDialog.setMessage(context.getString(R.string.login_wait_message));
			progressDialog.setIndeterminate(true);
			// Lets a caller suppress the dialog for one run by clearing the flag first; the flag
			// is set back to true right after, so the next run shows it again.
			if(DataHolder.isShowDialogRefresh()) {
				progressDialog.show();
			}
			
			DataHolder.setShowDialogRefresh(true);
			
			// A task cancelled here does not get onPostExecute, so the connection error is
			// reported here instead.
			if(!SettingsController.isOnline(context)) {
				progressDialog.dismiss();
				this.connectivityDialogShown = true;
				handleNoConnection();
				cancelTask();
			}
		} catch(Exception e) {
			cancelTask();
			new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		try {
			mController = MobileReplicaController.getInstance();

			mController.activateApp(context);

			if(context.getResources().getBoolean(R.bool.show_twitter)) {
				handleSocialDownload(context);
			}
			
			// Repeats the login check and fetch for as long as the store listener has set
			// refreshEdicola by the time queryStoreProducts returns.
			do {
				refreshEdicola = false;
				if (!mController.isSessionKeyValid(context, DataHolder.mUser)) {
					mController.verifyLogin(context, DataHolder.mUser, mPassword);
				}
				
				// Cleared on each pass so only the latest store query can raise the store error.
				DataHolder.mShowGoogleError = false;
				result = mController.getEdicolaLevel1Products(context, DataHolder.mUser, false);
				
				// A non-empty string is a server error message; it is returned at once, skipping
				// store reconciliation and sorting.
				if (!result.equals(""))
					return result;
				
				if (context.getResources().getBoolean(R.bool.enable_inapp_purchase)) {
					// On success the list is filtered by store and owned SKUs, and restored
					// purchases may request a reload. On failure the store error flag is raised
					// only when filterProductsBasedOnStatus returns true and no products remain.
					PurchaseManager.queryStoreProducts(context, DataHolder.mServerProductIds, new PurchaseManager.QueryStoreFinishedListener() {
						@Override
						public void onQueryStoreFinished(boolean mSuccess, String mError, List<SkuDetails> mStoreProducts, List<Purchase> mPurchases, List<String> mAllOwnedSkus) {
							try {
								if (mSuccess) {
									mController.filterProductsBasedOnStore(mStoreProducts, mAllOwnedSkus);
									refreshEdicola = mController.handleRestoredPurchaseInfo(context, mPurchases);
								} else if (mController.filterProductsBasedOnStatus() && DataHolder.mEdicolaProducts.size() == 0) {
									DataHolder.mShowGoogleError = true;
								}
							} catch (Exception e) {
							}
						}
					});
				}
			} while (refreshEdicola);
			
			// With save_last_oder true, the order is read from the "OrderType" key in "MyPref",
			// defaulting to ORDER_BY_DATE; otherwise the current DataHolder order is kept.
			int orderTypeSort;
			if(context.getResources().getBoolean(R.bool.save_last_oder)) {
				SharedPreferences settings = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
				orderTypeSort = settings.getInt("OrderType",MRConstants.ORDER_BY_DATE);
			} else {
				orderTypeSort = DataHolder.currentOrder;
			}
			
			// Written back so that later screens use the same order this list was sorted by.
			DataHolder.currentOrder = orderTypeSort;
			
			DataHolder.mEdicolaProducts = mController.orderProducts(context, DataHolder.mEdicolaProducts, orderTypeSort);

		} catch (Exception e) {
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		try {
			progressDialog.dismiss();
			
			// Connectivity is checked again because it may have dropped while the background work
			// ran.
			if(!this.connectivityDialogShown) {
				if(!SettingsController.isOnline(context)) {
					handleNoConnection();
				} else if(result.equals("")) {
					context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
					if (reloadEdicolaCallback == null) {
						Intent i = new Intent(context.getString(R.string.main_activity_action));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
					} else {
						reloadEdicolaCallback.onEdicolaLoaded();
					}
				} else if(!result.equals("")) {
					handleLoginError(result);
				}
			}
		} catch(Exception e) {
			// A dialog is attached only while the activity is still alive, since showing one on a
			// finishing window fails.
			if(!((Activity)context).isFinishing()) {
				new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
			}
		}
	}
	
	/**
	 * Without a callback, the dialog's OK button moves to the shelf screen and cancelling it
	 * broadcasts CLOSE_ACTIVITY.
	 */
	private void handleNoConnection() {
		if (reloadEdicolaCallback == null) {	
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobileReplicaController.getInstance().goToScaffale(context);
				}
			};
			MobileReplicaDialog errorDialog = new MobileReplicaDialog(context, context.getString(R.string.connection_problem_message), context.getString(R.string.button_ok), listener);
			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
				}
			});
			
			errorDialog.show();
		} else {
			reloadEdicolaCallback.showErrorInEdicola(context.getString(R.string.connection_problem_message));

		}
	}
	
	private void cancelTask() {
		// Passing true interrupts the background thread if it is already running.
		cancel(true);
	}
	
	/**
	 * Uses the same routing as handleNoConnection, but shows the server's own message.
	 */
	private void handleLoginError(String msg) {
		if (reloadEdicolaCallback == null) {
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobileReplicaController.getInstance().goToScaffale(context);
				}
			};
			MobileReplicaDialog errorDialog = new MobileReplicaDialog(context, msg, context.getString(R.string.button_ok), listener);
			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
				}
			});
			
			errorDialog.show();
		} else {
			reloadEdicolaCallback.showErrorInEdicola(msg);
		}
	}
	
	/**
	 * Social items are downloaded only while the SocialTableExist preference is false, and each
	 * item is inserted one by one. A null result inserts nothing.
	 */
	private void handleSocialDownload( Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
		Boolean socialTableExist = settings.getBoolean("SocialTableExist",false);

		if(!socialTableExist) {

			Vector<SocialItem> mSocialDetails  =MobileReplicaController.getInstance().getSocialInfo(mContext);

			if(mSocialDetails!=null) {
				for(int i = 0;i < mSocialDetails.size(); i++ ) {
					MobileReplicaController.getInstance().insertSocialIntoAppDB(mContext,mSocialDetails.get(i));
				}

			}
		}
	}
}
