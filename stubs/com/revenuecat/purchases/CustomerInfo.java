// Stand-in for RevenueCat's CustomerInfo: the customer's entitlements, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases;

public class CustomerInfo {
    private final EntitlementInfos mEntitlements;

    public CustomerInfo(EntitlementInfos entitlements) {
        mEntitlements = entitlements;
    }

    public EntitlementInfos getEntitlements() {
        return mEntitlements;
    }
}
