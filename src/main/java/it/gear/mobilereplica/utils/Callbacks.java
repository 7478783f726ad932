/*
 * Groups the listener interfaces through which tasks, fragments and activities report results to
 * their callers, such as login checks, bookmark and search selections, issue version updates,
 * purchase data and download progress. EdicolaListener is the widest, covering download
 * completion, errors, image loading, issue details and newsstand refresh; RetrieveIssueDetailsTask
 * calls its onIssueInfoLoaded.
 */
package it.gear.mobilereplica.utils;

import android.graphics.Bitmap;
import android.view.View;

import it.gear.mobilereplica.model.Issue;

public final class Callbacks 
{
	/**
	 * 
	 * Callback interfaces
	 * 
	 */
	public interface IVerifyLoginCallback
	{
		public void onLoginVerified(int errorCode);
	}
	
	
	public interface IBookmarksNotesCallback
	{
		public void onBookmarksNotesItemSelected(int pageNumber, boolean isBookmark);
	}
	
	
	public interface ISearchResultCallback
	{
		public void onSearchResultItemSelected(int pageNumber);
	}
	
	
	public interface ICloseActivityCallback
	{
		public void onCloseActivity();
	}
	
	public interface IssueVersionUpdateListener
	{
		public void onIssueVersionUpdated(final int pSiteId, final int pIssueId, final String pIssueTitle, final byte[] pCoverByteData, final Bitmap pCoverBitmap);
	}
	
	public interface PurchasedDataUpdateListener
	{
		public void onPurchasedDataUpdated(final boolean pUpdateData);
	}
	
    public interface DownloadProgressListener
    {
    	public void onProgressUpdate(int pIssueId, int pQueueId, String pIssueTitle);
    	public void onProgressFinished(int pIssueId, String pIssueTitle);
    }
    
    public interface EdicolaListener {
    		public void onDownloadFinishedSuccessfully(int pIssueId, int pDownloadMode, String pPdfFileName);
    		public void showErrorInEdicola(String pErrorMessage);
    		public void removeDownloadTask(int pIssueId, String pPdfName);
    		public boolean onImageLoadingComplete(int pIssueId, int pDownloadMode, Bitmap pLoadedBitmap, String pUri);
    		/**
    		 * RetrieveIssueDetailsTask passes its fields straight through here; pNewIssue can be
    		 * null when the controller returned no issue, and pNeedToDownload is then false.
    		 */
    		public void onIssueInfoLoaded(Issue pNewIssue, int pPosition, boolean pNeedToDownload, View pConvertView, int pDownloadMode);
    		public void showPdf(Issue pIssue, boolean pDownload, int pDownloadMode, int pPosition);
    		public void onEdicolaLoaded();
    		public void onRefreshEdicola();
    }
}
