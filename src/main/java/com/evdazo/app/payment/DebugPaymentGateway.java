/*
 * Simulates a store checkout with a dialog and reports the choice made, or a dismissal, through
 * the callback as a PurchaseResult. Only the success choice produces a "debug-" token, which is
 * the token DebugEntitlementVerifier accepts. Loading products does nothing, and restoring always
 * reports UNAVAILABLE.
 */
package com.evdazo.app.payment;

import android.app.Activity;
import android.app.AlertDialog;

import com.evdazo.app.domain.Plan;

import java.util.List;
import java.util.UUID;

final class DebugPaymentGateway implements PaymentGateway {
	@Override public void loadProducts(List<String> productIds) {
	}

	@Override public void launchPurchase(Activity activity, String productId, String offerToken, Callback callback) {
		// A product that maps to the FREE plan fails at once, before any dialog is shown.
		if (Plan.fromProductId(productId) == Plan.FREE) {
			callback.onUpdate(new PurchaseResult(PurchaseState.FAILED, productId, "无效的会员商品", ""));
			return;
		}
		String[] options = {"模拟成功（不会扣款）", "模拟待处理", "模拟取消", "模拟失败"};
		new AlertDialog.Builder(activity)
				.setTitle("调试支付：仅验证会员流程，不会发生真实扣款")
				.setItems(options,
						(dialog, which) -> {
							// which is the index into options, so 0 is simulated success, 1
							// pending, 2 cancelled, and any higher index falls through to failure.
							switch (which) {
								case 0:
									callback.onUpdate(new PurchaseResult(PurchaseState.PURCHASED_PENDING_VERIFICATION, productId,
											"等待调试权益验证", "debug-" + UUID.randomUUID()));
									break;
								case 1:
									callback.onUpdate(new PurchaseResult(PurchaseState.PENDING, productId, "调试订单待处理，会员未开通", ""));
									break;
								case 2:
									callback.onUpdate(new PurchaseResult(PurchaseState.CANCELLED, productId, "已取消，会员未开通", ""));
									break;
								default:
									callback.onUpdate(new PurchaseResult(PurchaseState.FAILED, productId, "调试支付失败，会员未开通", ""));
									break;
							}
						})
				.setNegativeButton("返回", (dialog, which) ->
						callback.onUpdate(new PurchaseResult(PurchaseState.CANCELLED, productId, "已取消，会员未开通", "")))
				.setOnCancelListener(dialog ->
						callback.onUpdate(new PurchaseResult(PurchaseState.CANCELLED, productId, "已取消，会员未开通", "")))
				.show();
	}

	/**
	 * There are no store orders to restore, so an empty product id is reported with UNAVAILABLE.
	 */
	@Override public void restorePurchases(Callback callback) {
		callback.onUpdate(new PurchaseResult(PurchaseState.UNAVAILABLE, "",
				"调试版没有真实商店订单；已有调试权益仍保存在本机", ""));
	}
}
