/*
 * Lets the user buy one of six donation amounts through in-app billing, then consumes the purchase
 * and reports it. The tapped button picks the product id, and the activity's billing helper runs
 * the purchase flow. On success, consumeItem queries the inventory and consumes that purchase. If
 * consumption succeeds, the user name and product id are posted to a form through the activity's
 * getHTML. A failed purchase, inventory query or consume ends the chain silently.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.util.IabHelper;
import com.garvenia.ipadvanced.util.IabResult;
import com.garvenia.ipadvanced.util.Inventory;
import com.garvenia.ipadvanced.util.Purchase;
import com.lopei_soft.advancedip.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DonateFragment extends BaseFragment implements OnClickListener {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is inflated fresh on every call instead of being kept.
		view = inflater.inflate(R.layout.fragment_donate, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.setPageTitle(R.string.donate);

		view.findViewById(R.id.baks1).setOnClickListener(this);
		view.findViewById(R.id.baks5).setOnClickListener(this);
		view.findViewById(R.id.baks10).setOnClickListener(this);
		view.findViewById(R.id.baks20).setOnClickListener(this);
		view.findViewById(R.id.baks50).setOnClickListener(this);
		view.findViewById(R.id.baks100).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The product id is "baks" followed by the amount; for example, the 20 button gives
		// "baks20".
		String donateId = "baks";
		switch (v.getId()) {
		case R.id.baks1:
			donateId += "1";
			break;
		case R.id.baks5:
			donateId += "5";
			break;
		case R.id.baks10:
			donateId += "10";
			break;
		case R.id.baks20:
			donateId += "20";
			break;
		case R.id.baks50:
			donateId += "50";
			break;
		case R.id.baks100:
			donateId += "100";
			break;
		default:
			break;
		}
		// A click from any other view leaves the bare prefix, which falls back to "baks5".
		if (donateId.equalsIgnoreCase("baks")) {
			donateId += "5";
		}

		activity.mHelper.launchPurchaseFlow(activity, donateId, 570030,
				new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result,
							Purchase info) {
						// A failed or cancelled purchase stops here, with no consume and no
						// report.
						if (result.isFailure()) {
							return;
						}
						// Consuming the purchase lets the same product be bought again.
						consumeItem(info.getSku());
					}
				});
	}

	/**
	 * consumeAsync needs a Purchase object, so the inventory is queried first and the purchase for
	 * this sku is looked up in it.
	 */
	private void consumeItem(final String sku) {

		// Consume the item
		activity.mHelper
				.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result,
							Inventory inv) {

						if (result.isFailure()) {
							return;
						} else {
							activity.mHelper.consumeAsync(
									inv.getPurchase(sku),
									new IabHelper.OnConsumeFinishedListener() {
										public void onConsumeFinished(
												Purchase purchase,
												IabResult result) {
											// The purchase is reported only after it has been
											// consumed successfully.
											if (result.isSuccess()) {
												ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
												params.add(new BasicNameValuePair(
														"entry.2065172884",
														MainActivity.userName));
												params.add(new BasicNameValuePair(
														"entry.932104997", sku));
												// A null listener means the form's reply is ignored.
												activity.getHTML(
														"https://docs.google.com/forms/d/FORM_ID/formResponse",
														params, null);
											}
										}
									});
						}
					}
				});
	}

}
