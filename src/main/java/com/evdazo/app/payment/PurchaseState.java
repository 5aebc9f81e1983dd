/*
 * Purchase outcomes; DebugEntitlementVerifier accepts only PURCHASED_PENDING_VERIFICATION.
 */
package com.evdazo.app.payment;

public enum PurchaseState {
	PURCHASED_PENDING_VERIFICATION,
	PENDING,
	CANCELLED,
	FAILED,
	UNAVAILABLE
}
