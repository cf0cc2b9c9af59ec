/*
 * Drives the navigation drawer and the Back button as a user would: each drawer item opens its
 * screen or runs its action, and Back closes the drawer, cancels an entry move, goes up to the
 * overview and, pressed twice there, closes the app. drawerItem opens the drawer without
 * animation, runs the menu action and lets the slide finish with settle; backAndSettle does the
 * same after Back, so each check sees the drawer at rest.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupMenu;

import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class DrawerBackTest extends AppTest {

    /** Lets the drawer's slide run to its end; Robolectric does not draw, so computeScroll is called here. */
    private void settle() {
        // 50 steps of 20 ms advance one second of drawer animation; the idle() that follows adds 5
        // × 500 ms more.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity().mDrawerLayout.computeScroll();
        }
        idle();
    }

    /** Opens the drawer and picks an item of its menu, as a tap on it does. */
    private void drawerItem(int id) {
        // The drawer is opened without animation so the action runs while it is open; the check
        // that follows shows that picking an item closes it.
        activity().mDrawerLayout.openDrawer(GravityCompat.START, false);
        activity().mNavigationView.getMenu().performIdentifierAction(id, 0);
        settle();
        assertFalse(activity().mDrawerLayout.isDrawerOpen(GravityCompat.START));
    }

    private void backAndSettle() {
        activity().getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    @Test
    public void everyDrawerItemOpensItsScreenOrAction() {
        launchOffline();
        int[] items = {R.id.nav_my_categories, R.id.nav_settings, R.id.nav_account, R.id.nav_shared_lists};
        int[] titles = {R.string.my_categories, R.string.settings, R.string.account, R.string.shared_lists};
        String[] tags = {MainActivity.TAG_MY_CATEGORIES_FRAGMENT, MainActivity.TAG_SETTINGS_FRAGMENT,
                MainActivity.TAG_ACCOUNT_FRAGMENT, MainActivity.TAG_SharedLists_FRAGMENT};
        for (int i = 0; i < items.length; i++) {
            drawerItem(items[i]);
            assertNotNull(fragment(tags[i]));
            // Each screen replaces the one before it, so exactly one fragment is attached.
            assertEquals(1, activity().getSupportFragmentManager().getFragments().size());
            assertEquals(string(titles[i]), activity().getTitle().toString());
            // Back from each of these screens returns to the lists overview.
            backAndSettle();
            assertNotNull(fragment(MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT));
        }
        drawerItem(R.id.nav_my_lists);
        assertNotNull(fragment(MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT));
        assertEquals(string(R.string.my_lists), activity().getTitle().toString());

        // Offline and without a purchase, the ad items leave hasAdFree false.
        drawerItem(R.id.nav_change_ad);
        assertEquals(string(R.string.ads_not_in_eu), toast());
        drawerItem(R.id.nav_remove_ad);
        drawerItem(R.id.nav_restore);
        assertFalse(activity().mCat.hasAdFree);

        MainActivity before = activity();
        // Reconnect recreates the activity, which opens on a single list's screen.
        drawerItem(R.id.nav_reconnect);
        assertTrue(activity() != before);
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));
    }

    @Test
    public void backClosesTheDrawerCancelsAMoveGoesUpAndTwiceOnTheOverviewCloses() {
        launchOffline();
        // With the drawer open, Back only closes it; the list fragment stays.
        activity().mDrawerLayout.openDrawer(GravityCompat.START, false);
        backAndSettle();
        assertFalse(activity().mDrawerLayout.isDrawerOpen(GravityCompat.START));
        AMyListFragment list = (AMyListFragment) fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT);
        assertNotNull(list);

        // The PopupMenu only serves to inflate clickmenu, giving a real MenuItem for the move
        // action.
        PopupMenu menu = new PopupMenu(activity(), view(R.id.entry_listview));
        menu.inflate(R.menu.clickmenu);
        list.onContextItemSelected(menu.getMenu().findItem(R.id.clickmenu_move));
        assertTrue(list.mMoveActive);
        // Back during a move aborts it with the abort_move toast and keeps the same fragment
        // instance.
        backAndSettle();
        assertEquals(string(R.string.abort_move), toast());
        assertFalse(list.mMoveActive);
        assertTrue(list == fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));

        backAndSettle();
        assertNotNull(fragment(MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT));
        ShadowToast.reset();
        // On the overview the first Back shows the double_tap_to_exit hint and does not finish.
        backAndSettle();
        assertEquals(string(R.string.double_tap_to_exit), toast());
        assertEquals(1, ShadowToast.shownToastCount());
        // backAndSettle() lets more than 2 s pass: the next Back only shows the hint again
        activity().getOnBackPressedDispatcher().onBackPressed();
        // settle spans about 1 s plus 2.5 s, so this Back is treated as a first one again and
        // shows a second toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity().isFinishing());
        // 1900 ms falls within the window, so this Back finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        activity().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity().isFinishing());
    }
}
