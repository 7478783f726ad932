/*
 * Process-wide static store that screens, tasks and controllers share instead of passing data. It
 * holds the server base URL, app id and session key, user names, license details, cached newsstand
 * and library issues and products, metadata lists, purchase state, list positions and navigation
 * flags. Fields are plain statics written without locking, so values live until the process ends
 * and the last writer wins. RetrieveIssueDetailsTask, for example, reads mBaseUrl and mSessionKey
 * to build its request URL.
 */
package it.gear.mobilereplica.utils;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFIndex;
import it.gear.mobilereplica.model.Product;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class DataHolder 
{
	/**
	 * No default value: it must be set before any task concatenates it into a request URL.
	 */
	public static String mBaseUrl;
	public static String mAppId;
	/**
	 * Empty until a session exists; appended as the sessionKey path segment of web service calls.
	 */
	public static String mSessionKey = "";
	public static String mPublicString = ""; 
	public static String mUser = "";
	
	public static String mOldUser = "";
	
	/**
	 * The only private flag that starts true; goToEdicola and goToScaffale default to false.
	 */
	private static boolean showDialogRefresh = true;
	private static boolean goToEdicola;
	private static boolean goToScaffale;
	private static PDFIndex indexData;
	/**
	 * The license values are reached only through the getters and setters below and are null until
	 * set.
	 */
	private static String mLicenseKey;
	private static String mLicenseEmail;
	private static String mLicenseCompany;
	
	//Data of issues stored in library
	public static Issue[] mLibraryIssues = null;
	//Issues of the product opened in the newsstand (level 2)
	public static Issue[] issues = null;
	public static boolean mShowGoogleError = false;
	public static boolean mShouldReloadEdicola = false;
	
    public static List<String> mServerProductIds = null;
    public static List<String> mServerProdIdsDur = null;
	
	// Edicola cache structures
	public static Vector<Product> mEdicolaProducts = null;
    public static Vector<Vector<Issue>> categorizedIssues = null;
    public static Vector<Vector<Product>> categorizedProducts = null;
    public static int currentOrder = MRConstants.ORDER_BY_DATE;
	
	// Metadata holder
    public static Vector<HashMap<String, String>> mMetaData = null;
    public static Vector<HashMap<String, String>> mFilteredMetaData = null;
    
    public static boolean mStartPurchaseProcedures;
    public static Product mProductToPurchase;
    
    public static int firstVisibleItem = 0;
    public static int visibleItemCount = 0;
    
    public static boolean isGoToEdicola() 
    {
		return goToEdicola;
	}
	
	
	public static void setGoToEdicola(boolean goToEdicola) 
	{
		DataHolder.goToEdicola = goToEdicola;
	}
	
	
	public static boolean isShowDialogRefresh() 
	{
		return showDialogRefresh;
	}

	
	public static void setShowDialogRefresh(boolean showDialogRefresh) 
	{
		DataHolder.showDialogRefresh = showDialogRefresh;
	}

	
	public static PDFIndex getIndexData() 
	{
		return indexData;
	}

	
	public static void setIndexData(PDFIndex indexData) 
	{
		DataHolder.indexData = indexData;
	}

	
	public static boolean isGoToScaffale() 
	{
		return goToScaffale;
	}
	
	
	public static void setGoToScaffale(boolean goToScaffale) 
	{
		DataHolder.goToScaffale = goToScaffale;
	}

	
	public static String getLicenseKey() 
	{
		return mLicenseKey;
	}

	
	public static void setLicenseKey(String mLicenseKey) 
	{
		DataHolder.mLicenseKey = mLicenseKey;
	}
	
	
	public static String getLicenseEmail() 
	{
		return mLicenseEmail;
	}

	
	public static void setLicenseEmail(String mLicenseEmail) 
	{
		DataHolder.mLicenseEmail = mLicenseEmail;
	}

	
	public static String getLicenseCompany() 
	{
		return mLicenseCompany;
	}

	
	public static void setLicenseCompany(String mLicenseCompany) 
	{
		DataHolder.mLicenseCompany = mLicenseCompany;
	}
}
