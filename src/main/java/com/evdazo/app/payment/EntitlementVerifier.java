/*
 * Contract for turning a purchase into a Membership, with the success or rejection reported
 * through Callback.
 */
package com.evdazo.app.payment;

import com.evdazo.app.domain.Membership;

public interface EntitlementVerifier {
	void verify(PurchaseResult purchase, long nowMs, Callback callback);

	interface Callback {
		void onVerified(Membership membership);

		void onRejected(String message);
	}
}
