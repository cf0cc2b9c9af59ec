/*
 * Checks the first-start flow. A fresh launch must show the welcome screen with the toolbar hidden
 * and the drawer locked, and Back must not close it. Choosing offline must open the default list
 * in a new activity instance, and a restart must reopen that one list instead of adding another.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartEndsOnTheWelcomeScreen() {
        MainActivity activity = launch(null);

        assertNotNull(fragment(MainActivity.TAG_WELCOME_FRAGMENT));
        assertEquals(View.VISIBLE, view(R.id.btn_welcome_online).getVisibility());
        assertEquals(string(R.string.offline), text(R.id.btn_welcome_offline));
        assertEquals(View.GONE, activity.mToolbar.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.mDrawerLayout.getDrawerLockMode(GravityCompat.START));

        // Back on the welcome screen must neither leave it nor finish the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNotNull(fragment(MainActivity.TAG_WELCOME_FRAGMENT));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineOpensTheDefaultListAndLaterStartsReopenIt() {
        MainActivity first = launch(null);
        click(R.id.btn_welcome_offline);

        MainActivity activity = activity();
        // Choosing offline replaces the activity, so the list is checked on the new instance.
        assertTrue(activity != first);
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));
        assertEquals(string(R.string.default_list_name), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.mToolbar.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.mDrawerLayout.getDrawerLockMode(GravityCompat.START));

        activity = restart();
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));
        // One list after the restart shows the default list was reopened, not created a second
        // time.
        assertEquals(1, activity.mShoppingLists.size());
    }
}
