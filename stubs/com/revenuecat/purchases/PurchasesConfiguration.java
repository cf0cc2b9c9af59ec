// Stand-in for RevenueCat's PurchasesConfiguration: context and API key, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    private final Context mContext;
    private final String mApiKey;

    private PurchasesConfiguration(Context context, String apiKey) {
        mContext = context;
        mApiKey = apiKey;
    }

    public static class Builder {
        private final Context mContext;
        private final String mApiKey;

        public Builder(Context context, String apiKey) {
            mContext = context;
            mApiKey = apiKey;
        }

        /**
         * Uses only context and key, unlike RevenueCat's builder, which also accepts an app user
         * ID.
         */
        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(mContext.getApplicationContext(), mApiKey);
        }
    }
}
