/*
 * Loads the notes and bookmarks of an open PDF document in the background while a progress dialog
 * shows. When any exist, it stores them in PDFController and launches BookmarksNotesDialog from
 * the background thread; otherwise onPostExecute shows a "none found" message. The result is
 * "Done" or "".
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.activities.BookmarksNotesDialog;
import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PageAttachments;

import java.util.Vector;

/**
 * 
 * @return String "Done" = OK, "" = no notes or bookmarks
 * 
 **/
public class LoadBookmarksAndNotesTask extends AsyncTask<String, Void, String> {

	private Context context;
	private ProgressDialog progressDialog;
	private String pdfName;
	private Document mDocument;

	public LoadBookmarksAndNotesTask(Context context, String pdfName,
			Document document) {
		this.context = context;
		this.pdfName = pdfName;
		this.mDocument = document;
	}

	@Override
	protected void onPreExecute() {
		try {
			// If the dialog cannot be shown, an error dialog appears and progressDialog stays
			// null, so the dismiss in onPostExecute throws and falls into its catch.
			progressDialog = ProgressDialog.show(context, "",context.getString(R.string.loading_wait_message),true);
		} catch (Throwable exception) {
			new MobileReplicaDialog(context,context.getString(R.string.unhandled_exception_message)).show();
		}
	}

	@Override
	protected String doInBackground(String... arg0) {
		PDFController controller = PDFController.getInstance();
		// A null result means nothing was found and yields ""; any non-null vector, even an empty
		// one, opens the dialog.
		Vector<PageAttachments> notesBookmarks = controller.getNotesAndBookmarks(context, pdfName, mDocument);
		if (notesBookmarks == null) {
			return "";
		} else {
			// Stored in the controller before the activity starts, since the Intent itself carries
			// no data.
			controller.setNotesBookmarks(notesBookmarks);
			Intent bookmarksNotesIntent = new Intent(context,BookmarksNotesDialog.class);
			// NEW_TASK is required when starting an activity from a context that is not an
			// Activity.
			bookmarksNotesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(bookmarksNotesIntent);
		}
		return "Done";
	}

	@Override
	protected void onPostExecute(final String result) {
		try {
			progressDialog.dismiss();
			if (result.equals("")) {
				new MobileReplicaDialog(context, context.getString(R.string.no_pdf_notes_bookmarks_message)).show();
			}
		} catch (Throwable th) {
			// The cast requires the context to be an Activity; nothing is shown once it is
			// finishing.
			if (!((Activity) context).isFinishing()) {
				new MobileReplicaDialog(context,context.getString(R.string.unhandled_exception_message)).show();
			}
		}
	}

}
