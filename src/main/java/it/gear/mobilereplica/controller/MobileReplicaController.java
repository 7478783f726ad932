/*
 * Singleton that sits between the publishing web service, the local MRDBAdapter database and the
 * activities. activateApp must run first: it resolves the service base URL into
 * DataHolder.mBaseUrl, which most request builders here prefix. verifyLogin then stores the
 * session key that level 1 and level 2 downloads, cover downloads and purchase sync append to
 * their URLs. Downloads write their results into DataHolder static fields instead of returning
 * them, and signal only through an error string that is empty on success. Comparator inner classes
 * order those lists, and the in-app purchase methods reconcile store billing data with the product
 * list and push receipts to the server.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import it.gear.inappmanager.Base64;
import it.gear.inappmanager.Purchase;
import it.gear.inappmanager.SkuDetails;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.DeviceStatus;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.MRDBAdapter;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.utils.AESCrypto;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the controller for MobileReplica framework. its main goal is to
 * interface between Model and View manage the business logic
 */

public class MobileReplicaController {

	/**
	 * Created lazily by getInstance on its first call and then shared by every caller.
	 */
	private static MobileReplicaController instance= null;
	
	/**
	 * Unfiltered product list, set from outside through setEdicolaProductsBackup, so that
	 * searchEdicolaLv1Pdf can filter it again and again while DataHolder.mEdicolaProducts holds
	 * only the filtered view.
	 */
	private static Vector<Product> edicolaProductsBackup;
	
	/**
	 * Result of the last category search; searchEdicolaLv1Pdf rebuilds it on every call.
	 */
	private static Vector<Product> searchResultLv1 = null;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private MobileReplicaController(){}
	
	public static MobileReplicaController getInstance(){
		
		if (instance == null){
			
			instance = new MobileReplicaController();
		}
		
		return instance;
	}
	
	public void activateApp(Context context){
		
    	// Runs at most once per process: nothing is done when mBaseUrl is already set. Otherwise
    	// the URL is read from the database or, failing that, fetched from the activation service
    	// and saved. Every exception is swallowed, so a failed activation just leaves mBaseUrl
    	// unset.
    	try {
    		
			if (StringUtils.isEmpty(DataHolder.mBaseUrl)){
				
				// The package name is the app id; it is sent as appname on activation and is
				// substituted into the level 1 and purchase URLs.
				DataHolder.mAppId = context.getPackageName();
				
				MRDBAdapter db = new MRDBAdapter();
				db.createOrOpenDB(context);
				String baseUrl = db.getBaseUrl();
				db.close();
				
				// A stored URL with a plain http scheme (lower or upper case prefix) is thrown
				// away. Its encrypted form, matching how it is saved further down, is deleted, and
				// baseUrl is cleared so the activation request below runs again.
				if (!StringUtils.isEmpty(baseUrl) && (baseUrl.startsWith("http:") || baseUrl.startsWith("HTTP:"))){
					
					db = new MRDBAdapter();
		    		db.createOrOpenDB(context);
		    		db.deleteBaseUrl(Common.encryptAES(baseUrl.getBytes()));
					db.close();
					baseUrl = "";
				}
				
				if(StringUtils.isEmpty(baseUrl)){
				
					// The "§" placeholder takes the activation token from resources, and the app
					// id is appended as the appname value.
					String urlActivation = "https://activation.example/app/?key=§&appname=".replace("§", context.getString(R.string.activation_token)) + DataHolder.mAppId;
					InputStream responseStream = WebserviceController.getInstance().returnInStream(urlActivation);
					
					BufferedReader r = new BufferedReader(new InputStreamReader(responseStream));
       			 	StringBuilder total = new StringBuilder();
       			 	String line;
       			 	
       			 	// Collects the whole response into one string, each line followed by a
       			 	// newline; the trim calls below remove the trailing one before the response is
       			 	// checked.
       			 	while ((line = r.readLine()) != null) {
       				 	total.append(line + "\n");
       			 	}
       			 	
       			 	responseStream.close();
       			 	String response = total.toString();
					
       			 	// A trimmed, case-insensitive reply of "ko" means activation was refused, and
       			 	// mBaseUrl then stays unset.
       			 	if(!StringUtils.isEmpty(response) && !response.trim().toLowerCase(Locale.getDefault()).equals("ko")){
       			 		
       			 		if(StringUtils.isNotEmpty(response) && !response.trim().toLowerCase(Locale.getDefault()).equals("ko")){
       			 		
       			 			// The base URL is whatever follows the first ">" in the trimmed reply.
       			 			// For example "OK>base/" gives "base/". With no ">" substringAfter
       			 			// yields an empty string.
       			 			baseUrl = StringUtils.substringAfter(response.trim(), ">");
	       			 		DataHolder.mBaseUrl = baseUrl;
	       			 		db = new MRDBAdapter();
	           				db.createOrOpenDB(context);
	           				// The token is stored next to the URL. The URL is stored encrypted
	           				// when Common.encryptAES returns a value, and as plain text when it
	           				// returns null.
	           				db.insertConfigValue("Token", context.getString(R.string.activation_token));
	           				String cyphedBaseUrl = Common.encryptAES(baseUrl.getBytes());
	           				
	           				if(cyphedBaseUrl != null){
	           					db.insertConfigValue("BaseUrl", cyphedBaseUrl);
	           				}else{
	           					db.insertConfigValue("BaseUrl", baseUrl);
	           				}
	           				
	           				db.close();
       			 		}
       			 		
					}
				}else{
        			
					// The database already held a usable URL, so it only needs loading into
					// DataHolder.
					DataHolder.mBaseUrl = baseUrl; 
        		}
			}
		} catch (Exception e) {
		}
    }
	
	public String verifyLogin(Context context, String username, String password) {
		
		
		// Returns "" on success, or a localized or server-supplied message. On success it keeps
		// the returned token as the session key, moves the previous DataHolder.mUser into mOldUser
		// and records the new username. It needs mBaseUrl from activateApp.
		String errorMessage = "";
		JSONObject json = null;
		 
		try {
			 
			String url = "";
			// There are two URL layouts. With use_base_login, a fixed login endpoint receives the
			// URL-encoded base URL; otherwise the request goes to the base URL itself and carries
			// the base URL Base64-encoded as a parameter.
			if(context.getResources().getBoolean(R.bool.use_base_login)){
				
				url += MRConstants.BASE_LOGIN_VERIFY + URLEncoder.encode(DataHolder.mBaseUrl,"utf-8");
			}else{
				
				url += DataHolder.mBaseUrl + MRConstants.LOGIN_VERIFY + URLEncoder.encode(Base64.encode(DataHolder.mBaseUrl.getBytes()),"utf-8");
			}
			
			// In the template "£" stands for the username and "§" for the password; an empty value
			// is substituted as an empty string.
			url = url.replace("£",StringUtils.isEmpty(username)?"":URLEncoder.encode(username,"utf-8")).replace("§",StringUtils.isEmpty(password)?"":URLEncoder.encode(password,"utf-8"));
			 
			
			// URLEncoder encodes spaces as "+", and a literal plus becomes "%2B", so this replace
			// turns only former spaces into %20 before the call.
			json = WebserviceController.getInstance().callWebService(context, url.replace("+", "%20"), true);
			
			if (json == null) {
				 
				errorMessage = context.getString(R.string.operation_error);
			} else if (!json.isNull("err_code") && json.getInt("err_code") != 0) {
				
				int stringResourceId = Common.getErrorDescr(json.getInt("err_code"));
				 
				if (stringResourceId == -1) {
					
					errorMessage = json.getString("err_descr");
				} else {
				 
					errorMessage = context.getString(stringResourceId);
				}
			}else{
				 
				// optString gives "" when token is absent, so such a success reply leaves an empty
				// session key.
				DataHolder.mSessionKey = json.optString("token"); 
				DataHolder.mOldUser = DataHolder.mUser;
				DataHolder.mUser = username;
			}
		} catch (Exception e) {
			
			errorMessage = context.getString(R.string.operation_error);
		}
		
		return errorMessage;
	}
	
