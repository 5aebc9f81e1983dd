/*
 * Lets the user buy one of three paid plans or restore purchases, and changes the stored
 * membership only after an entitlement verifier accepts the gateway's result. Purchase and restore
 * both return through receivePurchaseResult, which hops to the UI thread. handlePurchaseResult
 * then either starts verification or ends the attempt, and every attempt finishes in
 * completeVerifiedPurchase or finishWithoutMembershipChange. operationInProgress acts as the lock:
 * it is raised before each gateway call and cleared by both ending paths, and refreshMembership
 * re-reads the study service after each outcome.
 */
package com.evdazo.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evdazo.app.App;
import com.evdazo.app.R;
import com.evdazo.app.domain.Membership;
import com.evdazo.app.domain.Plan;
import com.evdazo.app.domain.StudyService;
import com.evdazo.app.payment.EntitlementVerifier;
import com.evdazo.app.payment.PaymentGateway;
import com.evdazo.app.payment.PaymentGatewayProvider;
import com.evdazo.app.payment.PurchaseResult;
import com.evdazo.app.payment.PurchaseState;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 会员页：购买、恢复购买后先等待权益验证，验证通过才保存会员并刷新展示。
 */
public final class PaywallActivity extends Activity {

    /**
     * Intent extra carrying the text shown above the plans; a missing or blank value falls back to
     * a default line.
     */
    public static final String EXTRA_REASON = "com.evdazo.app.ui.extra.REASON";

    private StudyService studyService;
    private PaymentGateway paymentGateway;
    private EntitlementVerifier entitlementVerifier;

