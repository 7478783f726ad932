/*
 * Sends each device status in the given array to the server in the background and, for every
 * non-empty key the server returns, deletes the matching local sync record.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.DeviceStatus;

public class DeviceStatusTask extends AsyncTask<Void, Void, String> {

	private Context mContext;
	private DeviceStatus mDs[];
	private String mResult;

	public DeviceStatusTask(Context context, DeviceStatus[] ds) {
		mContext = context;
		mDs = ds;
	}

	@Override
	protected String doInBackground(Void... params) {
		if (mDs != null) {
			// mResult keeps only the last reply; a null array sends nothing.
			for(int i=0;i<mDs.length;i++){
				mResult = MobileReplicaController.getInstance().sendDeviceStatusToServer(mContext, mDs[i]);
				if(mResult!=null && !mResult.isEmpty()){
					MobileReplicaController.getInstance().deleteDeviceSyncFromKey(mContext, mResult);
				}
			}
		}
		return null;
	}

}
