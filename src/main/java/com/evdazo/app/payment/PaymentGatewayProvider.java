/*
 * Static factory that returns the debug gateway and verifier for any Context, ignoring it, and
 * reports isDebug as true.
 */
package com.evdazo.app.payment;

import android.content.Context;

public final class PaymentGatewayProvider {
	private PaymentGatewayProvider() {
	}

	public static PaymentGateway gateway(Context context) {
		return new DebugPaymentGateway();
	}

	public static EntitlementVerifier verifier(Context context) {
		return new DebugEntitlementVerifier();
	}

	public static boolean isDebug() { return true; }
}
