/*
 * Stand-in for the billing library's purchase: item type ("inapp" or "subs"), SKU, time, and
 * the receipt as JSON.
 */
package it.gear.inappmanager;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String itemType;
	private final String sku;
	private final long purchaseTime;

	public Purchase(String itemType, String sku, long purchaseTime) {
		this.itemType = itemType;
		this.sku = sku;
		this.purchaseTime = purchaseTime;
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getOriginalJson() {
		try {
			return new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime).put("purchaseState", 0).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
