/*
 * Subscription tiers, each with a zh display name, a monthly price in CNY and a store product id.
 * FREE has price 0 and an empty product id. Both lookups fall back to FREE instead of failing, so
 * unrecognized input never raises a plan.
 */
package com.evdazo.app.domain;

public enum Plan {
    FREE("免费版", 0, ""),
    BASIC("基础版", 98, "basic_monthly"),
    ADVANCED("进阶版", 298, "advanced_monthly"),
    PREMIUM("尊享版", 498, "premium_monthly");

    private final String displayName;
    private final int monthlyPriceCny;
    private final String productId;

    Plan(String displayName, int monthlyPriceCny, String productId) {
        this.displayName = displayName;
        this.monthlyPriceCny = monthlyPriceCny;
        this.productId = productId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getMonthlyPriceCny() {
        return monthlyPriceCny;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * A null argument matches no plan, because equals runs on each constant's own productId, so it
     * yields FREE.
     */
    public static Plan fromProductId(String productId) {
        for (Plan plan : values()) {
            if (plan.productId.equals(productId)) {
                return plan;
            }
        }
        return FREE;
    }

    /**
     * Expects the exact, case-sensitive constant name, such as PREMIUM; null or any other text
     * yields FREE instead of throwing.
     */
    public static Plan fromName(String name) {
        if (name == null) {
            return FREE;
        }
        try {
            return Plan.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return FREE;
        }
    }
}