	/** 
	 * Downloads the level 1 (newsstand) product list.
	 */
	public String getEdicolaLevel1Products(Context context, String username, boolean isDemoUser) {

		// Fills DataHolder.mEdicolaProducts, mServerProductIds, mServerProdIdsDur and, when search
		// is enabled, mMetaData from the subscriptions reply, and returns "" or an error message.
		// It needs mBaseUrl and, for user-specific content, the session key from verifyLogin.
		String errorMessage = "";
		JSONObject json = null;
		try {
			
			// Template placeholders: "^" is the app id, "£" the username and "§" the session key;
			// an empty username or key becomes an empty segment.
			String url = DataHolder.mBaseUrl + MRConstants.EDICOLA_LEVEL_1.replace("^", DataHolder.mAppId).replace("£",StringUtils.isEmpty(username)?"":URLEncoder.encode(username,"utf-8")).replace("§",StringUtils.isEmpty(DataHolder.mSessionKey)?"":URLEncoder.encode(DataHolder.mSessionKey,"utf-8"));

			// The device id is always appended; the current time in milliseconds is appended only
			// when async_key is enabled.
			url += "/deviceId/" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if (context.getResources().getBoolean(R.bool.async_key)){
				
				url += "/currentDate/" + System.currentTimeMillis();
			}
			
			// With in-app purchase enabled, the locally stored purchase and expiry dates for the
			// fixed product id package name + ".test.1a" are sent as epoch milliseconds. Each is 0
			// when the database has no record or cannot be opened.
			if(context.getResources().getBoolean(R.bool.enable_inapp_purchase)){
			
				long expireSubsDate = 0;
				long purchaseSubsDate = 0;
				String productId = context.getPackageName() + ".test.1a";
				
				Date tmpDate = getSubscriptionPurchaseDate(context, productId);
				
				if (tmpDate != null){
					
					purchaseSubsDate = tmpDate.getTime();
				}
				
				tmpDate = getSubscriptionExpireDate(context, productId);
				
				if (tmpDate != null){
					
					expireSubsDate = tmpDate.getTime();
				}
				
				url += "/purchaseDate/" + purchaseSubsDate + "/expireDate/" + expireSubsDate;
				
				Log.w("---url-- ", "/purchaseDate/" + purchaseSubsDate + "/expireDate/" + expireSubsDate);
			}
			
			Log.w("--- DEBUG ---", "Inizio download getEdicolaLevel1Products");
			json = WebserviceController.getInstance().callWebService(context, url.replace("+", "%20"), true);
			Log.w("--- DEBUG ---", "Fine download getEdicolaLevel1Products");

			if (json == null) {

				Log.d("MobileReplica", "ATTENZIONE, errore requireBooksData");
				errorMessage = context.getString(R.string.operation_error);
			} else if (!json.isNull("err_code") && json.getInt("err_code") != 0) {
				
				int stringResourceId = Common.getErrorDescr(json.getInt("err_code"));

				if (stringResourceId == -1) {
					
					errorMessage = json.getString("err_descr");
				} else {
					
					errorMessage = context.getString(stringResourceId);
				}
			}else{

				// Server flags are persisted to the default shared preferences, share_status as
				// ENABLE_PDF_SHARE and library_levels as LIBRARY_LEVELS; a missing key keeps the
				// earlier stored value.
				if(!json.isNull("share_status")){
					
					PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ENABLE_PDF_SHARE",json.optBoolean("share_status")).commit();
				}
				
				if(!json.isNull("library_levels")){
					
					PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("LIBRARY_LEVELS",json.optInt("library_levels")).commit();
				}
				
				Log.w("--- DEBUG ---", "Inizio caricamento");
				
				// getJSONArray throws when subscriptions is missing. The catch then returns the
				// operation error while mEdicolaProducts still holds the previous list, because it
				// is replaced only on the next line.
				JSONArray prods = json.getJSONArray("subscriptions");
				int numOfImages = prods.length();
				
				// The product list is rebuilt on each call. The two id lists are reused but
				// cleared, so they hold only this reply's entries.
				DataHolder.mEdicolaProducts = new Vector<Product>();
				
				if (DataHolder.mServerProductIds == null){
					
					DataHolder.mServerProductIds = new ArrayList<String>();
				}
				
				DataHolder.mServerProductIds.clear();
				
				if (DataHolder.mServerProdIdsDur == null){
					
					DataHolder.mServerProdIdsDur = new ArrayList<String>();
				}
				
				DataHolder.mServerProdIdsDur.clear();
				 
				//SEARCH ONLINE
				if(context.getResources().getBoolean(R.bool.enable_search)){
					
					DataHolder.mMetaData = null;
					DataHolder.mMetaData = new Vector<HashMap<String,String>>();
				}
				
				// Required fields are read with getString or getLong, so one missing field aborts
				// the loop with the operation error and leaves mEdicolaProducts partly filled.
				// Optional fields use opt* defaults of "" or 0.
				for (int i = 0; i < numOfImages; i++) {
					
					JSONObject prod2 = (JSONObject) prods.get(i);

					Product currentProduct = new Product();
					currentProduct.setProductCode(prod2.getString("prod_code"));
					currentProduct.setProductTitle(prod2.getString("prod_title"));
					currentProduct.setIssuesUrl(prod2.optString("issues_url"));
					currentProduct.setLastIssueTitle(prod2.getString("last_issue_title"));
					currentProduct.setLastIssueDate(prod2.getString("last_issue_date"));
					currentProduct.setLastIssueNumber(prod2.getString("last_issue_number"));
					currentProduct.setLastIssueYear(prod2.getString("last_issue_year"));
					currentProduct.setLastIssueDateUtc(prod2.getLong("last_issue_timestamp"));
					currentProduct.setImageUrl(prod2.getString("cover_url"));
					currentProduct.setType(prod2.optString("type"));
					currentProduct.setStoreTitle(prod2.optString("store_title"));
					currentProduct.setDescription(prod2.optString("store_description"));
					currentProduct.setCategory(prod2.optString("category"));
					currentProduct.setIssuesCount(prod2.optInt("issues_count"));
					currentProduct.setStatus(prod2.optString("status"));
					currentProduct.setDescription("" + prod2.optInt("download_size"));
					currentProduct.setLastIssueHash(prod2.optString("last_issue_hash"));
					currentProduct.setOnlyShop(prod2.optInt("only_shop"));
					
					JSONArray prods3 = prod2.optJSONArray("store_info");
					
					if (prods3 != null){
						
						List<StoreInfo> storeInfos = new ArrayList<StoreInfo>();
						
						for (int j = 0 ; j < prods3.length(); j++){
							
							JSONObject prod4 = (JSONObject) prods3.get(j);
							StoreInfo newStoreInfo = new StoreInfo();
							newStoreInfo.setSubscriptionDays(prod4.getInt("subscription_days"));
							newStoreInfo.setStorePrice(prod4.getString("store_price"));
							newStoreInfo.setStoreProductId(prod4.getString("store_prod_id"));
							
							// Store entries whose status is anything other than "active",
							// including a missing status, are recorded twice: as a bare id, and in
							// mServerProdIdsDur as "id§days". For example, id "p.a" with 30 days
							// becomes "p.a§30", the form handleRestoredPurchaseInfo splits.
							if (prod4.optString("status") != null && !prod4.optString("status").equals("active")){
								
								DataHolder.mServerProductIds.add(prod4.getString("store_prod_id"));
								DataHolder.mServerProdIdsDur.add(prod4.getString("store_prod_id") + "§" + newStoreInfo.getSubscriptionDays());
							}
							
							newStoreInfo.setPurchaseUrl(prod4.optString("purchase_url"));
							
							storeInfos.add(newStoreInfo);
						}
						
						currentProduct.setStoreInfos(storeInfos);
					}
					
					//SEARCH ONLINE
					if(context.getResources().getBoolean(R.bool.enable_search)){
					
						// Each meta_data object is flattened into a string map holding all its
						// keys and appended to one shared mMetaData list covering all products;
						// the map keeps no reference to its product.
						JSONArray prods4 = prod2.optJSONArray("meta_data");
						
						if (prods4 != null){
							
							for (int h = 0 ; h < prods4.length(); h++){
									
									HashMap<String, String> hashData = new HashMap<String,String>();
									JSONObject prod5 = (JSONObject) prods4.get(h);
									@SuppressWarnings("unchecked")
									Iterator<String> iter = prod5.keys();
									
									while (iter.hasNext()) {
										
										String key  = iter.next();
										String value = prod5.getString(key);
										hashData.put(key, value);
									}
									
									DataHolder.mMetaData.add(hashData);
							}
						}
					}
					
					
					// A product with exactly one issue is matched against locally stored PDFs: the
					// last issue filename minus its extension is the issue id. A hit marks the
					// product downloaded. A filename without "." makes substring throw, which ends
					// the whole load with the operation error.
					if(currentProduct.getIssuesCount() == 1){
						
						Issue issueSelect = PDFController.getInstance().getIssueInfo(context,prod2.optString("last_issue_filename").substring(0,prod2.optString("last_issue_filename").lastIndexOf('.')));
						
						if (issueSelect != null){
							
							currentProduct.setDownloaded(true);
							currentProduct.setProductDetails(issueSelect);
						}
					}
					 
					DataHolder.mEdicolaProducts.add(currentProduct);
				}
				
				Log.w("--- DEBUG ---", "Terminato caricamento");
			}

		} catch (Exception e) {
				
			e.printStackTrace();
			errorMessage = context.getString(R.string.operation_error);
		} 

		return errorMessage;
	}
	
