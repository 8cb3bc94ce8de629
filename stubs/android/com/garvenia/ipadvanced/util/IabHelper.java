/*
 * Stand-in written for this project for the in-app billing helper. Billing is a service of the
 * device, not part of this app, and there is none here: the helper answers "billing unavailable"
 * and nothing is ever bought. No key is checked or made. Only the members the app calls.
 *
 * Tests alone may set {@link #paid}: then purchases succeed, the inventory holds what was bought
 * and consuming it succeeds. App code never sets it.
 */
package com.garvenia.ipadvanced.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** Tests alone may set this; the app leaves it false, so everything answers unpaid. */
	public static boolean paid;

	private final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		IabResult result = paid ? new IabResult(BILLING_RESPONSE_RESULT_OK, null)
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available");
		if (listener != null)
			listener.onIabSetupFinished(result);
	}

	public void dispose() {
		owned.clear();
	}

	/** No purchase screen is ever started, so no activity result is billing's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		Purchase purchase = null;
		IabResult result;
		if (paid) {
			purchase = new Purchase(sku);
			owned.put(sku, purchase);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, null);
		} else {
			result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Cannot buy " + sku);
		}
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		if (listener != null)
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null),
					new Inventory(new HashMap<String, Purchase>(owned)));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean consumed = paid && purchase != null && owned.remove(purchase.getSku()) != null;
		IabResult result = consumed ? new IabResult(BILLING_RESPONSE_RESULT_OK, null)
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Nothing to consume");
		if (listener != null)
			listener.onConsumeFinished(purchase, result);
	}

	public static String getResponseDesc(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK:
			return "OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			return "User cancelled";
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			return "Billing unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
			return "Item not owned";
		default:
			return "Unknown response " + code;
		}
	}
}
