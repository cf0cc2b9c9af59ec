// Stand-in for RevenueCat's Purchases: answers a customer without entitlements (unpaid), see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases;

import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback;

import java.util.HashMap;

public class Purchases {
    private static Purchases instance;
    private static LogLevel logLevel = LogLevel.INFO;

    private PurchasesConfiguration mConfiguration;
    // Nothing is ever bought here, so the customer has no entitlements.
    private CustomerInfo mCustomerInfo = new CustomerInfo(new EntitlementInfos(new HashMap<String, EntitlementInfo>()));

    private Purchases(PurchasesConfiguration configuration) {
        mConfiguration = configuration;
    }

    /**
     * The level is only stored and nothing here logs, whereas RevenueCat filters its SDK logs by
     * it.
     */
    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    /**
     * Sets up the shared instance; a later call only replaces its configuration.
     */
    public static Purchases configure(PurchasesConfiguration configuration) {
        if (instance == null) {
            instance = new Purchases(configuration);
        } else {
            instance.mConfiguration = configuration;
        }
        return instance;
    }

    public static Purchases getSharedInstance() {
        if (instance == null) {
            throw new IllegalStateException("Purchases.configure must be called first");
        }
        return instance;
    }

    /**
     * This and the two calls below always succeed on the main looper with the same customer that
     * has no entitlements, whereas RevenueCat asks its servers and can report errors.
     */
    public void getCustomerInfo(final ReceiveCustomerInfoCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(mCustomerInfo);
            }
        });
    }

    public void syncPurchases(final SyncPurchasesCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(mCustomerInfo);
            }
        });
    }

    public void restorePurchases(final ReceiveCustomerInfoCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(mCustomerInfo);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
