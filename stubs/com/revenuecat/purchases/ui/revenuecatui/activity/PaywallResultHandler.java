// Stand-in for RevenueCat's PaywallResultHandler, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases.ui.revenuecatui.activity;

public interface PaywallResultHandler {
    void onActivityResult(PaywallResult result);
}
