package com.norvelin.skysafari.iap;

/** Test code only: sets products paid in the billing stand-in, and clears them. */
public class TestPurchases
	{
	public static void setPaid(String productId)
		{
		BillingService.paidProductIds.add(productId);
		}

	public static void clear()
		{
		BillingService.paidProductIds.clear();
		}
	}
