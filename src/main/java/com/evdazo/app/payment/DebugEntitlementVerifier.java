/*
 * Approves a debug purchase only if it is PURCHASED_PENDING_VERIFICATION, has a token starting
 * with "debug-" and maps to a plan other than FREE; it then issues a Membership, and any other
 * purchase goes to onRejected.
 */
package com.evdazo.app.payment;

import com.evdazo.app.domain.Membership;
import com.evdazo.app.domain.Plan;

import java.time.Instant;
import java.time.ZoneId;

final class DebugEntitlementVerifier implements EntitlementVerifier {
	@Override public void verify(PurchaseResult purchase, long nowMs, Callback callback) {
		Plan targetPlan = Plan.fromProductId(purchase.getProductId());
		if (purchase.getState() != PurchaseState.PURCHASED_PENDING_VERIFICATION || !purchase.getPurchaseToken().startsWith("debug-") || targetPlan == Plan.FREE) {
			callback.onRejected("调试权益验证失败，会员未开通");
			return;
		}
		// Adds one calendar month in the device time zone, so a start on 31 January expires on the
		// last day of February.
		long expiryMs = Instant.ofEpochMilli(nowMs)
				.atZone(ZoneId.systemDefault())
				.plusMonths(1)
				.toInstant()
				.toEpochMilli();
		callback.onVerified(new Membership(targetPlan, nowMs, expiryMs, "DEBUG", nowMs, purchase.getPurchaseToken()));
	}
}
