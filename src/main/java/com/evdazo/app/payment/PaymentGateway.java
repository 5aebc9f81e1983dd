/*
 * Contract for store access: launchPurchase and restorePurchases report every outcome as a
 * PurchaseResult through Callback.onUpdate.
 */
package com.evdazo.app.payment;

import android.app.Activity;

import java.util.List;

public interface PaymentGateway {
	void loadProducts(List<String> productIds);

	void launchPurchase(Activity activity, String productId, String offerToken, Callback callback);

	void restorePurchases(Callback callback);

	interface Callback {
		void onUpdate(PurchaseResult result);
	}
}
