// Stand-in for RevenueCat's SyncPurchasesCallback, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface SyncPurchasesCallback {
    void onSuccess(CustomerInfo customerInfo);

    void onError(PurchasesError error);
}
