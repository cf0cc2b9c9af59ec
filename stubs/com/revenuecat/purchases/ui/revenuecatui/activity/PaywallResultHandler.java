// Stand-in for RevenueCat's PaywallResultHandler, see STANDINS.md
package com.revenuecat.purchases.ui.revenuecatui.activity;

public interface PaywallResultHandler {
    void onActivityResult(PaywallResult result);
}
