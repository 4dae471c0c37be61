/*
 * Stand-in for the app store's billing service (the store's in-app purchase client), which cannot
 * be had here. It answers unpaid for every product and for every purchase flow, unless test code
 * has set the product paid: the set of paid product ids is package-private and only test code
 * fills it; nothing at start-up, no setting and no other stand-in adds to it.
 */
package com.norvelin.skysafari.iap;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BillingService
	{
	/**
	 * Product ids the store counts as paid. Test code only.
	 */
	static final Set<String> paidProductIds = new HashSet<String>();
	
	/**
	 * The ids of the products the user has paid for.
	 */
	public static ArrayList<String> queryPurchases()
		{
		return new ArrayList<String>(paidProductIds);
		}
	
	/**
	 * The purchase flow: the store's payment screen, which this stand-in answers with "not paid"
	 * unless test code has set the product paid. Returns whether the product was paid for.
	 */
	public static boolean launchPurchaseFlow(Activity activity, String productId)
		{
		boolean paid = paidProductIds.contains(productId);
		Log.i("BillingService", "Purchase flow for " + productId + (paid ? ": paid" : ": not paid"));
		return paid;
		}
	}
