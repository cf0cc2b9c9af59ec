/*
 * Sets up the RevenueCat purchases SDK and checks whether the customer has an active "adfree"
 * entitlement. When it does, it sets hasAdFree and turns off the activity's ad banner through
 * mAndy. init must run before query, syncOnes or restore, because they all use
 * Purchases.getSharedInstance(). While the preferences say no sync has happened, init calls
 * syncOnes, which marks the sync done whether it succeeds or fails; once the flag is set, init
 * only calls query. Only restore reports its errors to the user.
 */
package de.dorvafen.einkaufszettel;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback;

public class Cat {
    /**
     * Only ever set to true here, by one of the three callbacks; it stays false until an active
     * "adfree" entitlement is reported.
     */
    boolean hasAdFree = false;

    void init(MainActivity activity){
        Purchases.setLogLevel(LogLevel.DEBUG);

        Purchases.configure(new PurchasesConfiguration.Builder(activity, "REVENUECAT_API_KEY").build());

        // This flag picks the path: a one-time purchase sync while it is false, a plain customer
        // info query once it is true.
        if(activity.mPrefsManager.mRevenueCatSyncDone){
            query(activity);
        }else{
            syncOnes(activity);
        }
    }

    void query(MainActivity activity){
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                // The null check comes first because get returns null when the customer has no
                // "adfree" entitlement, and calling isActive on it would throw.
                if (customerInfo.getEntitlements().get("adfree") != null &&  customerInfo.getEntitlements().get("adfree").isActive()) {
                    hasAdFree = true;
                    activity.mAndy.mEnabled = false;
                    activity.mAndy.disableBanner();
                }
            }

            // Query errors are ignored, so the banner and hasAdFree stay as they were.
            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
            }
        });
    }

    private void syncOnes(MainActivity activity){
        Purchases.getSharedInstance().syncPurchases(new SyncPurchasesCallback() {
            @Override
            public void onSuccess(@NonNull CustomerInfo customerInfo) {
                // The flag is set before the entitlement check, so a later init takes the query
                // path even if this customer has no entitlement.
                activity.mPrefsManager.mRevenueCatSyncDone = true;
                if (customerInfo.getEntitlements().get("adfree") != null &&  customerInfo.getEntitlements().get("adfree").isActive()) {
                    hasAdFree = true;
                    activity.mAndy.mEnabled = false;
                    activity.mAndy.disableBanner();
                }
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                // Also set on failure, so a failed sync is not retried by a later init that reads
                // the same preferences.
                activity.mPrefsManager.mRevenueCatSyncDone = true;
            }
        });
    }

    void restore(MainActivity activity){
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                if (customerInfo.getEntitlements().get("adfree") != null &&  customerInfo.getEntitlements().get("adfree").isActive()) {
                    hasAdFree = true;
                    activity.mAndy.mEnabled = false;
                    activity.mAndy.disableBanner();
                }
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                // Restore errors are shown as a long toast with the SDK's message; the application
                // context is used rather than the activity.
                Toast.makeText(activity.getApplicationContext(), purchasesError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