	// orderType: 5 = by date, 6 = by title, 4 = by category
	public Vector<Product> orderProducts(Context context,Vector<Product> mEdicolaProducts, int orderType) {

		// Sorts the given vector in place and returns it; vectors of zero or one element, and
		// unknown order types, are left as they are. Collections.sort is stable, so successive
		// sorts layer: the last comparator is the primary key and earlier ones break ties. For
		// date order with sort_by_onlyShop, the result is ordered by only-shop value, then type
		// descending, then newest first.
		if (orderType == MRConstants.ORDER_BY_DATE) {
			
			if (mEdicolaProducts.size() > 1) {
			
				Collections.sort(mEdicolaProducts, new ProductSortByDateDesc());
				
				if (context.getResources().getBoolean(R.bool.sort_by_onlyShop)) {
					Collections.sort(mEdicolaProducts, new ProductSortByType());
					Collections.sort(mEdicolaProducts, new ProductSortByOnlyShop());
				}	
			}
			
		} else if (orderType == MRConstants.ORDER_BY_TITLE) {

			if (mEdicolaProducts.size() > 1)
				Collections.sort(mEdicolaProducts, new ProductSortByTitle());
		}	else if (orderType == MRConstants.ORDER_BY_CATEGORY) {
			
			if (mEdicolaProducts.size() > 1) {
				// A title sort followed by a stable category sort gives category groups with
				// titles in alphabetical order inside each group.
				Collections.sort(mEdicolaProducts, new ProductSortByTitle());

				Collections.sort(mEdicolaProducts, new ProductSortByCategory());
			}
		}

		return mEdicolaProducts;
	}
	
	
	public Issue[] orderIssues(Issue[] mIssues, int orderType) {

		// Arrays.asList is backed by the array, so sorting reorders mIssues itself;
		// toArray(mIssues) then copies back into that same array and returns it. Other order types
		// return the array unchanged.
		List<Issue> issueOrdered = Arrays.asList(mIssues);

		if (orderType == MRConstants.ORDER_BY_DATE) {

			Collections.sort(issueOrdered, new IssueSortByDateDesc());
		} else if (orderType == MRConstants.ORDER_BY_TITLE) {

			Collections.sort(issueOrdered, new IssueSortByTitle());
		}

		return issueOrdered.toArray(mIssues);

	}

	public Issue[] orderRivista(Issue[] mRiviste, int orderType) {

		// Sorts the caller's array in place like orderIssues. The category case also publishes
		// per-category groups to DataHolder.categorizedIssues.
		List<Issue> rivistaOrdered = Arrays.asList(mRiviste);

		if(orderType == MRConstants.ORDER_BY_DATE){
			
			if (rivistaOrdered.size() > 1){
				
				Collections.sort(rivistaOrdered, new RivistaSortByDateDesc());
			}
		} else if (orderType == MRConstants.ORDER_BY_TITLE){
			
			if (rivistaOrdered.size() > 1){
				
				Collections.sort(rivistaOrdered, new RivistaSortByTitle());
			}
		} else if(orderType == MRConstants.ORDER_BY_CATEGORY){
			
			if (rivistaOrdered.size() > 1){
				
				// group issues by category, each group sorted by date
				Collections.sort(rivistaOrdered, new RivistaSortByCategory());
				// After the category sort, equal categories sit next to each other. Whenever an
				// unseen category appears, the group collected so far is sorted by date and saved,
				// and a new group starts. For example, categories A, B, A sort to A, A, B and give
				// groups [A, A] and [B].
				Vector<String> categories = new Vector<String>();
				Vector<Issue> categoryForIssues = null;
				Vector<Vector<Issue>> categorizedLevelIssues =  new Vector<Vector<Issue>>();
				
				for(int i = 0;i< rivistaOrdered.size();i++){
				
					if(!categories.contains(rivistaOrdered.get(i).getCategory())){
						
						categories.add(rivistaOrdered.get(i).getCategory());

						if(categoryForIssues!= null && categoryForIssues.size() > 0){
							
							if (categoryForIssues.size() > 1){
								
								Collections.sort(categoryForIssues, new RivistaSortByDateDesc());
							}
							categorizedLevelIssues.add(categoryForIssues);
						}
							
						categoryForIssues = new Vector<Issue>();
					}
					
					categoryForIssues.add(rivistaOrdered.get(i));
				}

				// The loop closes a group only when the next category starts, so the last group is
				// closed here. categoryForIssues is not null because size > 1 guarantees the loop
				// ran.
				if (categoryForIssues.size() > 1){
					
					Collections.sort(categoryForIssues, new RivistaSortByDateDesc());
				}
				
				categorizedLevelIssues.add(categoryForIssues);
				DataHolder.categorizedIssues = categorizedLevelIssues;
			}
		}

		// For category order the returned array is sorted by category only, keeping input order
		// within a category; the newest-first order exists only in the separate group vectors.
		return rivistaOrdered.toArray(mRiviste);

	}

	/**
	 * Orders products newest first by last issue time. Timestamps are in seconds and are scaled by
	 * 1000 to milliseconds; negating compareTo reverses the natural order.
	 */
	public class ProductSortByDateDesc implements Comparator<Product> {

		@Override
		public int compare(Product o1, Product o2) {
			 
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(o1.getLastIssueDateUtc()*1000);
			Date tempO1 = cal.getTime();
			
			cal.setTimeInMillis(o2.getLastIssueDateUtc()*1000);
			Date tempO2 = cal.getTime();
			
			return (tempO1.compareTo(tempO2) * (-1));
		}
	}

	/**
	 * Case-insensitive title order. Both calls use the default locale, because the no-argument
	 * toUpperCase does too. A null title throws.
	 */
	public class ProductSortByTitle implements Comparator<Product> {

		@Override
		public int compare(Product o1, Product o2) {

			String title1 = o1.getProductTitle().toUpperCase(Locale.getDefault());
			String title2 = o2.getProductTitle().toUpperCase();

			return title1.compareTo(title2);
		}
	}

