/*
 * Fetches the latest issue of a product from the web service on a background thread, then either
 * hands the parsed Issue to an EdicolaListener or shows an error dialog. doInBackground stores the
 * Issue and the needToDownload flag in fields and returns a message string, where an empty string
 * means success. onPostExecute runs on the UI thread, reads those fields and either calls
 * onIssueInfoLoaded or passes the message to handleError. handleError shows a dialog and hides the
 * progress bar held by the row view's tag.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import org.json.JSONObject;

public final class RetrieveIssueDetailsTask extends AsyncTask<Void, Void, String>
{
	private Context context;
	private String url;
	private Issue issue;
	private int position;
	private boolean needToDownload;
	private View previewView;
	/**
	 * Passed back unchanged to the listener; when it equals MRConstants.DOWNLOAD_PREVIEW, the task
	 * also checks the local preview file.
	 */
	private int mDownloadMode;
	private String mProdCode;
	private String mProdTitle;
	
	private Callbacks.EdicolaListener mEdicolaListener;
	
	public RetrieveIssueDetailsTask(Context context, String url, int position, Callbacks.EdicolaListener edicolaListener, View view, int downloadMode, String prodCode, String prodTitle)
	{
		this.url = url;
		this.context = context;
		this.previewView = view;
		this.position = position;
		this.mDownloadMode = downloadMode;
		this.mProdCode = prodCode;
		this.mProdTitle = prodTitle;
		
		this.mEdicolaListener = edicolaListener;
	}
	
	@Override
	protected String doInBackground(Void... arg0)
	{
		String result;
		
		try
		{
			// The request URL is the shared base URL, then the caller's relative url, then a fixed
			// Android platform segment, then the current session key, all read from DataHolder at
			// call time.
			JSONObject lastJsonIssue = WebserviceController.getInstance().callWebService(context, DataHolder.mBaseUrl + url + "/platform/android/sessionKey/" + DataHolder.mSessionKey, true);
			
			if(lastJsonIssue == null)
			{
				result = context.getString(R.string.operation_error);
			}
			else 
			{
				// A present, non-zero err_code is a server-side error: known codes map to a
				// localized string, and any other code falls back to the server's own err_descr
				// text.
				if (!lastJsonIssue.isNull("err_code") && (lastJsonIssue.getInt("err_code") != 0)) 
				{
					int errorDescr = Common.getErrorDescr(lastJsonIssue.getInt("err_code"));
					
					if (errorDescr == -1) {
						result = lastJsonIssue.getString("err_descr");
					}
					else {
						result = context.getString(errorDescr);
					}
				}
				else {
					JSONObject issueObj = lastJsonIssue.getJSONObject("last_issue");
					issue = new Issue();
					issue = MobileReplicaController.getInstance().saveFromJsonIntoIssue(issue, issueObj, mProdCode, mProdTitle);
					
					// needToDownload is true when checkPreviewFile reports that the preview PDF
					// with this name and expected size is not usable locally; sample_pages becomes
					// 0 when the key is absent, as optInt does.
					if(mDownloadMode == MRConstants.DOWNLOAD_PREVIEW && issue != null)
					{
						needToDownload = !PDFController.getInstance().checkPreviewFile(context, issue.getPdfFileName(), issue.getPdfSize());
						issue.setSamplePages(issueObj.optInt("sample_pages"));
					}
					
					// The empty string is the success marker that onPostExecute tests for.
					result = "";
				}
			}
		} 
		catch (Exception e) 
		{
			// Any exception, such as a missing last_issue object that makes getJSONObject throw,
			// becomes the generic operation error message.
			result = context.getString(R.string.operation_error);
		}

		return result;
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		try 
		{
			// When offline, the connectivity message is shown instead of the result, even if the
			// request succeeded.
			if(SettingsController.isOnline(context))
			{
				if(!result.equals(""))
					handleError(result);
				else if(mEdicolaListener != null)
					mEdicolaListener.onIssueInfoLoaded(issue, position, needToDownload, previewView, mDownloadMode);
			}
			else 
			{
				handleError(context.getString(R.string.connectivity_error_message));
			}
		} 
		catch (Throwable e) 
		{
			// Casts the context to Activity and skips the dialog once that Activity is finishing.
			if(!((Activity)context).isFinishing())
				handleError(context.getString(R.string.unhandled_exception_message));
		}
	}
	
	private void handleError(String result)
	{
		try
		{
			if(!((Activity)context).isFinishing())
				new MobileReplicaDialog(context, result).show();
	
			// A row view tagged with an EdicolaViewHolder has its progress bar hidden, so the
			// spinner does not stay visible after a failure.
			if(previewView.getTag() instanceof EdicolaFragment.EdicolaViewHolder)
				((EdicolaFragment.EdicolaViewHolder)previewView.getTag()).progressBar.setVisibility(View.GONE);
		}
		catch(Exception e){
			// Exceptions from the dialog or the view are caught here and go no further.
			e.getMessage();
		}
	}
	
}
