/*
 * Downloads an issue's PDF in the background, shows a progress notification while it runs, and
 * reports the outcome to the listeners. onPreExecute posts the notification under an id taken from
 * a counter in default shared preferences, then advances that counter. doInBackground fetches the
 * cover if it is missing, renews the session when needed and calls PDFController.downloadPDF,
 * passing this task, whose public updateNotificationProgress and updateProgressbar feed the
 * notification and the progress listener. onPostExecute cancels the notification and then opens
 * the PDF, signals success with a broadcast, or shows a dialog. The background result is "" on
 * success and an error text otherwise.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

public final class DownloadPdfTask extends
		AsyncTask<Void, String, String> {

	private Context context;
	private Issue issue;
	private Callbacks.EdicolaListener mEdicolaListener;
	private Callbacks.DownloadProgressListener downloadProgressListener;
	/**
	 * Compared against MRConstants.DOWNLOAD_BOOK, DOWNLOAD_LEVEL_2 and DOWNLOAD_PREVIEW to choose
	 * what happens after a successful download.
	 */
	private int mDownloadMode;
	private int position;
	private NotificationManager notificationManager;
	private Notification.Builder mBuilder;
	/**
	 * Id that onPreExecute, onProgressUpdate and onPostExecute all use, so updates and the final
	 * cancel reach the same notification.
	 */
	private int notificationId;

	/**
	 * DownloadPdfTask
	 * 
	 * @param mode
	 *            1 or 3 -> the PDF is also inserted into the app DB after
	 *            download, 2 -> the PDF is opened after download
	 * 
	 */
	public DownloadPdfTask(Context activity, Issue issue, final int pos,
			Callbacks.EdicolaListener listener,
			Callbacks.DownloadProgressListener l, int mode) {
		this.context = activity;
		this.issue = issue;
		this.position = pos;
		mDownloadMode = mode;
		this.mEdicolaListener = listener;
		this.downloadProgressListener = l;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Reads the shared counter, which defaults to 0 when the key has never been written;
		// onPreExecute stores the next value.
		notificationId = settings.getInt("DR_NOTIFICATION_ID", 0);
	}

	@Override
	protected void onPreExecute() {

		Intent resultIntent = new Intent(context, MobileReplicaActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every task reuse one PendingIntent,
		// updated in place; tapping brings MobileReplicaActivity forward through CLEAR_TOP and
		// SINGLE_TOP instead of stacking a new copy.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder = new Notification.Builder(context);
		mBuilder.setTicker(context.getString(R.string.tv_download_text));
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentTitle(context.getString(R.string.tv_download_text));
		mBuilder.setContentText(issue.getProdTitle() + " / "
				+ issue.getIssueTitle());
		mBuilder.setSmallIcon(R.drawable.icon);
		// Determinate bar from 0 to 100, starting empty; onProgressUpdate moves it.
		mBuilder.setProgress(100, 0, false);
		mBuilder.setContentIntent(resultPendingIntent);
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification.Builder.build() exists only from Jelly Bean, so older devices use
		// getNotification(); onProgressUpdate repeats the same check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			notificationManager.notify(notificationId,
					mBuilder.getNotification());
		} else {
			notificationManager.notify(notificationId, mBuilder.build());
		}
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = settings.edit();
		// Advancing the counter gives the next task a different id, so concurrent downloads keep
		// separate notifications; commit writes synchronously before the task goes on.
		editor.putInt("DR_NOTIFICATION_ID", notificationId + 1);
		editor.commit();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Stays "" if an exception occurs before downloadPDF returns, which makes the final return
		// give the generic failure text.
		String error = "";
		try {
			// The cover is fetched only when missing, sized from the cover dimensions in pixels,
			// e.g.
			// "<base><image>/platform/android/width/W/height/H/format/png/resampling/bicubic"; a
			// failed fetch ends the task before any PDF transfer.
			if (issue.getCover() == null) {
				MobileReplicaController controller = MobileReplicaController
						.getInstance();
				Bitmap coverBitmap = controller.downloadIssueCover(context,
						DataHolder.mBaseUrl
								+ issue.getImageUrl()
								+ "/platform/android/width/"
								+ context.getResources().getDimensionPixelSize(
										R.dimen.cover_width) + "/height/"
								+ context.getResources().getDimensionPixelSize(
										R.dimen.cover_height)
								+ "/format/png/resampling/bicubic",
						issue.getLastIssueHash());
				if (coverBitmap == null) {
					return context.getString(R.string.download_pdf_failure);
				}
				byte[] cover = Common.convertBitmapToByteArray(context,
						coverBitmap);
				issue.setCover(cover);
			}
			// A size of zero or less fails the task at once, without contacting the server for the
			// PDF.
			if (issue.getPdfSize() <= 0) {
				return context.getString(R.string.download_pdf_failure);
			}
			String[] UserDataResult = MobileReplicaController.getInstance()
					.getUserData(context);
			// The session is renewed only when its key is no longer valid, passing the second
			// element of the stored user data.
			if (!MobileReplicaController.getInstance().isSessionKeyValid(
					context, DataHolder.mUser)) {
				MobileReplicaController.getInstance().verifyLogin(context,
						DataHolder.mUser, UserDataResult[1]);
			}
			error = PDFController.getInstance().downloadPDF(context,
					issue.getPdfUrl(), issue.getPdfFileName(),
					issue.getPdfSize(), this);
			// "DONE" is the only success value; book and level-2 modes also store the issue in the
			// app database, and "" is returned so onPostExecute treats it as finished.
			if (error.equals("DONE")) {
				if (mDownloadMode == MRConstants.DOWNLOAD_BOOK || mDownloadMode == MRConstants.DOWNLOAD_LEVEL_2) {
					PDFController.getInstance().insertPDFIntoAppDB(context,
							issue);
				}
				return "";
			}
		} catch (Exception e) {
		}
		// Example: an exception before the download leaves error as "", so the localized failure
		// text is returned; a non-empty error text from downloadPDF is returned unchanged.
		return error.equals("") ? context
				.getString(R.string.download_pdf_failure) : error;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		// Progress arrives as text from updateNotificationProgress and is parsed back, e.g. "42"
		// sets the bar to 42 of 100.
		mBuilder.setProgress(100, Integer.parseInt(progress[0]), false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			notificationManager.notify(notificationId,
					mBuilder.getNotification());
		} else {
			notificationManager.notify(notificationId, mBuilder.build());
		}
		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPostExecute(final String result) {
		try {
			// Whatever the result, the listener is told the download ended, the notification is
			// removed and the task is dropped from the listener before the outcome is handled.
			if (downloadProgressListener != null) {
				downloadProgressListener.onProgressFinished(position,
						issue.getProdCode());
			}
			notificationManager.cancel(notificationId);
			if (mEdicolaListener != null) {
				mEdicolaListener.removeDownloadTask(position,
						issue.getProdCode());
			}
			// A finished download is used even if the connection dropped since.
			boolean finished = result.equals("") || result.equals("DONE");
			// A failure while offline shows the connectivity message instead of the returned error
			// text.
			if (!finished && !SettingsController.isOnline(context)) {
				new MobileReplicaDialog(context,
						context.getString(R.string.connectivity_error_message))
						.show();
			} else if (finished) {
				// Preview mode opens the PDF at once; every other mode signals success and
				// broadcasts DOWNLOAD_FINISHED with the product code in PROD_CODE.
				if (mDownloadMode == MRConstants.DOWNLOAD_PREVIEW) {
					if (mEdicolaListener != null) {
						mEdicolaListener
								.showPdf(issue, true, 0, position);
					}
				} else {
					if (mEdicolaListener != null) {
						mEdicolaListener.onDownloadFinishedSuccessfully(
								position, mDownloadMode, issue.getProdCode());
					}
					Intent intent = new Intent(
							"it.gear.mobilereplica.DOWNLOAD_FINISHED");
					intent.putExtra("PROD_CODE", issue.getProdCode());
					context.sendBroadcast(intent);
				}
			} else {
				new MobileReplicaDialog(context, result).show();
			}
		} catch (Exception th) {
			th.printStackTrace();
			// The cast requires the context to be an Activity; no dialog is shown once it is
			// finishing.
			if (!((Activity) context).isFinishing()) {
				new MobileReplicaDialog(context,
						context.getString(R.string.unhandled_exception_message))
						.show();
			}
		}
	}

	/**
	 * Called directly rather than through publishProgress, so the listener runs on whatever thread
	 * calls it, keyed by this task's grid position and product code.
	 */
	public void updateProgressbar(int progress) {
		if (downloadProgressListener != null) {
			downloadProgressListener.onProgressUpdate(position, progress,
					issue.getProdCode());
		}
	}

	public void updateNotificationProgress(int progress) {
		// Progress is turned into text because the task's progress type is String; publishProgress
		// schedules onProgressUpdate on the UI thread.
		publishProgress(progress + "");
	}

}
