/*
 * Runs before an issue's PDF is opened: under a progress dialog it may refresh the issue's
 * time-limited signature key, then asks the server whether a newer version exists. doInBackground
 * unpacks six arguments in fixed order, writes key data to the issue, the database and the default
 * preferences, and leaves its verdict in mResult and asyncKeyError. onPostExecute then shows an
 * error, offers the new version through DownloadNewIssueVersionTask, or opens the viewer via
 * goToPdfViewer.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;

/**
 *	Task utilizzato per verificare se la copia in possesso dell'utente è l'ultima versione di un fascicolo
 */
public class CheckIssueVersionTask extends AsyncTask<Object, Void, Void> {

	private Context mContext;
	private ProgressDialog mProgressDialog;
	private String[] mResult;
	private Issue mIssue;
	private String mPdfPath;
	private int mPageToShow;
	private int mPositionInList;
	private int mPosition;
	private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;
	
	/**
	 * Set only on the key-refresh path; when true with no key data, the version check is skipped
	 * and an error dialog is shown.
	 */
	private boolean asyncKeyError=false;

	public CheckIssueVersionTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		// This dialog stays up behind the question dialog and is dismissed only once the user
		// chooses or the viewer opens.
		mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.checking_issue_version), true);
	}

	@Override
	protected Void doInBackground(Object... params) {
		// Arguments must come in this order: Issue, PDF path, page to show, position in list,
		// position, listener; another type at any index makes its cast throw.
		mIssue = (Issue) params[0];
		mPdfPath = (String) params[1];
		mPageToShow = (Integer) params[2];
		mPositionInList = (Integer) params[3];
		mPosition = (Integer) params[4];
		mIssueVersionUpdateListener = (Callbacks.IssueVersionUpdateListener) params[5];
		
		String[] result = null;
		//Logica sulla signature
		if(mContext.getResources().getBoolean(R.bool.async_key)){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String dataPref = sharedPref.getString(mIssue.getSku(), null);
			// The stored value is an expiry time in milliseconds; a new key is fetched when it is
			// missing, already passed, or less than 30000 ms away, e.g. stored 1000020000 with now
			// 1000000000 leaves 20000 ms, so a refresh is requested. Issues with isOnlyShop false
			// skip this block.
			if(mIssue.isOnlyShop() && (dataPref==null || Long.parseLong(dataPref)<System.currentTimeMillis() || (Long.parseLong(dataPref)-System.currentTimeMillis()<30000))){
				result = PDFController.getInstance().checkForIssueAsyncKeyDataUpdate(mContext, mIssue.getSku());
				// result[0] is the new signature and result[1] its expiry in milliseconds; both go
				// to the issue, its database row and the preference keyed by sku.
				if(result!=null){
					Log.w("+++CIVT+++","Aggiorno chiave " + " Data: " + Long.parseLong(result[1]));
					asyncKeyError=false;
					//Update Issue
					mIssue.setSignature(result[0]);
					mIssue.setAsyncKeyData(Long.parseLong(result[1]));
					//update DB
					PDFController.getInstance().updateFascicolo(mContext, mIssue.getId(), mIssue);
					//aggiorno sharedprefs
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.remove(mIssue.getSku());
					editor.putString(mIssue.getSku(), String.valueOf(mIssue.getAsyncKeyData()));
					editor.apply();
				} else if(dataPref!=null && Long.parseLong(dataPref)>=System.currentTimeMillis()){
					asyncKeyError=false;
				} else {
					// Fetch failed and no valid time remains: signature blanked, key data zeroed
					// and saved, and the preference removed so the next check fetches again.
					asyncKeyError=true;
					mIssue.setSignature("");
					mIssue.setAsyncKeyData(0);
					PDFController.getInstance().updateFascicolo(mContext, mIssue.getId(), mIssue);
					//aggiorno sharedprefs
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.remove(mIssue.getSku());
					editor.apply();
				}
			}
		} else {
			asyncKeyError=false;
		}

		// When the key was refreshed or still valid, the version check uses the hash stored in the
		// database for this issue.
		if(result==null && asyncKeyError){
			mResult = null;
		} else {
			String lastIssueHash = PDFController.getInstance().getLastIssueHash(mContext, mIssue.getId());
			mResult = PDFController.getInstance().checkForIssueVersionUpdate(mContext, mIssue.getProdCode(), mIssue.getSku(), lastIssueHash);
		}
		
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			if(mResult==null && asyncKeyError){
				mProgressDialog.dismiss();
				new MobileReplicaDialog(mContext, mContext.getString(R.string.unhandled_exception_message)).show();
			} else if (mResult!=null && mResult.length > 0) {
				new MobileReplicaDialog(mContext, mContext.getString(R.string.new_issue_version), mContext.getString(R.string.yes), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mProgressDialog.dismiss();
						new DownloadNewIssueVersionTask(mContext).execute(mIssue, mPdfPath, mPageToShow, mResult, mPositionInList, mPosition, mIssueVersionUpdateListener);
					}
				}, mContext.getString(R.string.no), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						goToPdfViewer();
					}
				}).show();
			} else {
				// No update found (null or empty array) and no key error: the current copy is
				// opened.
				goToPdfViewer();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Metodo centralizzato per aprire il lettore
	 * 
	 */
	private void goToPdfViewer() {
		// The signature is read back from the database, so a key written in doInBackground is the
		// one the viewer gets.
		mProgressDialog.dismiss();
		String signature = PDFController.getInstance().getIssueSignature(mContext, mIssue.getId());
		Log.w("+++CIVT+++","Apro il pdf ");
		Common.goToPdfViewer(mContext, mPdfPath, mIssue.getIssueTitle(), mIssue.getProdCode(), mIssue.getSku(), mIssue.getProdTitle(), mIssue.getId(), mIssue.getSamplePages(), mPageToShow, mIssue.getIssueNumber(), mIssue.getIssueYear(), mIssue.getIssueTitleSuffix(), signature, mIssue.isOnlyShop());
	}

}
