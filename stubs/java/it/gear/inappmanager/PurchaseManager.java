/*
 * Stand-in for the maker's billing library (billing is not rebuilt). The store lists the SKUs
 * asked for that its own catalogue (store.properties beside this file) holds, with their prices.
 * It answers unpaid: nothing is owned and every purchase flow ends unpaid, unless a test's own
 * call of setPaid(true) says otherwise.
 */
package it.gear.inappmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PurchaseManager {
	public static boolean mIapSuccess = false;
	public static String mIapError = "";
	private static boolean paid = false;
	private static final List<Purchase> owned = new ArrayList<Purchase>();

	/** For tests only: makes the next purchase flows end paid (true) or unpaid (false). */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
		if (!isPaid) owned.clear();
	}

	public static void setupIap(Context context, Object listener, String publicKey, boolean debug) {
		mIapSuccess = true;
		mIapError = "";
	}

	public static void disposeIap() {
	}

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseProcedureListener listener) {
		purchase(sku, "inapp", listener);
	}

	public static void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseProcedureListener listener) {
		purchase(sku, "subs", listener);
	}

	private static void purchase(String sku, String itemType, PurchaseProcedureListener listener) {
		if (!paid) {
			listener.onPurchaseFlowFinished(false, "payment not completed", null, sku, 0, itemType);
			return;
		}
		Purchase purchase = new Purchase(itemType, sku, System.currentTimeMillis());
		owned.add(purchase);
		listener.onPurchaseFlowFinished(true, "", purchase.getOriginalJson(), sku, purchase.getPurchaseTime(), itemType);
	}

	/** Answers before it returns: the catalogue's products among the SKUs, and what is owned. */
	public static void queryStoreProducts(Context context, List<String> skus, QueryStoreFinishedListener listener) {
		Properties catalogue = new Properties();
		try (InputStream in = PurchaseManager.class.getResourceAsStream("store.properties")) {
			catalogue.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException | NullPointerException e) {
			listener.onQueryStoreFinished(false, "store not available", null, null, null);
			return;
		}
		List<SkuDetails> products = new ArrayList<SkuDetails>();
		for (int i = 0; skus != null && i < skus.size(); i++) {
			if (catalogue.getProperty(skus.get(i)) != null) products.add(new SkuDetails(skus.get(i), catalogue.getProperty(skus.get(i))));
		}
		List<String> ownedSkus = new ArrayList<String>();
		for (Purchase p : owned) ownedSkus.add(p.getSku());
		listener.onQueryStoreFinished(true, "", products, new ArrayList<Purchase>(owned), ownedSkus);
	}

	public interface PurchaseProcedureListener {
		void onPurchaseFlowFinished(boolean success, String error, String receipt, String sku, long purchaseTime, String itemType);
	}

	public interface QueryStoreFinishedListener {
		void onQueryStoreFinished(boolean success, String error, List<SkuDetails> storeProducts, List<Purchase> purchases, List<String> allOwnedSkus);
	}
}
