/*
 * Prepares PDF attachments for e-mail on a background thread while an indeterminate progress
 * dialog is shown. The work goes to PDFController.sendByMail with every constructor value and the
 * Handler, and the execute parameters are ignored. An empty result string leads to a no-bookmarks
 * dialog. Dialogs are posted through the Handler rather than shown directly.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;

public class SendByMailTask extends AsyncTask<String, Void, String> 
{
	private Context context;
	private String subject;
	private String pdfName;
	private int option;
	private Handler handler;
	private ProgressDialog progressDialog;
	private String sku;
	private boolean only_shop;
	private String id;
	
	public SendByMailTask(Context context, String pdfName, String subject, int option, Handler messageHandler, String sku, boolean only_shop, String id) 
	{
		this.sku = sku;
		this.context = context;
		this.pdfName = pdfName;
		this.subject = subject;
		this.option = option;
		this.handler = messageHandler;
		this.only_shop = only_shop;
		this.id = id;
	}
	
	@Override
	protected void onPreExecute()
	{
		try
		{
			// If showing fails, progressDialog stays null, so the dismiss in onPostExecute ends in
			// that method's catch branch.
			progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.prepare_attachments_waiting_message), true);
		}
		catch(Throwable e)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					new MobileReplicaDialog(context, context.getResources().getString(R.string.unhandled_exception_message)).show();
				}
			});
		}
	}

	@Override
	protected  String doInBackground(String ... params) {
		return PDFController.getInstance().sendByMail(context, pdfName, subject, option, handler, sku, only_shop, id);
	}
	
	@Override
    protected void onPostExecute(String result) 
	{
		try 
		{
			progressDialog.dismiss();
			
			// An empty string from sendByMail is read as there being no bookmarks to send; any
			// other value leads to no further UI here.
			if(result.equals(""))
			{
				handler.post(new Runnable() {
					@Override
					public void run() {
						new MobileReplicaDialog(context, context.getResources().getString(R.string.no_bookmarks_message)).show();
					}
				});
			}
		} 
		catch (Throwable e) 
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The cast and the finishing check run inside the posted Runnable, at the
					// moment the Handler executes it rather than when the error occurred.
					if(!((Activity)context).isFinishing())
					new MobileReplicaDialog(context, context.getResources().getString(R.string.unhandled_exception_message)).show();
				}
			});
		}
    }
}
