/*
 * Verifies a username and password with the server, then handles switching between accounts.
 * onPreExecute compares the entered credentials with the stored ones to detect a different
 * account, then cancels the task if offline. doInBackground activates the app and calls
 * verifyLogin. onPostExecute treats an empty result as success: it either asks the user to confirm
 * wiping local data for the new account, or saves the data, syncs the device, sets
 * DataHolder.mUser and optionally starts LoadEdicolaLevel1Task. The callback receives 1 for
 * success, 2 for a server error, 3 for no connection and 4 when the user declines the account
 * switch.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents a task that is responsible for login.
 */
public class LoginTask extends AsyncTask<String, Void, String> {
	private MaterialDialog progressDialog;
	private Context context;
	/**
	 * True when the entered credentials differ from a stored, non-empty account, so local data
	 * must be wiped before the switch.
	 */
	private boolean newAccount;
	private String password;
	private String username;
	/**
	 * When true, success opens the newsstand, and error dialogs lead to the shelf screen and close
	 * the activity if cancelled.
	 */
	private boolean goToEdicola;
	private String[] userData;
	private Callbacks.IVerifyLoginCallback loginCallback;
	private boolean connectivityDialogShown;
	
	public LoginTask(Context context, String username, String password, Callbacks.IVerifyLoginCallback loginCallback, boolean goToEdicola) {
		this.context = context;
		this.password = password;
		this.username = username;
		this.goToEdicola = goToEdicola;
		this.loginCallback = loginCallback;
		this.connectivityDialogShown = false;
	}
	
	protected void onPreExecute() {
		try {
			 progressDialog = new MaterialDialog.Builder(context)
			        .content(R.string.login_wait_message)
			        .progress(true, 0)
			        .show();
			
			this.userData = MobileReplicaController.getInstance().getUserData(context);
		
			// Both stored values must be present (not the literal "null") and both entered values
			// non-empty. Then either a stored username that differs, or a stored password that
			// differs, triggers the warning. For example, stored ("u1","p") and entered ("u2","p")
			// gives true; stored ("","") gives false.
			if (!this.userData[0].equals("null") && !this.userData[1].equals("null") && StringUtils.isNotEmpty(username)
					&& StringUtils.isNotEmpty(password)
					&& ((!this.userData[0].equals("") && !this.username.equals(this.userData[0])) 
							|| (!this.userData[1].equals("") && !this.password.equals(this.userData[1])))) {
				newAccount = true;
			}
			
			// When offline, a detected account switch still shows the delete warning, through
			// handleNoConnection, instead of the plain connection error.
			if (!SettingsController.isOnline(context)) {
				progressDialog.dismiss();
				connectivityDialogShown = true;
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
		MobileReplicaController.getInstance().activateApp(context);
		return MobileReplicaController.getInstance().verifyLogin(context, this.username, this.password);
	}
	
	@Override
	protected void onPostExecute(String result) {
		try {
			progressDialog.dismiss();
			if(!connectivityDialogShown) {
				if(!SettingsController.isOnline(context)) {
					handleNoConnection();
				} else if(result.equals("")) {
					if (this.newAccount) {
						handleNewAccountWarning();
					} else {
						String[] userData = MobileReplicaController.getInstance().getUserData(context);
						// Credentials are saved only when no account is stored yet, marked by
						// "null" in both fields.
						if (userData[0].equals("null") && userData[1].equals("null")) {
							MobileReplicaController.getInstance().saveUserData(context, this.username, this.password, true);
						}
						if(context.getResources().getBoolean(R.bool.users_sync)) {
							MobileReplicaController.getInstance().insertDeviceSyncIntoAppDB(context, "add",username);
							new DeviceStatusTask(context, MobileReplicaController.getInstance().getDeviceSync(context)).execute();
						}
						if (loginCallback != null)
							loginCallback.onLoginVerified(1);
						// The callback runs before mUser is updated, so it still sees the previous
						// user in DataHolder.
						DataHolder.mUser = this.username;
						if (goToEdicola)
							new LoadEdicolaLevel1Task(context, null, password).execute();	
					}
				} else if (!result.equals("")) {
					handleLoginError(result);
				}
			}
		} catch(Throwable e) {
			if(!((Activity)context).isFinishing()) {
				new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
			}
		}
	}
	
	private void handleNoConnection() {
		if(this.newAccount) {
			handleNewAccountWarning();
		} else {
			showNoConnectionError();
		}
	}
	
	private void cancelTask() {
		cancel(true);
	}
	
	/**
	 * OK moves to the shelf screen only in the goToEdicola flow, then reports code 2. The cancel
	 * broadcast is added only in that flow.
	 */
	private void handleLoginError(String msg) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(goToEdicola) {
					MobileReplicaController.getInstance().goToScaffale(context);
				}
				if (loginCallback != null)
					loginCallback.onLoginVerified(2);
			}
		};
		MobileReplicaDialog errorDialog = new MobileReplicaDialog(context, context.getString(R.string.message_from_server), msg, context.getString(R.string.button_ok), listener);
		if(this.goToEdicola) {
			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
				}
			});
		}
		errorDialog.show();
	}
	
	/**
	 * Continue deletes every stored PDF and sends a device-sync remove for DataHolder.mOldUser and
	 * an add for DataHolder.mUser, reading both at click time. It then saves the new credentials.
	 * If the task started offline, it shows the connection error; otherwise it flags the newsstand
	 * reload and shelf reset and reports code 1.
	 */
	private void handleNewAccountWarning() {
		View.OnClickListener deleteAllAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PDFController.getInstance().deleteAll(context);
				if(context.getResources().getBoolean(R.bool.users_sync)) {
					MobileReplicaController.getInstance().insertDeviceSyncIntoAppDB(context, "remove", DataHolder.mOldUser);
					MobileReplicaController.getInstance().insertDeviceSyncIntoAppDB(context, "add",DataHolder.mUser);
					new DeviceStatusTask(context, MobileReplicaController.getInstance().getDeviceSync(context)).execute();
				}
				MobileReplicaController.getInstance().saveUserData(context, username, password, false);
				if (connectivityDialogShown) {
					showNoConnectionError();
				} else {
					DataHolder.mShouldReloadEdicola = true;
					MobileReplicaActivity.setShouldResetScaffale(true);
					if (loginCallback != null)
						loginCallback.onLoginVerified(1);	
				}
			}
		};
		
		// Declining shows the connection error if the task started offline; otherwise it reports
		// code 4 and keeps the old account.
		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connectivityDialogShown)
					showNoConnectionError();
				else if (loginCallback != null)
					loginCallback.onLoginVerified(4);
			}
		};
		new MobileReplicaDialog(context, context.getResources().getString(R.string.delete_all_warning_message), 
				context.getResources().getString(R.string.button_continue), deleteAllAction, context.getResources().getString(R.string.button_cancel),cancelListener).show();
	}
	
	/**
	 * OK moves to the shelf screen only in the goToEdicola flow, then reports code 3.
	 */
	private void showNoConnectionError() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(goToEdicola) {
					MobileReplicaController.getInstance().goToScaffale(context);
				}
				if (loginCallback != null)
					loginCallback.onLoginVerified(3);
			}
		};
		
		MobileReplicaDialog errorDialog = new MobileReplicaDialog(context, context.getString(R.string.connection_problem_message), context.getString(R.string.button_ok), listener);
		if(this.goToEdicola) {
			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
				}
			});
		}
		errorDialog.show();
	}
}
