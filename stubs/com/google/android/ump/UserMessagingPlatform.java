// Stand-in for the User Messaging Platform's UserMessagingPlatform: no form is ever required, see README.md, "Stand-ins (stubs/)"
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private static ConsentInformation instance;

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * No form is required, so none is shown; the listener gets no error, on the main looper.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        dismissLater(listener);
    }

    /**
     * Privacy options are not required, so no form is shown; the listener gets no error, on the
     * main looper.
     */
    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        dismissLater(listener);
    }

    private static void dismissLater(final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
