// Stand-in for RevenueCat's EntitlementInfos: entitlements by identifier, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases;

import java.util.HashMap;
import java.util.Map;

public class EntitlementInfos {
    private final Map<String, EntitlementInfo> mAll;

    public EntitlementInfos(Map<String, EntitlementInfo> all) {
        mAll = new HashMap<>(all);
    }

    /**
     * Null when the customer has no entitlement with this identifier.
     */
    public EntitlementInfo get(String identifier) {
        return mAll.get(identifier);
    }
}