	/**
	 * Case-insensitive category order. optString stores a missing category as "", which sorts
	 * before every other category.
	 */
	public class ProductSortByCategory implements Comparator<Product> {

		@Override
		public int compare(Product o1, Product o2) {

			String category1 = o1.getCategory().toUpperCase(Locale.getDefault());
			String category2 = o2.getCategory().toUpperCase();

			return category1.compareTo(category2);
		}
	}
	
	/**
	 * Reverse alphabetical order of the upper-cased type, so for example "SUBSCRIPTION" comes
	 * before "FREE".
	 */
	public class ProductSortByType implements Comparator<Product> {

		@Override
		public int compare(Product o1, Product o2) {

			String type1 = o1.getType().toUpperCase(Locale.getDefault());
			String type2 = o2.getType().toUpperCase();

			return type1.compareTo(type2) * (-1);
		}
	}
	
	/**
	 * Ascending order of getOnlyShop, so products with the lower value come first.
	 */
	public class ProductSortByOnlyShop implements Comparator<Product> {

		@Override
		public int compare(Product o1, Product o2) {

			return o1.getOnlyShop().compareTo(o2.getOnlyShop());
		}
	}
	
	/**
	 * Newest issue first. saveFromJsonIntoIssue builds the dates from issue_timestamp, so an issue
	 * with no timestamp has epoch 0 and sorts last.
	 */
	public class IssueSortByDateDesc implements Comparator<Issue> {

		@Override
		public int compare(Issue o1, Issue o2) {

			Date tempO1 = o1.getIssueDate();
			Date tempO2 = o2.getIssueDate();
			return (tempO1.compareTo(tempO2) * (-1));
		}
	}

	/**
	 * Title order here is case-sensitive, unlike RivistaSortByTitle: "a" sorts after "Z".
	 */
	public class IssueSortByTitle implements Comparator<Issue> {

		@Override
		public int compare(Issue o1, Issue o2) {

			String title1 = o1.getIssueTitle();
			String title2 = o2.getIssueTitle();

			return title1.compareTo(title2);
		}

	}

	/**
	 * Same newest-first rule as IssueSortByDateDesc, used by orderRivista.
	 */
	public class RivistaSortByDateDesc implements Comparator<Issue> {

		@Override
		public int compare(Issue o1, Issue o2) {
			Date tempO1 = o1.getIssueDate();
			Date tempO2 = o2.getIssueDate();
			return (tempO1.compareTo(tempO2) * (-1));
		}
	}

	/**
	 * Case-insensitive title order in the default locale.
	 */
	public class RivistaSortByTitle implements Comparator<Issue> {

		@Override
		public int compare(Issue o1, Issue o2) {

			String title1 = o1.getIssueTitle().toUpperCase(Locale.getDefault());
			String title2 = o2.getIssueTitle().toUpperCase();

			return title1.compareTo(title2);
		}

	}
	
	/**
	 * Case-insensitive category order, used so that equal categories become adjacent before
	 * orderRivista groups them.
	 */
	public class RivistaSortByCategory implements Comparator<Issue> {

		@Override
		public int compare(Issue o1, Issue o2) {

			String category1 = o1.getCategory().toUpperCase(Locale.getDefault());
			String category2 = o2.getCategory().toUpperCase();

			return category1.compareTo(category2);
		}

	}

	public String[] getUserData(Context mContext){
		
		// Returns {username, password} of the current database user. Both slots hold the literal
		// text "null" when there is no user, the database cannot be opened, or anything throws;
		// searchUserData tests for that marker.
		String[] UserData = { "null", "null" };
		
		try {
			
			MRDBAdapter db;
			db = new MRDBAdapter();

			if (db.createOrOpenDB(mContext) != null) {
			
				User user = db.getCurrentUser();
				db.close();
				
				if(user != null){
					
					String encryptedPassword = user.getPassword();
					
					// The presence of cypher.txt means the stored password is encrypted and is
					// decrypted here with the device key. Without it the stored value is plain
					// text, which saveUserData re-saves encrypted; either way the caller gets the
					// plain password.
					if(new File(Common.getAppFolderPath(mContext) + "cypher.txt").exists()){
						
						encryptedPassword = AESCrypto.decrypt(getPasswordEncryptionKey(mContext).getBytes(), encryptedPassword);
					}else{
						
						saveUserData(mContext, user.getUsername(), encryptedPassword, false);
					}
			
					UserData[0] = user.getUsername();
					UserData[1] = encryptedPassword;
				}
			} 
			
		} catch (Exception e) {
			
			
		}
		
		return UserData;
	}
	
	public void saveUserData(Context mContext, String user, String password, boolean insert){
		
		// Encrypts the password with the device-derived key. It then either inserts a new current
		// user (insert true) or overwrites the current one, and mirrors the username and encrypted
		// password into the default preferences under keys taken from the field-hint strings. Any
		// exception is swallowed, so the caller gets no failure signal.
		try {
		
			String encryptedPassword = AESCrypto.encrypt(getPasswordEncryptionKey(mContext), password);
			
			MRDBAdapter db = new MRDBAdapter();
			
			// When the database cannot be opened, the method waits 100 ms and tries once more
			// before going on.
			if (db.createOrOpenDB(mContext) == null) { 

				try {
					
					Thread.sleep(100);
				} catch (InterruptedException e) { 

					Thread.interrupted();
				}
				db.createOrOpenDB(mContext);
			} 

			if(insert){
				
				db.insertIntoUsers(user, encryptedPassword,"", true);
			}else{
				
				db.updateCurrentUser(user, encryptedPassword);
			}
			
			db.close();
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

			SharedPreferences.Editor editor = sharedPref.edit();
			  
			editor.putString(mContext.getString(R.string.username_field_hint), user);
			editor.putString(mContext.getString(R.string.password_field_hint), encryptedPassword);
			editor.commit();
			
			// Writes the marker that tells getUserData the stored password is now encrypted.
			if(!new File(Common.getAppFolderPath(mContext) + "cypher.txt").exists()){
				
				createFile(mContext, "cypher.txt");
			}
		} catch (Exception ex) { 
		}
	}
	
	public void deleteCurrentUser(Context mContext){
		
		// Removes the current user from the database and blanks the mirrored preference values. It
		// has no try block, so database errors reach the caller.
		MRDBAdapter db = new MRDBAdapter();
		
		if (db.createOrOpenDB(mContext) == null) {
			
			try {
				
				Thread.sleep(100);
			} catch (InterruptedException e) { 

				Thread.interrupted();
			}
			db.createOrOpenDB(mContext); 
		}
		
		db.deleteCurrentUser();
		db.close();
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

		SharedPreferences.Editor editor = sharedPref.edit();
		  
		editor.putString(mContext.getString(R.string.username_field_hint), "");
		editor.putString(mContext.getString(R.string.password_field_hint), "");
		editor.commit();
	}

	public void searchUserData(Context mContext){
		
		try {

			// Chooses the start-up path from the saved credentials. With none, it clears
			// DataHolder.mUser and starts an anonymous level 1 load; otherwise it starts LoginTask
			// with the saved username and password.
			String[] UserDataResult = getUserData(mContext);
			
			if (UserDataResult[0].equals("null") && UserDataResult[1].equals("null")) { 
				
				// Uses the named private preferences file, not the default preferences that
				// saveUserData writes to.
				SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
				
				// LoginMessage is set to "Show" only the first time, while it is still empty, so
				// later calls leave any changed value alone.
				if(sharedPref.getString("LoginMessage", "").equals("")){ 
					
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("LoginMessage","Show");
					editor.commit();
				}
				
				DataHolder.mUser = ""; 
				
				new LoadEdicolaLevel1Task(mContext,null,UserDataResult[1]).execute();
			}else{
				
				new LoginTask(mContext, UserDataResult[0], UserDataResult[1], null, true).execute();
			}
		} catch (Exception ex) { 
		}
	}

