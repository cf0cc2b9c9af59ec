// Stand-in for RevenueCat's PaywallActivityLauncher: no paywall screen, every launch ends cancelled, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases.ui.revenuecatui.activity;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

public class PaywallActivityLauncher {
    private final PaywallResultHandler mHandler;

    public PaywallActivityLauncher(ComponentActivity activity, PaywallResultHandler resultHandler) {
        mHandler = resultHandler;
    }

    /**
     * Hands the handler a cancelled result on the main looper.
     */
    public void launch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mHandler.onActivityResult(PaywallResult.Cancelled.INSTANCE);
            }
        });
    }
}
