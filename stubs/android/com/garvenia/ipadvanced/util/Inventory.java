/*
 * Stand-in written for this project for the in-app billing inventory (see IabHelper): the
 * purchases the helper holds, by sku. Only the members the app calls.
 */
package com.garvenia.ipadvanced.util;

import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	/** The purchase of this sku, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
