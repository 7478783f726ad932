/*
 * Downloads a new version of an issue after the user accepts it in CheckIssueVersionTask, under
 * its own progress dialog. doInBackground fetches the new cover and the PDF using the download
 * information array, then records the version in the database; onPostExecute tells the listener
 * and opens the viewer on the same path. Any exception there closes the dialog and shows a generic
 * error instead.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

/**
 * Task utilizzato per scaricare la nuova copia di un fascicolo
 */
public class DownloadNewIssueVersionTask extends AsyncTask<Object, Void, Void> {
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private String[] mDownloadInfo;
	private Issue mIssue;
	private byte[] mNewCover;
	private Bitmap mCoverBitmap;
	private String mPdfPath;
	private int mPageToShow;
	private int mPositionInList;
	private int mPosition;
	private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;

	public DownloadNewIssueVersionTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.download_in_progess_warning), true);
	}

	@Override
	protected Void doInBackground(Object... params) {
		// Same fixed order CheckIssueVersionTask passes them in: Issue, PDF path, page, download
		// information, position in list, position, listener.
		mIssue = (Issue) params[0];
		mPdfPath = (String) params[1];
		mPageToShow = (Integer) params[2];
		mDownloadInfo = (String[]) params[3];
		mPositionInList = (Integer) params[4];
		mPosition = (Integer) params[5];
		mIssueVersionUpdateListener = (Callbacks.IssueVersionUpdateListener) params[6];

		// The URL is the base URL, then mDownloadInfo[1], then the cover size in pixels from
		// resources; with width 300 and height 400 it ends
		// /width/300/height/400/format/png/resampling/bicubic.
		mCoverBitmap = MobileReplicaController.getInstance().downloadIssueCover(mContext,
				DataHolder.mBaseUrl + mDownloadInfo[1] + "/platform/android/width/" + mContext.getResources().getDimensionPixelSize(R.dimen.cover_width) + "/height/" + mContext.getResources().getDimensionPixelSize(R.dimen.cover_height) + "/format/png/resampling/bicubic",
				mIssue.getLastIssueHash());
		// If the cover download fails, mNewCover stays null, and null is what the database update
		// and the listener receive.
		if (mCoverBitmap != null) {
			mNewCover = Common.convertBitmapToByteArray(mContext, mCoverBitmap);
		}

		// The PDF is saved under the issue's existing file name, so mPdfPath is reused to open it.
		// The new version is recorded only once its PDF is downloaded whole.
		if (PDFController.getInstance().downloadPDF(mContext, mDownloadInfo[0], mIssue.getPdfFileName(), Integer.valueOf(mDownloadInfo[3]), null).equals("DONE")) {
			PDFController.getInstance().updateIssueVersion(mContext, mIssue.getId(), mDownloadInfo[2], mNewCover);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {

			// Reached whatever downloadPDF returned; the listener gets mDownloadInfo[2] along with
			// the cover bytes and bitmap.
			if (mIssueVersionUpdateListener != null) {
				mIssueVersionUpdateListener.onIssueVersionUpdated(mPositionInList, mPosition, mDownloadInfo[2], mNewCover, mCoverBitmap);
			}

			mProgressDialog.dismiss();
			// The signature is re-read from the database for the viewer.
			String signature = PDFController.getInstance().getIssueSignature(mContext, mIssue.getId());
			Common.goToPdfViewer(mContext, mPdfPath, mIssue.getIssueTitle(), mIssue.getProdCode(), mIssue.getSku(), mIssue.getProdTitle(), mIssue.getId(), mIssue.getSamplePages(), mPageToShow, mIssue.getIssueNumber(), mIssue.getIssueYear(), mIssue.getIssueTitleSuffix(), signature, mIssue.isOnlyShop());
		} catch (Exception e) {
			mProgressDialog.dismiss();
			new MobileReplicaDialog(mContext, mContext.getString(R.string.unhandled_exception_message)).show();
		}
	}

}
