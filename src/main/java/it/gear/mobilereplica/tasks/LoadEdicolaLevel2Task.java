/*
 * Loads the issues of one product for the second newsstand level, behind a cancellable progress
 * dialog. The background step re-verifies the login with the stored password if the session has
 * expired, then asks the controller for the issues. An empty result string makes the fragment
 * refresh its detail view. A non-empty string is shown as an error dialog.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.DataHolder;

/**
 * This class represents a task that is responsible for loading edicola level 2.
 */
public class LoadEdicolaLevel2Task extends  AsyncTask<String, Void, String> {
	private Context context;
	private ProgressDialog progressDialog;
	private Product product;
	private EdicolaFragment edicola;
	
	/**
	 * Prevents onPostExecute from reporting the offline state again after onPreExecute has already
	 * shown it.
	 */
	private boolean connectivityDialogShown;
	
	public LoadEdicolaLevel2Task(Context context, Product product, EdicolaFragment edicola) {
		this.context = context;
		this.product = product;
		this.edicola = edicola;
		this.connectivityDialogShown = false;
		// Pressing back cancels the task as well as closing the dialog.
		this.progressDialog = new ProgressDialog(context) {
		    public void onBackPressed() {
		        cancelTask();
		        super.onBackPressed();
		    }
		};
	}
	
	@Override
	protected void onPreExecute() {
		try {
			progressDialog.setMessage(context.getString(R.string.loading_wait_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
			
			// When offline, the task is cancelled, so onPostExecute is skipped and the error is
			// shown here instead.
			if (!SettingsController.isOnline(context)) {
				this.progressDialog.dismiss();
				cancelTask();
				this.connectivityDialogShown = true;
				new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message)).show();
			}
		} catch(Throwable e) {
			new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		// Element 1 of the stored user data is used as the password for re-login.
		String[] UserDataResult = MobileReplicaController.getInstance().getUserData(context);
		if (!MobileReplicaController.getInstance().isSessionKeyValid(context, DataHolder.mUser)) {
			MobileReplicaController.getInstance().verifyLogin(context, DataHolder.mUser, UserDataResult[1]);
		}
		return MobileReplicaController.getInstance().getEdicolaLevel2Issues(context, product);
	}
	
	@Override
	protected void onPostExecute(String result) {
		try {
			if(!this.connectivityDialogShown) {
				if(!SettingsController.isOnline(context)) {
					this.connectivityDialogShown = true;
					this.progressDialog.dismiss();
					new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message)).show();
				} else if(!result.equals("")) {
					progressDialog.dismiss();
					new MobileReplicaDialog(context, result).show();
				} else {
					// The fragment refreshes before the dialog closes, so the new issues are in
					// place when the dialog disappears.
					edicola.updateDetailDataToShow();
					progressDialog.dismiss();
				}
			}
			
		} catch(Throwable e) {
			if(!((Activity)context).isFinishing()) {
				new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
			}
		}
	}
	
	private void cancelTask() {
		cancel(true);
	}
}
