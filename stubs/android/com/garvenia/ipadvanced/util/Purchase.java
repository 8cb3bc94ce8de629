/*
 * Stand-in written for this project for an in-app billing purchase (see IabHelper). Only the
 * members the app calls.
 */
package com.garvenia.ipadvanced.util;

public class Purchase {

	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
