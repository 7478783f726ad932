/*
 * Runs a text search over an open PDF document in the background behind a cancelable progress
 * dialog, then opens the search result screen or reports no match. The task can be started
 * directly or as a Runnable, whose run() calls execute(). doInBackground reduces the controller's
 * result to the strings "Done" or "NoMatch", and onPostExecute dismisses the dialog and chooses
 * the outcome from that string.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.activities.PDFSearchResultActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;

public class SearchPDFTask extends AsyncTask<Void, Void, String> implements Runnable
{
	private Context context;
	private Document pdfDoc;
	private String pdfName;
	private String filePath;
	private String query;
	private ProgressDialog progressDialog;
	
	public SearchPDFTask(Context context, String pdfName, Document pdfDoc, String query, String filePathString)
	{
		this.context = context;
		this.pdfName = pdfName;
		this.pdfDoc = pdfDoc;
		this.query = query;
		this.filePath = filePathString;
		
		// Pressing back on the dialog cancels the task with interruption allowed, so AsyncTask
		// skips onPostExecute, before the dialog's own back handling closes it.
		progressDialog = new ProgressDialog(context){
			@Override
			public void onBackPressed() 
			{
				cancelTask();
				super.onBackPressed();
			}
		};
	}
	
	
	public void run()
	{
		this.execute();
	}
	
	@Override
	protected void onPreExecute()
	{
		try
		{
			progressDialog.setMessage(context.getString(R.string.search_wait_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			
			progressDialog.show();
		}
		catch(Throwable e)
		{
			new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
		}
	}
	
	@Override
	protected String doInBackground(Void... arg0) 
	{
		// Any non-null return counts as a match; the result itself is not passed on.
		return PDFController.getInstance().searchPDF(context, pdfName, pdfDoc, query, filePath) != null ? "Done" : "NoMatch";
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		try 
		{
			progressDialog.dismiss();
			
			if(result.equals("NoMatch"))
			{
				new MobileReplicaDialog(context, context.getString(R.string.empty_search_result)).show();
			}
			else
			{
				Intent searchIntent = new Intent(context, PDFSearchResultActivity.class);
				// The flag lets startActivity work from a non-Activity context; the result screen
				// receives only the query under "QUERY".
				searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				searchIntent.putExtra("QUERY", query);
				context.startActivity(searchIntent);
			}
		} 
		catch (Throwable e) 
		{
			if(!((Activity)context).isFinishing())
			new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
		}
	}
	
	private void cancelTask()
	{
		this.cancel(true);
	}
}
