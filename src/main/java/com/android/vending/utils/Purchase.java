/*
 * Parses a Play purchase JSON into its SKU, developer payload and token, and keeps the raw text
 * for toString.
 */
package com.android.vending.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** Google Play 返回的一笔购买：购买数据 JSON 及其签名 */
public class Purchase {

	private final String mOriginalJson;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		// Text that is not a JSON object throws JSONException here, before any field is set.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives "" for a missing key, so a purchase without productId has an empty SKU.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
