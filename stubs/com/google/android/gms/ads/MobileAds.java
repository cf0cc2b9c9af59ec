// Stand-in for Google Mobile Ads' MobileAds: initialisation that reports back at once, see README.md, "Stand-ins (stubs/)"
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * There is nothing to start here, so the listener is told at once.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