    private TextView currentMembershipView;
    private TextView purchaseStatusView;
    private Button buyBasicButton;
    private Button buyAdvancedButton;
    private Button buyPremiumButton;
    private Button restoreButton;
    private Button expireDebugButton;
    /**
     * Raised when a purchase or restore starts and lowered once its result is handled; every write
     * and read happens on the UI thread.
     */
    private boolean operationInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paywall);
        studyService = App.get(this).getStudyService();
        paymentGateway = PaymentGatewayProvider.gateway(this);
        entitlementVerifier = PaymentGatewayProvider.verifier(this);

        TextView reasonView = findViewById(R.id.text_paywall_reason);
        currentMembershipView = findViewById(R.id.text_current_membership);
        purchaseStatusView = findViewById(R.id.text_purchase_status);
        buyBasicButton = findViewById(R.id.button_buy_basic);
        buyAdvancedButton = findViewById(R.id.button_buy_advanced);
        buyPremiumButton = findViewById(R.id.button_buy_premium);
        restoreButton = findViewById(R.id.button_restore_purchases);
        expireDebugButton = findViewById(R.id.button_expire_debug_membership);
        TextView debugNoticeView = findViewById(R.id.text_debug_payment_notice);

        String reason = getIntent().getStringExtra(EXTRA_REASON);
        if (reason == null || reason.trim().isEmpty()) {
            reason = "升级会员可解锁更多学习内容与训练能力。";
        }
        reasonView.setText(reason);

        buyBasicButton.setOnClickListener(view -> startPurchase(Plan.BASIC));
        buyAdvancedButton.setOnClickListener(view -> startPurchase(Plan.ADVANCED));
        buyPremiumButton.setOnClickListener(view -> startPurchase(Plan.PREMIUM));
        restoreButton.setOnClickListener(view -> restorePurchases());
        expireDebugButton.setOnClickListener(view -> expireDebugMembership());

        int debugVisibility = PaymentGatewayProvider.isDebug() ? View.VISIBLE : View.GONE;
        debugNoticeView.setVisibility(debugVisibility);
        expireDebugButton.setVisibility(debugVisibility);

        // Product details are requested for the three paid plans by product id; no callback is
        // passed, so drawing the membership does not wait on it.
        paymentGateway.loadProducts(Arrays.asList(
                Plan.BASIC.getProductId(),
                Plan.ADVANCED.getProductId(),
                Plan.PREMIUM.getProductId()));
        refreshMembership();
    }

    private void startPurchase(Plan plan) {
        // A second tap while a purchase or restore is pending is ignored, so only one gateway
        // result is awaited at a time.
        if (operationInProgress) {
            return;
        }
        setOperationInProgress(true);
        purchaseStatusView.setText("正在发起" + plan.getDisplayName() + "购买…");
        // Whatever state the result has, it comes back through receivePurchaseResult, and that
        // path is what clears the in-progress flag.
        paymentGateway.launchPurchase(this, plan.getProductId(), null, this::receivePurchaseResult);
    }

    private void restorePurchases() {
        if (operationInProgress) {
            return;
        }
        setOperationInProgress(true);
        purchaseStatusView.setText("正在恢复购买…");
        paymentGateway.restorePurchases(this::receivePurchaseResult);
    }

    /** 网关可能在后台线程回调；权益与界面变化统一回到主线程处理。 */
    private void receivePurchaseResult(PurchaseResult result) {
        runOnUiThread(() -> handlePurchaseResult(result));
    }

    private void handlePurchaseResult(PurchaseResult result) {
        // A missing result or state is handled like a failure: the lock is released and the
        // membership is left untouched.
        if (result == null || result.getState() == null) {
            finishWithoutMembershipChange("未收到有效支付结果，会员未变更", "");
            return;
        }

        PurchaseState state = result.getState();
        // Only this state leads to verification. The current time is handed to the verifier with
        // the result, and both verifier callbacks move to the UI thread before touching views or
        // storage.
        if (state == PurchaseState.PURCHASED_PENDING_VERIFICATION) {
            purchaseStatusView.setText("购买结果已返回，正在验证会员权益…");
            entitlementVerifier.verify(result, System.currentTimeMillis(), new EntitlementVerifier.Callback() {
                @Override
                public void onVerified(Membership verifiedMembership) {
                    runOnUiThread(() -> completeVerifiedPurchase(verifiedMembership));
                }

                @Override
                public void onRejected(String reason) {
                    runOnUiThread(() -> finishWithoutMembershipChange("权益验证未通过，会员未变更", reason));
                }
            });
            // Returning here keeps the lock held until the verifier answers.
            return;
        }

        // Each remaining state, with default catching any state not listed, ends the attempt with
        // its own status line and the gateway's message as detail; none of them saves a
        // membership.
        switch (state) {
            case PENDING:
                finishWithoutMembershipChange("订单待处理，会员未变更", result.getMessage());
                break;
            case CANCELLED:
                finishWithoutMembershipChange("已取消购买，会员未变更", result.getMessage());
                break;
            case FAILED:
                finishWithoutMembershipChange("购买失败，会员未变更", result.getMessage());
                break;
            case UNAVAILABLE:
                finishWithoutMembershipChange("当前购买服务不可用，会员未变更", result.getMessage());
                break;
            default:
                finishWithoutMembershipChange("支付状态未知，会员未变更", result.getMessage());
                break;
        }
    }

    private void completeVerifiedPurchase(Membership verifiedMembership) {
        // A verifier that reports success without a membership is treated like a rejection.
        if (verifiedMembership == null) {
            finishWithoutMembershipChange("验证未返回有效会员，会员未变更", "");
            return;
        }
        // Saved before the lock is released and the view refreshed, so refreshMembership already
        // reads the new plan.
        studyService.saveVerifiedMembership(verifiedMembership);
        setOperationInProgress(false);
        refreshMembership();
        String message = verifiedMembership.isDebug()
                ? "调试权益已生效（未发生支付）"
                : "验证成功，" + verifiedMembership.getPlan().getDisplayName() + "已生效";
        purchaseStatusView.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void finishWithoutMembershipChange(String status, String detail) {
        setOperationInProgress(false);
        refreshMembership();
        purchaseStatusView.setText(withDetail(status, detail));
    }

    private String withDetail(String status, String detail) {
        // The detail goes on a second line only if it is non-blank and differs from the status.
        // For example, status "购买失败，会员未变更" with detail "timeout" gives two lines, while a null or
        // whitespace detail gives the status alone.
        if (detail == null || detail.trim().isEmpty() || status.equals(detail)) {
            return status;
        }
        return status + "\n" + detail;
    }

    /** 入口只在调试支付网关下显示，用于测试会员到期。 */
    private void expireDebugMembership() {
        // This is refused mid-purchase but does not take the lock itself; the view is refreshed
        // right after the study service call.
        if (operationInProgress) {
            return;
        }
        studyService.expireDebugMembership();
        refreshMembership();
        purchaseStatusView.setText("已让当前调试会员到期，会员状态已刷新");
        Toast.makeText(this, "调试会员已到期", Toast.LENGTH_SHORT).show();
    }

    private void refreshMembership() {
        Membership membership = studyService.getMembership();
        Plan currentPlan = studyService.getCurrentPlan();
        StringBuilder text = new StringBuilder();
        text.append("当前会员：").append(currentPlan.getDisplayName());
        // A paid current plan gets a debug tag, plus a date only when expiresAt is positive. When
        // the current plan is FREE but the stored membership names a paid plan, that plan is
        // reported as expired instead.
        if (membership != null && currentPlan != Plan.FREE) {
            if (membership.isDebug()) {
                text.append("（调试）");
            }
            if (membership.getExpiresAt() > 0) {
                // The date uses the medium style of the Chinese locale whatever the device locale
                // is.
                String expiry = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.CHINA)
                        .format(new Date(membership.getExpiresAt()));
                text.append("\n有效期至：").append(expiry);
            }
        } else if (membership != null && membership.getPlan() != Plan.FREE) {
            text.append("\n").append(membership.getPlan().getDisplayName()).append("已到期");
        }
        currentMembershipView.setText(text.toString());
    }

    private void setOperationInProgress(boolean inProgress) {
        // The flag and all five buttons change together, including the expire button while it is
        // hidden.
        operationInProgress = inProgress;
        buyBasicButton.setEnabled(!inProgress);
        buyAdvancedButton.setEnabled(!inProgress);
        buyPremiumButton.setEnabled(!inProgress);
        restoreButton.setEnabled(!inProgress);
        expireDebugButton.setEnabled(!inProgress);
    }
}
