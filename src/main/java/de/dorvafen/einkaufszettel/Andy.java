/*
 * Controls the main ad banner: an ad is requested only when the ad-free preference is false, and
 * mEnabled records that choice. handleBannerVisibility shows or hides the banner from mEnabled.
 * disableBanner hides it without changing the flag, so a later handleBannerVisibility call can
 * show it again.
 */
package de.dorvafen.einkaufszettel;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

class Andy {
    private AdView mAdBannerMain;
    boolean mEnabled;

    Andy(Activity activity, boolean prefsAdFree) {
        this.mAdBannerMain = activity.findViewById(R.id.adView_banner);
        if (!prefsAdFree) {
            this.mEnabled = true;
            this.mAdBannerMain.loadAd(new AdRequest.Builder().build());
        } else {
            this.mEnabled = false;
        }
        handleBannerVisibility();
    }

    void handleBannerVisibility() {
        if (this.mEnabled) {
            this.mAdBannerMain.setVisibility(View.VISIBLE);
        } else {
            this.mAdBannerMain.setVisibility(View.GONE);
        }
    }

    void disableBanner() {
        this.mAdBannerMain.setVisibility(View.GONE);
    }
}
