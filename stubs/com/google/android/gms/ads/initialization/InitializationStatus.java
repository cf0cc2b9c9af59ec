// Stand-in for Google Mobile Ads' InitializationStatus: the (empty) status handed to the listener, see README.md, "Stand-ins (stubs/)"
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
