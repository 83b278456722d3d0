/*
 * Maps SKU to owned Purchase. A second purchase with the same SKU replaces the first, and unknown
 * SKUs return null.
 */
package com.android.vending.utils;

import java.util.HashMap;
import java.util.Map;

/** 已拥有的商品，按 SKU 保存 */
public class Inventory {

	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
