// Stand-in for Google Mobile Ads' OnInitializationCompleteListener, see README.md, "Stand-ins (stubs/)"
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
