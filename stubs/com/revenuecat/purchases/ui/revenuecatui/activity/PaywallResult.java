// Stand-in for RevenueCat's PaywallResult: only the cancelled result, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases.ui.revenuecatui.activity;

public abstract class PaywallResult {
    private PaywallResult() {
    }

    public static final class Cancelled extends PaywallResult {
        public static final Cancelled INSTANCE = new Cancelled();

        private Cancelled() {
        }
    }
}
