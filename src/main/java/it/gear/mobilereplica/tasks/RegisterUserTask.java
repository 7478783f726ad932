package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;

/**
 * This class represents a task that is responsible for registering user.
 */
public class RegisterUserTask extends AsyncTask<Void,Void,Boolean>{
	
	private Context mContext;
	private String mUser;
	
	public RegisterUserTask( Context context, String user ) {
		this.mContext = context;
		this.mUser = user;
	}
	
	/**
	 * The Boolean from the controller is returned to onPostExecute, which the caller gives.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		return MobileReplicaController.getInstance().registerUser(mContext, mUser);
	}
}