	/** 
	 * Downloads the level 2 issues of the given product into DataHolder.issues.
	 */
	public String getEdicolaLevel2Issues (Context context, Product product){
		 
		String errorMessage = "";
		JSONObject json = null;
		
		try {

			// issuesUrl is relative to the base URL; the session key is appended as is, without
			// URL encoding.
			String url = DataHolder.mBaseUrl + product.getIssuesUrl()+ "/plattform/android/sessionKey/" + DataHolder.mSessionKey;
			
			json = WebserviceController.getInstance().callWebService(context, url, true);
			
			if (json == null) {
				 
				errorMessage = context.getString(R.string.operation_error);
			} else if (!json.isNull("err_code") && json.getInt("err_code") != 0) {
				 
				int stringResourceId = Common.getErrorDescr(json.getInt("err_code"));
				 
				if (stringResourceId == -1) {
					
					errorMessage = json.getString("err_descr");
				} else {
				 
					errorMessage = context.getString(stringResourceId);
				}
			}else{
				
				// issues_count chooses the path. A positive count reads that many entries from
				// issues, which throws if the array is shorter. Zero builds a one-element array
				// from last_issue using the product's own code and title. A negative count leaves
				// DataHolder.issues as it was.
				int numIssues = json.optInt("issues_count");

				if (numIssues > 0) {
					
					DataHolder.issues = new Issue[numIssues];
					JSONArray jsonArray = json.getJSONArray("issues");
					
					for (int i = 0; i < numIssues; i++) {
						
						JSONObject rivistaObject = jsonArray.getJSONObject(i);
						DataHolder.issues[i] = new Issue();
						// saveFromJsonIntoIssue returns null when a required field is missing; the
						// hash lookup on the next line then throws and the method returns the
						// operation error.
						DataHolder.issues[i] = saveFromJsonIntoIssue(DataHolder.issues[i], rivistaObject,json.getString("prod_code"),json.getString("prod_title"));
						
						// A cover already cached under the issue hash, and confirmed by
						// Common.isValid, is attached as a byte array.
						if (Common.isValid(context, DataHolder.issues[i].getLastIssueHash())) {
							
							Bitmap bitMap = Common.loadBitmap(context, DataHolder.issues[i].getLastIssueHash());
							
							if (bitMap != null) {
								
								DataHolder.issues[i].setCover(Common.convertBitmapToByteArray(context, bitMap));
							}
						}
					}
				} else if (numIssues == 0) {
					
					DataHolder.issues = new Issue[1];
					DataHolder.issues[0] = new Issue();
					DataHolder.issues[0] = saveFromJsonIntoIssue(DataHolder.issues[0], json.getJSONObject("last_issue"),product.getProductCode(),product.getProductTitle());
				}
				
				// Issues stored locally for this product mark which server issues are already
				// downloaded, matched by id ignoring case, and their stored cover replaces any
				// cached one.
				Issue[] arrayRivisteScaricate = PDFController.getInstance().getFascicoliForCode(context, product.getProductCode());
				
				for (int i = 0; i < DataHolder.issues.length; i++) {
					
					if(arrayRivisteScaricate != null){
					
						int index = confrontaFascicoli(DataHolder.issues[i].getId(), arrayRivisteScaricate);
						
						DataHolder.issues[i].setAlreadyDownloaded(index != -1);
						
						if (index != -1) {
							
							DataHolder.issues[i].setCover(arrayRivisteScaricate[index].getCover());
						}
					}
				}
			}
		} catch (Exception ex) {
			
			errorMessage = context.getString(R.string.operation_error);
		}

		return errorMessage;
	}

	/**
	 * Returns the index of the downloaded issue with the given id, or -1 if none matches.
	 */
	public int confrontaFascicoli(String idFascicoloDaVerificare, Issue[] insiemeRivisteScaricate) {
		
		// Linear scan in which the first match wins, so duplicate ids give the lowest index. For
		// example, id "abc" against ids ["x", "ABC"] returns 1. A null id throws, because
		// equalsIgnoreCase is called on it.
		int indexFound = -1;
		
		if (insiemeRivisteScaricate == null) {
			
			indexFound = -1;
		} else {

			int dim = insiemeRivisteScaricate.length;
			int cont = 0;
			while (cont < dim && !idFascicoloDaVerificare.equalsIgnoreCase(insiemeRivisteScaricate[cont].getId())) {
				
				++cont;
			}
			
			if (cont >= dim) {
				indexFound = -1;
			} else {
				indexFound = cont;
			}
		}
		
		return indexFound;
	}

