// Stand-in for RevenueCat's EntitlementInfo: one entitlement and whether it is active, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases;

public class EntitlementInfo {
    private final boolean mActive;

    public EntitlementInfo(boolean active) {
        mActive = active;
    }

    public boolean isActive() {
        return mActive;
    }
}
