// Stand-in for RevenueCat's PurchasesError: an error with a message, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases;

public class PurchasesError {
    private final String mMessage;

    public PurchasesError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