	/**
	 * Returns the cached cover for the given hash, otherwise downloads it (up to three attempts).
	 */
	public Bitmap downloadIssueCover(Context context, String link_copertina,String id) {
		Bitmap bitmap = null;

		
		try {

			// Offline returns null at once, even when a cached copy exists, since the cache check
			// comes later.
			if(!SettingsController.isOnline(context)){
				
				return null;
			}
		
			if (Common.isValid(context, id)) {
				
				bitmap = Common.loadBitmap(context, id);
				
				if (bitmap != null) {
					
					return bitmap;
				}
			}

			// The session key is URL-encoded here, unlike in the level 2 request.
			String url = link_copertina + "/sessionKey/" + (StringUtils.isEmpty(DataHolder.mSessionKey)?"":URLEncoder.encode(DataHolder.mSessionKey,"utf-8"));
			int HttpDownTrial = 0;
			
			// Each attempt saves the stream to a file named by id and decodes it again. A null
			// stream or an undecodable file counts as a failed attempt, and after three failures
			// the method returns null.
			while (HttpDownTrial < 3) {
			
				InputStream in = WebserviceController.getInstance().openHttpConnection(url);
				
				if (in != null) {
					
					Common.saveFile(context, in, id);
					bitmap = Common.loadBitmap(context, id);
					
					if (bitmap != null) {
						
						return bitmap;
					}
				}
				
				HttpDownTrial++;
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	public void insertDeviceSyncIntoAppDB (Context context, String action, String userId) {
		
		// The insert is skipped without notice when the database cannot be opened.
		MRDBAdapter db = new MRDBAdapter();
		
		if (db.createOrOpenDB(context) != null) {

			db.insertIntoSyncDeviceTable(context, action, userId);
			db.close();
		}
	}
	
	public void deleteDeviceSyncFromKey(Context context, String key) {
		
		// The delete is skipped without notice when the database cannot be opened.
		MRDBAdapter db = new MRDBAdapter();
		
		if (db.createOrOpenDB(context) != null){
			
			db.deleteFromSyncDeviceTable(key);
			db.close();
		}
	}
	
	public DeviceStatus[] getDeviceSync (Context context) {

		// Returns null when the database cannot be opened; otherwise it returns the adapter's
		// result.
		MRDBAdapter db = new MRDBAdapter();
		
		if (db.createOrOpenDB(context) == null) {
			return null;	
		} else {
			DeviceStatus[] listInfo = db.getSyncDevice();
			db.close();
			return listInfo;
		}
	}
	
	public String sendDeviceStatusToServer(Context context, DeviceStatus deviceStatus) {
		
		// Sends action, userId, key, platform and uuid as JSON, Base64-encoded and then
		// URL-encoded, as the last path segment. It returns the server's key when err_code is 0 or
		// absent (optInt defaults to 0), and null on any other reply or on failure.
		String responseKey = null;
		
		try {
			
			String url = DataHolder.mBaseUrl + "manageDevice/data/";
			
			JSONObject jsonData = new JSONObject();
			
			jsonData.put("action", deviceStatus.getAction());
			jsonData.put("userId", deviceStatus.getUserId());
			jsonData.put("key", deviceStatus.getKey());
			jsonData.put("platform", deviceStatus.getPlatform());
			jsonData.put("uuid", deviceStatus.getUuid());
			
			url += URLEncoder.encode(Base64.encode(jsonData.toString().getBytes()), "utf-8");
			
			JSONObject json = WebserviceController.getInstance().callWebService(context, url.replace("+", "%20"), true);
			
			if (json != null && json.optInt("err_code") == 0){
				
				responseKey = json.optString("key");
			} else {
				
				return null;
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
		
		return responseKey;
	}
	
	public void goToScaffale(Context context){
		
		// Publishes the shelf issues to DataHolder.mLibraryIssues with the first entry's id
		// overwritten to "NO". An empty non-null array makes that index throw.
		Issue[] riviste =  PDFController.getInstance().getScaffaleLevel1(context);
		
		if(riviste != null){
			
			riviste[0].setId("NO");
		}
		
		DataHolder.mLibraryIssues = riviste;
		
		// Brings MobileReplicaActivity to the top with OpenScaffale set, clearing the activities
		// above it; the CLOSE_ACTIVITY broadcast is sent after the start request.
		Intent i = new Intent(context,MobileReplicaActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("OpenScaffale", true);
		context.startActivity(i);
		context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
	}
	
	public String checkUser(Context context, String user, String password){
		
		// Shows the database-locked toast and returns null when the database cannot be opened;
		// otherwise it returns the adapter's check result.
		MRDBAdapter db = new MRDBAdapter();
		
		if (db.createOrOpenDB(context) == null) {
			
			Toast.makeText(context, context.getString(R.string.db_locked_message), Toast.LENGTH_SHORT).show();
			return null;
		}else{
			
			String result = db.checkUser(user, password);
			db.close();
			return result;
		}
	}

	/**
	 * Static so that the static search can read the backup without going through getInstance.
	 */
	public static Vector<Product> getEdicolaProductsBackup() {
		return edicolaProductsBackup;
	}

	public static void setEdicolaProductsBackup(Vector<Product> edicolaProductsBackup) {
		MobileReplicaController.edicolaProductsBackup = edicolaProductsBackup;
	}
	
	private String getPasswordEncryptionKey(Context mContext){
		
		// The password key is the device's ANDROID_ID, or the package name when that is null, so a
		// stored password decrypts only with the same id.
		String deviceId = android.provider.Settings.Secure.getString(mContext.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
		
		if(deviceId == null){
			
			deviceId = mContext.getPackageName();
		}
		
		return deviceId;
	}
	
	private void createFile(Context mContext, String fileName){
		
		try {
			  
			// The file's text is never read back; only the file's existence is used, as the
			// encryption marker.
			String TESTSTRING = new String("Hello Android");
			FileOutputStream fOut = mContext.openFileOutput(fileName,Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			//Write the string to the file 
			osw.write(TESTSTRING);
			osw.flush();
			osw.close();
			  
		} catch (Exception e) { 
		}
	}

	public Issue saveFromJsonIntoIssue(Issue newIssue,JSONObject currentIssue, String prodCode, String prodTitle) {

		// Fills the given Issue in place and returns it, or null when a required field (cover_url,
		// issue_title, download_filename, order_indx, download_size) is missing; fields set before
		// the failure stay on newIssue.
		Issue issue = newIssue;
		try {
			
			issue.setPdfUrl(currentIssue.optString("download_url"));
			issue.setProdCode(prodCode);
			issue.setImageUrl(currentIssue.getString("cover_url"));
			issue.setProdTitle(prodTitle);
			issue.setIssueTitle(currentIssue.getString("issue_title"));
			issue.setPdfFileName(currentIssue.getString("download_filename"));
			issue.setOrder(currentIssue.getInt("order_indx"));
			issue.setPdfSize(currentIssue.getInt("download_size"));
			issue.setIssueNumber(currentIssue.optString("issue_number"));
			issue.setIssueYear(currentIssue.optString("issue_year"));
			issue.setIssueTitleSuffix(currentIssue.optString("issue_title_suffix"));
			issue.setCategory(currentIssue.optString("category"));
			// The id is the download filename without its extension, for example "mag_12.pdf"
			// becomes "mag_12". A name without "." makes substring throw
			// StringIndexOutOfBoundsException, which this catch does not handle.
			issue.setId(currentIssue.getString("download_filename").substring(0, currentIssue.getString("download_filename").lastIndexOf('.')));
			// issue_timestamp is in seconds, so it is scaled to milliseconds; when it is missing
			// the date is the epoch.
			issue.setIssueDate(new Date(currentIssue.optLong("issue_timestamp") * 1000));
			issue.setSku(currentIssue.optString("sku"));
			issue.setLastIssueHash(currentIssue.optString("issue_hash"));
			issue.setOnlyShop((currentIssue.optInt("only_shop") == 1));
			issue.setSignature(currentIssue.optString("signature"));
			issue.setAsyncKeyData(currentIssue.optLong("signature_end"));
			
		} catch (JSONException ex) {
			
			issue = null;
		}
		
		return issue;
	}

	public boolean isSessionKeyValid(Context context, String username) {

		// Returns true only for a non-null reply whose err_code is 0 or absent; network or
		// encoding failures return false.
		boolean isValid = false;

		try {

			String url = DataHolder.mBaseUrl+ "validateSession/user/" + URLEncoder.encode(username, "utf-8") + "/sessionKey/" + DataHolder.mSessionKey;

			JSONObject json = WebserviceController.getInstance().callWebService(context, url.replace("+", "%20"), true);
			
			if (json != null && json.optInt("err_code") == 0) {

				isValid = true;
			}
		} catch (Exception e) { 
			
			e.printStackTrace();
		}

		return isValid;
	}
	
	//SEARCH FEATURE
	public static Vector<Product> searchEdicolaLv1Pdf(String searchString){
		
		// Filters the backup by exact category equality, ignoring case, so "sport" matches "SPORT"
		// but not "sports". The matches, or null when nothing matches, replace
		// DataHolder.mEdicolaProducts and are returned. Without a backup the method returns null
		// and leaves mEdicolaProducts unchanged.
		Vector<Product> searchResult = null;

		try {
			
			searchResultLv1 = new Vector<Product>();
			
			if(edicolaProductsBackup != null){
			
				for(int i=0; i < edicolaProductsBackup.size();i++){
					
					if (edicolaProductsBackup.get(i).getCategory().equalsIgnoreCase(searchString)){
						
						searchResultLv1.add(edicolaProductsBackup.get(i));
					}
				}
				
				if (searchResultLv1.isEmpty()){
					
					DataHolder.mEdicolaProducts  = null;
					searchResult = null;
				}else{
					
					DataHolder.mEdicolaProducts  = searchResultLv1;
					searchResult = searchResultLv1;
				}
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			searchResult = null;
		}
		
		return searchResult;
	}
	//end SEARCH FEATURE
	
	public void disactivatePurchaseInfo (Context mContext) {
		
		// Marks every stored purchase inactive. handleRestoredPurchaseInfo calls this first,
		// re-adds the purchases the store reports, and then calls removeInactivePurchases to
		// delete the rest.
		try {
		
			MRDBAdapter db = new MRDBAdapter();
			
			if (db.createOrOpenDB(mContext) == null) {
				
				return;
			}
			
			db.disactivatePurchaseInfo();
			db.close();
		} catch (Exception ex) {
		}
	}
	
	public void removeInactivePurchases (Context mContext) {

		// Deletes the purchases that are still inactive after the restore pass.
		try {
			
			MRDBAdapter db = new MRDBAdapter();
			
			if (db.createOrOpenDB(mContext) == null) {
				
				return;
			}
			
			db.removeInactivePurchases();
			db.close();
		} catch (Exception ex) {
		}
	}
	
	public boolean sendPurchaseInfoToServer(Context mContext, String receipt, String purchaseUrl) {
		
		String purchaseReceipt = null;
		boolean isSyncd = false;
		
		try {
			
			// The receipt is Base64-encoded and placed in the path as the last segment.
			purchaseReceipt = Base64.encode(receipt.getBytes());
			String url = DataHolder.mBaseUrl + purchaseUrl + "/platform/android/sessionKey/" + DataHolder.mSessionKey + "/purchase_receipt/" + purchaseReceipt;
		
			JSONObject json = WebserviceController.getInstance().callWebService(mContext, url, true);
			
			Log.d("sendPurchaseInfo2Server", "purchase result = " + json);
			
			// Success requires a reply whose err_code is absent or at most 0, and which also
			// carries a non-null user field.
			if (json != null && (json.isNull("err_code") || ( json.getInt("err_code") <= 0 ))) {
				
				if (!json.isNull("user")){
					
					isSyncd= true;
				}
			} 
		} catch (Exception ex) {
		}
		
		return isSyncd;
	}
	
	public void updatePurchaseInfo (Context mContext, String productId, String purchaseReceipt, long startDate, long expireDate, int subscDuration) {
		
		// Start and expiry arrive as epoch milliseconds; one-time purchases pass 0, which stores
		// the epoch date.
		try {
		
			MRDBAdapter db = new MRDBAdapter();
			
			if (db.createOrOpenDB(mContext) == null) {
				
				return;
			}
			
			db.insertUpdatePurchaseInfo(productId, purchaseReceipt, new Date(startDate), new Date(expireDate), subscDuration);
			db.close();
		} catch (Exception ex) {
		}
	}
	
	public void FlagRecordAsSyncronized (Context mContext, String productId) {
		
		// Marks the record for productId as synchronized after the server accepted it.
		try {
		
			MRDBAdapter db = new MRDBAdapter();
			
			if (db.createOrOpenDB(mContext) == null) {
				
				return;
			}
			
			Log.d("FlagRecordAsSyncronized", "update syncd flag for " + productId);
			db.FlagRecordAsSyncronized(productId);
			db.close();
		} catch (Exception ex) {
		}
	}
	
	public List<PurchaseInfo> queryPurchaseInfo (Context context, boolean onlyNotSyncd) {
		
		// Returns null when the database cannot be opened or the query throws.
		List<PurchaseInfo> purchaseInfos = null;
		
		try {
			
			MRDBAdapter db = new MRDBAdapter();
			
			if (db.createOrOpenDB(context) == null) {
				
				return null;
			}
		
			purchaseInfos = db.queryPurchaseInfo(onlyNotSyncd);
			db.close();
		} catch (Exception ex) {
			
			purchaseInfos = null;
		}
		
		return purchaseInfos;
	}
	
	public int getSubscriptionDuration (Context context, String productId) {
		
		// Returns 0 when the database cannot be opened or the query fails;
		// handleRestoredPurchaseInfo then falls back to the server durations.
		int duration = 0;
		
		try {
			
			MRDBAdapter db = new MRDBAdapter();
			
			if (db.createOrOpenDB(context) == null) {
				
				return 0;
			}
			
			duration = db.getSubscriptionDuration(productId);
			db.close();
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
		
		return duration;
	}
	
	public Date getSubscriptionPurchaseDate (Context context, String productId) {
		
		// Returns null when nothing is stored or the database is unavailable; the level 1 request
		// then sends 0.
		Date purchaseDate = null;
		
		try {
			
			MRDBAdapter db = new MRDBAdapter();
			
			if (db.createOrOpenDB(context) == null) {
				
				return null;
			}
			
			purchaseDate = db.getSubscriptionPurchaseDate(productId);
			db.close();
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
		
		return purchaseDate;
	}
	
	public Date getSubscriptionExpireDate (Context context, String productId) {
		
		// Returns null when nothing is stored or the database is unavailable; the level 1 request
		// then sends 0.
		Date expireDate = null;
		
		try {
			
			MRDBAdapter db = new MRDBAdapter();
			
			if (db.createOrOpenDB(context) == null) {
				
				return null;
			}
			
			expireDate = db.getSubscriptionExpireDate(productId);
			db.close();
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
		
		return expireDate;
	}
	
	public void filterProductsBasedOnStore (List<SkuDetails> mStoreProducts, List<String> mAllOwnedSkus) {
		
		// Only products of type inapp_non_consumable or inapp_subscription are touched. A store
		// entry the user owns renames the type to non_consumable or subscription. Otherwise the
		// entry must appear in mStoreProducts (sku compared ignoring case), whose price then
		// replaces it. Entries not found, or all entries when the store list is empty, are
		// removed, and products left with none are dropped from mEdicolaProducts.
		try {
			if (DataHolder.mEdicolaProducts != null) {
				
				for (Iterator<Product> productIterator = DataHolder.mEdicolaProducts.iterator(); productIterator.hasNext();) {
					
					Product currentProduct = productIterator.next();
					if (currentProduct.getType().equalsIgnoreCase("inapp_non_consumable") ||
							currentProduct.getType().equalsIgnoreCase("inapp_subscription")) {
						
						if (currentProduct.getStoreInfos() != null && currentProduct.getStoreInfos().size() > 0) {
							
							// The sentinel is larger than any real day count, so the first matched
							// entry always sets the price. For example, entries of 30 and 365 days
							// both found show the 30-day price. When every entry is owned,
							// priceToShow stays "".
							int subDaysToDisplay = 1000000000;
							String priceToShow = "";
							
							for (Iterator<StoreInfo> storeIterator = currentProduct.getStoreInfos().iterator(); storeIterator.hasNext();) {
								
								StoreInfo storeInfo = storeIterator.next();
								
								if (mAllOwnedSkus != null && mAllOwnedSkus.size() > 0 && mAllOwnedSkus.contains(storeInfo.getStoreProductId())) {
									
									if (currentProduct.getType().equalsIgnoreCase("inapp_non_consumable")) {
										
										currentProduct.setType("non_consumable");
									} else if (currentProduct.getType().equalsIgnoreCase("inapp_subscription")) {
										
										currentProduct.setType("subscription");
									}
									
									Log.d("CHANGE_TYPE", "type changes for -- " + storeInfo.getStoreProductId() + " -- to " + currentProduct.getType());
								} else {
									
									if (mStoreProducts != null && mStoreProducts.size() > 0) {
										
										boolean productFound = false;
										for (int i = 0; i < mStoreProducts.size(); i++){
											
											if (mStoreProducts.get(i).getSku().equalsIgnoreCase(storeInfo.getStoreProductId())){
												
												productFound = true;
												
												System.err.println("store price = " + mStoreProducts.get(i).getPrice());
												storeInfo.setStorePrice(mStoreProducts.get(i).getPrice());
												
												if (storeInfo.getSubscriptionDays() < subDaysToDisplay) {
													
													subDaysToDisplay = storeInfo.getSubscriptionDays();
													priceToShow = mStoreProducts.get(i).getPrice();
												}
												
												break;
											}
										}
										
										if (!productFound) {
											
											storeIterator.remove();
											System.err.println("remove Product Id = " + storeInfo.getStoreProductId());
										}
									} else if (mStoreProducts == null || mStoreProducts.size() == 0) {
										
										storeIterator.remove();
										System.err.println("remove Product Id = " + storeInfo.getStoreProductId());
									}
								}
							}
							
							if (currentProduct.getStoreInfos().size() == 0) {
								productIterator.remove();
							} else {
								currentProduct.setPriceToShow(priceToShow);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}
	
	public boolean filterProductsBasedOnStatus () {
		
		// Removes every inapp_* product from DataHolder.mEdicolaProducts and reports whether any
		// was removed. A null type throws, and the swallowed exception leaves the list partly
		// filtered.
		boolean manualyRemoved = false;
		
		try {
			if (DataHolder.mEdicolaProducts != null) {
				
				for (Iterator<Product> productIterator = DataHolder.mEdicolaProducts.iterator(); productIterator.hasNext();) {
					
					Product currentProduct = productIterator.next();
					
					if (currentProduct.getType().equalsIgnoreCase("inapp_non_consumable") || 
							currentProduct.getType().equalsIgnoreCase("inapp_subscription")) {
						
						productIterator.remove();
						manualyRemoved = true;
					}
				}
			} 
		} catch (Exception ex) {
		}
		
		return manualyRemoved;
	}

	public boolean handleRestoredPurchaseInfo(Context mContext, List<Purchase> mPurchases) {

		// The order matters: deactivate all stored purchases, upsert each restored one, delete
		// those still inactive, then push unsynced receipts. It returns true only when a
		// subscription duration had to come from the server list.
		long expiredDate = 0;
		boolean needsEdicolaUpdate = false;
		
		try {
			 
			disactivatePurchaseInfo(mContext);
			
			for (int i = 0; (mPurchases != null && i < mPurchases.size()); i++) {
			
				Purchase purchase = mPurchases.get(i);
				
				Log.d("RESTORE_PURCHASES", "purchase -- " + purchase.getOriginalJson());
				
				if (purchase.getItemType().equalsIgnoreCase("subs")) {
					
					expiredDate = 0;
					int subscripitonDuration = getSubscriptionDuration(mContext, purchase.getSku());
					
					if (subscripitonDuration > 0) {
						
						// The expiry is the purchase time plus the duration in days. For example,
						// 30 days adds 30 × 86,400,000 = 2,592,000,000 ms.
						expiredDate = purchase.getPurchaseTime() + TimeUnit.MILLISECONDS.convert(subscripitonDuration, TimeUnit.DAYS);
					} else if (DataHolder.mServerProdIdsDur != null){
					
						// entries are "<productId>§<subscriptionDays>"
						for (int j = 0; j < DataHolder.mServerProdIdsDur.size(); j ++){
							
							String allInfo = DataHolder.mServerProdIdsDur.get(j);
							// An entry without "§" makes substring throw, and the outer catch then
							// skips the rest of the restore, including the removal and the sync.
							String id = allInfo.substring(0, allInfo.indexOf("§"));
							
							if (id.equalsIgnoreCase(purchase.getSku())){
								
								subscripitonDuration = Integer.parseInt(allInfo.substring(allInfo.indexOf("§") + 1));
								expiredDate = purchase.getPurchaseTime() + TimeUnit.MILLISECONDS.convert(subscripitonDuration, TimeUnit.DAYS);
								
								if (!needsEdicolaUpdate){
									
									needsEdicolaUpdate = true;
								}
								break;
							}
						}
					}
					
					Log.w("----expiredDate----", " " + expiredDate);
					// When no duration is found, the subscription is stored with expiry 0 and
					// duration 0.
					updatePurchaseInfo(mContext, purchase.getSku(), purchase.getOriginalJson(), purchase.getPurchaseTime(), expiredDate, subscripitonDuration);
				} else if (purchase.getItemType().equalsIgnoreCase("inapp")) {

					// One-time purchases are stored with zero dates and duration.
					updatePurchaseInfo(mContext, purchase.getSku(), purchase.getOriginalJson(), 0, 0, 0);
				}
			
			}

			removeInactivePurchases(mContext);
			sendNotSyncedPurchases(mContext);
				
		} catch (Exception ex) {
		}
		
		return needsEdicolaUpdate;
	}
	
	public void sendNotSyncedPurchases (Context mContext) {
		
		try {
			
			// Runs only for a logged-in user and asks queryPurchaseInfo with onlyNotSyncd set to
			// false. Each receipt the server accepts is flagged as synchronized; rejected ones
			// stay as they are.
			if (StringUtils.isNotEmpty(DataHolder.mUser)) {
				
				List<PurchaseInfo> purchaseInfos = queryPurchaseInfo(mContext, false);
				
				for (int i = 0 ; (purchaseInfos != null && i < purchaseInfos.size()); i++) {
					
					PurchaseInfo mCurrentInfo = purchaseInfos.get(i);
					// The app id, user and product id go into the path unencoded.
					String purchaseUrl = "purchase/app_id/" + DataHolder.mAppId + "/user/" + DataHolder.mUser + "/prod_id/" + mCurrentInfo.getProductId();
					
					if (sendPurchaseInfoToServer(mContext, mCurrentInfo.getPurchaseReceipt(), purchaseUrl)) {
						
						FlagRecordAsSyncronized(mContext, mCurrentInfo.getProductId());
					}
				}
			}
			
		} catch (Exception ex) {
		}
	}
	
	public void insertSocialIntoAppDB(Context context, SocialItem socialItem) {
		
		// The insert is skipped without notice when the database cannot be opened.
		MRDBAdapter db = new MRDBAdapter();
		
		if (db.createOrOpenDB(context) != null) {

			db.insertIntoSocialTable(socialItem, context);
			db.close();
		}
	}
	
	public void deleteSocialFromKey(Context context, String key) {
		
		// The delete is skipped without notice when the database cannot be opened.
		MRDBAdapter db = new MRDBAdapter();
		
		if (db.createOrOpenDB(context) != null){
			
			db.deleteFromSocialTable(key);
			db.close();
		}
	}
	
	public SocialItem[] getSocial(Context context, String key) {

		// Returns the stored entries for key, or null when the database cannot be opened.
		MRDBAdapter db = new MRDBAdapter();
		
		if (db.createOrOpenDB(context) == null) {
			return null;	
		} else {
			SocialItem[] listInfo = db.getSocial(key);
			db.close();
			return listInfo;
		}
	}
	
	public SocialItem[] getSocial(Context context) {

		// Returns every stored entry, or null when the database cannot be opened.
		MRDBAdapter db = new MRDBAdapter();
		
		if (db.createOrOpenDB(context) == null) {
			
			return null;	
		} else {
			
			SocialItem[] listInfo = db.getSocial();
			db.close();
			return listInfo;
		}
	}
	
	public Vector<SocialItem> getSocialInfo(Context context) {
		
		// Parses the commands reply into SocialItems. Fields read with getString are required, so
		// one missing field makes the whole result null; the icon id is read from the key
		// "icondId".
		Vector<SocialItem> returnInfos = null;
		
		try {
			 
			String url = DataHolder.mBaseUrl + "requestCommands/platform/android";
			 
			JSONObject json = WebserviceController.getInstance().callWebService(context, url.replace("+", "%20"), true);
			
			if (json == null) {
				
				returnInfos = null;
			} else {
				
				JSONArray commands = json.getJSONArray("commands");
				int numOfCommands = commands.length();
				returnInfos = new Vector<SocialItem>();
				for (int i = 0; i < numOfCommands; i++) {
					
					JSONObject product = (JSONObject) commands.get(i);
					
					SocialItem socialItem = new SocialItem();
					socialItem.setId(product.getString("id"));
					socialItem.setDescr(product.getString("descr"));
					socialItem.setUrl(product.optString("url"));
					socialItem.setHtml(product.getString("html"));
					socialItem.setTarget(product.getString("target"));
					socialItem.setWidth(product.getString("width"));
					socialItem.setHeight(product.getString("height"));
					socialItem.setIconId(product.getString("icondId"));
					socialItem.setSocialName(product.optString("socialName"));
					socialItem.setBackgroundColor(product.optString("backgroundColor"));
					
					returnInfos.add(socialItem);
				}
			}
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			returnInfos = null;
		}
		 
		return returnInfos;
	}
	
	public boolean registerUser (Context mContext, String user) {
		
		// Returns true when the reply's err_code is absent or 0; any exception, including a
		// non-numeric err_code, yields false.
		boolean isRegistered = false;
		
		try {
			 
			String url = DataHolder.mBaseUrl + "registerUser/user/" + URLEncoder.encode(user, "utf-8");
			
			JSONObject json = WebserviceController.getInstance().callWebService(mContext, url.replace("+", "%20"), true);
			
			if (json != null && (json.isNull("err_code") || json.getInt("err_code") == 0)) {
				
				isRegistered = true;
			}
			
		} catch (Exception ex) {
		}

		return isRegistered;
	}
}
