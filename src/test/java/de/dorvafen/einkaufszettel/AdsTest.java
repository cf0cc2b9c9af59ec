/*
 * Checks where the banner ad shows, the ad-free purchase and its restore through the drawer, the
 * ad-choice item's toasts, and the rating prompt. buyAdFree writes a bought "adfree" entitlement
 * into the shared Purchases instance, so the app sees a purchase the next time it queries the
 * customer info; the tests then read mCat.hasAdFree and the banner's visibility.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.EntitlementInfos;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collections;

public class AdsTest extends AppTest {

    /** Test-only: the billing stand-in's customer gets the "adfree" entitlement. */
    private static void buyAdFree() throws Exception {
        // The private mCustomerInfo field of the shared instance is replaced by reflection with a
        // customer whose entitlements map holds the single key "adfree", built with true.
        Field customer = Purchases.class.getDeclaredField("mCustomerInfo");
        customer.setAccessible(true);
        customer.set(Purchases.getSharedInstance(), new CustomerInfo(new EntitlementInfos(
                Collections.singletonMap("adfree", new EntitlementInfo(true)))));
    }

    @Test
    public void bannerShowsOnListScreensAndHidesOnStartScreens() {
        // The welcome screen and the login screen it leads to both keep the banner GONE.
        launch(null);
        assertEquals(View.GONE, view(R.id.adView_banner).getVisibility());
        click(R.id.btn_welcome_online);
        assertNotNull(fragment(MainActivity.TAG_LOGIN_FRAGMENT));
        assertEquals(View.GONE, view(R.id.adView_banner).getVisibility());

        // A second launch in the same test, this time into the lists, where the banner is VISIBLE
        // on the list and on the overview.
        launchOffline();
        assertEquals(View.VISIBLE, view(R.id.adView_banner).getVisibility());
        drawer(R.id.nav_my_lists);
        assertEquals(View.VISIBLE, view(R.id.adView_banner).getVisibility());

        // Without a purchase, the ad-choice item shows the ads_not_in_eu toast.
        drawer(R.id.nav_change_ad);
        assertEquals(string(R.string.ads_not_in_eu), toast());
    }

    @Test
    public void unpaidAdsStayAndThePaywallResultQueriesAgain() throws Exception {
        launchOffline();
        // Opening the paywall with nothing bought leaves hasAdFree false and the banner in place.
        drawer(R.id.nav_remove_ad);
        assertFalse(activity().mCat.hasAdFree);
        assertEquals(View.VISIBLE, view(R.id.adView_banner).getVisibility());

        buyAdFree();
        // Picking the item again after the entitlement exists makes the app query again, so
        // hasAdFree turns true and the banner goes GONE; the ad-choice item then reports
        // ads_disabled.
        drawer(R.id.nav_remove_ad);
        assertTrue(activity().mCat.hasAdFree);
        assertEquals(View.GONE, view(R.id.adView_banner).getVisibility());
        drawer(R.id.nav_change_ad);
        assertEquals(string(R.string.ads_disabled), toast());
    }

    @Test
    public void restoreFindsABoughtAdFree() throws Exception {
        launchOffline();
        buyAdFree();
        drawer(R.id.nav_restore);
        assertTrue(activity().mCat.hasAdFree);
        assertEquals(View.GONE, view(R.id.adView_banner).getVisibility());
    }

    @Test
    public void ratingIsAskedAfterFiveDaysAndFiveLaunches() {
        launchOffline();
        // A fresh install shows no rating dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The rating library's preferences are set to an install 6 days ago (6 × 24 × 60 × 60 ×
        // 1000 = 518,400,000 ms) and 4 launches; the restart is the fifth launch, so both
        // thresholds of five are met and the dialog shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000)
                .putInt("android_rate_launch_times", 4).commit();
        restart();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
