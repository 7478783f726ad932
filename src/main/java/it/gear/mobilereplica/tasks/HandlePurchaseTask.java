/*
 * Shows a modal progress dialog, renews the session and sends purchase data to the server in the
 * background, then marks the product as synchronized and refreshes the listeners. Arguments to
 * execute are positional: two strings for sendPurchaseInfoToServer, then an EdicolaListener, the
 * product id and a PurchasedDataUpdateListener. onPostExecute reads the three fields that
 * doInBackground sets from those arguments.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import org.apache.commons.lang.StringUtils;

/**
 * this task handle purchase product
 * */
public final class HandlePurchaseTask extends
        AsyncTask<Object, Void, Boolean> {
    private Context mContext;
    private ProgressDialog progressDialog;
    private Callbacks.EdicolaListener listener;
    private String mProductId;
    private Callbacks.PurchasedDataUpdateListener purchasedListener;

    public HandlePurchaseTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate dialog with an empty title; onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(mContext, "",
                mContext.getString(R.string.inapp_purchase_success), true);
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Remains null when an exception occurs before the server replies; onPostExecute handles
        // null like false.
        Boolean purchaseSuccessful = null;
        try {
            // A bad cast or a short argument array throws here, leaving the result null and any
            // field not yet assigned null, so the matching listener is skipped later.
            listener = (Callbacks.EdicolaListener)  params[2];
            mProductId = (String) params[3];
            purchasedListener = (Callbacks.PurchasedDataUpdateListener) params[4];
            Log.w("---doInBackground---", "listener " + listener);
            Log.w("---doInBackground---", "mProductId " + mProductId);
            Log.w("---doInBackground---", "purchasedListener " + purchasedListener);
            String[] UserDataResult = MobileReplicaController.getInstance()
                    .getUserData(mContext);
            // The session is renewed only when its key is invalid, passing the second element of
            // the stored user data.
            if (!MobileReplicaController.getInstance().isSessionKeyValid(
                    mContext, DataHolder.mUser)) {
                MobileReplicaController.getInstance().verifyLogin(mContext,
                        DataHolder.mUser, UserDataResult[1]);
            }
            purchaseSuccessful = MobileReplicaController.getInstance()
                    .sendPurchaseInfoToServer(mContext, (String) params[0],
                            (String) params[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return purchaseSuccessful;
    }

    @Override
    protected void onPostExecute(Boolean purchaseSuccessful) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Log.w("---onPost---", "result " + purchaseSuccessful);
            // The record is flagged only on an explicit true with a non-empty user; the listeners
            // below are refreshed whatever the outcome, and purchasedListener always receives
            // true.
            if (Boolean.TRUE.equals(purchaseSuccessful) && StringUtils.isNotEmpty(DataHolder.mUser)) {
                MobileReplicaController.getInstance()
                    .FlagRecordAsSyncronized(mContext, mProductId);
            }
            Log.w("---onPost---", "listener " + listener);
            if (listener != null) {
                listener.onRefreshEdicola();
            }
            Log.w("---onPost---", "purchasedListener " + purchasedListener);
            if (purchasedListener != null)  {
                purchasedListener.onPurchasedDataUpdated(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
