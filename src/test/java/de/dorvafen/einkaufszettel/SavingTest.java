/*
 * Verifies what survives a restart: lists, entries and category names saved on stop; entries
 * stored as a JSON array under "Entries" in the MainActivity preferences file, turned into one
 * list; and the fallback when the stored last-active index is past the end. Each test sets state
 * through the UI or by writing SharedPreferences directly, then calls restart or launch and reads
 * the new activity's model.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SavingTest extends AppTest {

    @Test
    public void listsEntriesAndCategoryNamesAreSavedOnStopAndComeBack() {
        launchOffline();
        addEntry("2", "Milk");
        back();
        click(R.id.btn_new_list);
        dialogText(R.id.edit_list_name_editText, "Party");
        // Category names are edited from the drawer's categories screen. Tapping row 0 renames the
        // first category to Fruit.
        activity().mNavigationView.getMenu().performIdentifierAction(R.id.nav_my_categories, 0);
        idle();
        tap(R.id.listview_categories, 0);
        dialogText(R.id.edit_category_name_editText, "Fruit");

        MainActivity activity = restart();
        assertEquals(2, activity.mShoppingLists.size());
        assertEquals("Party", activity.mShoppingLists.get(1).getTitle());
        Entry milk = activity.mShoppingLists.get(0).getEntryAt(0);
        assertEquals("Milk", milk.getProduct());
        assertEquals(2, milk.getQuantity());
        assertEquals("Fruit", activity.mPrefsManager.getCategoryNames().get(0));
        // After the restart the first list, still under its default name, is the one shown.
        assertEquals(string(R.string.default_list_name), activity.getTitle().toString());
    }

    @Test
    public void oldEntriesAreConvertedOnceIntoARestoredList() {
        // commit writes synchronously, so the value is there before the activity reads it at
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("Entries", "[{\"product\":\"Bread\",\"quantity\":2,\"checked\":true},"
                        + "{\"product\":\"Eggs\",\"quantity\":10,\"checked\":false}]").commit();
        launchOffline();
        assertEquals("Restored List", activity().getTitle().toString());
        // The second pass runs after a restart and still finds one list of two entries, so the
        // conversion does not run again or duplicate the list.
        for (int run = 0; run < 2; run++) {
            assertEquals(1, activity().mShoppingLists.size());
            AShoppingList restored = activity().mShoppingLists.get(0);
            assertEquals("Restored List", restored.getTitle());
            assertEquals(2, restored.entriesCount());
            assertEquals("Bread", restored.getEntryAt(0).getProduct());
            assertEquals(2, restored.getEntryAt(0).getQuantity());
            assertTrue(restored.getEntryAt(0).isChecked());
            assertEquals(10, restored.getEntryAt(1).getQuantity());
            restart();
        }
    }

    @Test
    public void aLastActiveListPastTheEndOpensTheFirstList() {
        launchOffline();
        // The activity is destroyed first, so its own save on stop cannot overwrite the index
        // written next.
        controller.pause().stop().destroy();
        idle();
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefsManager.PREFSNAME, Context.MODE_PRIVATE)
                .edit().putInt("Last_active_user_list", 1).commit();
        MainActivity activity = launch(null);
        assertEquals(1, activity.mShoppingLists.size());
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));
        assertEquals(string(R.string.default_list_name), activity.getTitle().toString());
    }
}
