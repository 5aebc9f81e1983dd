/*
 * Immutable outcome of a purchase step, handed from a PaymentGateway to its callback and on to
 * EntitlementVerifier.
 */
package com.evdazo.app.payment;

public final class PurchaseResult {
	private final PurchaseState state;
	private final String productId;
	private final String message;
	private final String purchaseToken;

	public PurchaseResult(PurchaseState state, String productId, String message, String purchaseToken) {
		this.state = state;
		// A null string becomes empty, so checks such as the verifier's startsWith never see null;
		// state is stored exactly as given, even if null.
		this.productId = productId == null ? "" : productId;
		this.message = message == null ? "" : message;
		this.purchaseToken = purchaseToken == null ? "" : purchaseToken;
	}

	public PurchaseState getState() { return state; }
	public String getProductId() { return productId; }
	public String getMessage() { return message; }
	public String getPurchaseToken() { return purchaseToken; }
}
