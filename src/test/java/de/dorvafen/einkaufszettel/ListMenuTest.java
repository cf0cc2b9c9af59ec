/*
 * Drives the open list's toolbar menu: delete-checked, uncheck, delete-all, help, sort and the two
 * send actions. Each test starts the app without an account and fills the first list by adding
 * Entry objects straight into the model. It then calls reopen, so a fresh list fragment shows
 * those entries before any menu item is fired. The menu helper fires an action by id and then
 * calls idle, so later assertions see the dialog, intent or toast it produced.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ListMenuTest extends AppTest {

    @Test
    public void deleteAndUncheckAskFirstAndHelpShowsTheHelpText() {
        launchOffline();
        entry("Milk", 2, 1, true);
        entry("Bread", 1, 1, true);
        entry("Eggs", 1, 1, false);
        reopen();

        menu(R.id.action_delete_checked);
        // Cancelling keeps all three entries. Only the positive button below removes the checked
        // Milk and Bread, leaving Eggs.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list().entriesCount());
        menu(R.id.action_delete_checked);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Eggs]", list().getEntries().toString());

        ListView listView = view(R.id.entry_listview);
        // Tapping the only row checks Eggs, so the uncheck action has something to clear.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        assertTrue(list().getEntryAt(0).isChecked());
        menu(R.id.action_uncheck);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(list().getEntryAt(0).isChecked());

        menu(R.id.action_delete_all);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().entriesCount());

        menu(R.id.action_help);
        assertEquals(string(R.string.text_help), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void deleteWithoutConfirmationWhenTheSettingsSaySo() {
        launchOffline();
        // Both confirmation settings are switched off on the live preferences object, so neither
        // delete action opens a dialog.
        activity().mPrefsManager.mSettingsDelete = false;
        activity().mPrefsManager.mSettingsDeleteAll = false;
        entry("Milk", 1, 1, true);
        entry("Eggs", 1, 1, false);
        reopen();

        menu(R.id.action_delete_checked);
        assertNull(dialog());
        assertEquals("[Eggs]", list().getEntries().toString());
        menu(R.id.action_delete_all);
        assertEquals(0, list().entriesCount());
        assertNull(dialog());
    }

    @Test
    public void sortOrdersAlphabeticallyNumericallyByCategoriesAndCheckedToEnd() {
        launchOffline();
        entry("pear", 3, 3, false);
        entry("Apple", 2, 2, true);
        entry("banana", 1, 3, false);
        entry("Cherry", 4, 2, false);
        reopen();

        // Mode 1 ignores case: Apple, banana, Cherry, pear. Mode 2 orders by quantity 1, 2, 3, 4:
        // banana, Apple, pear, Cherry. Mode 1 with both switches groups by category (Cherry in 2,
        // banana and pear in 3) and moves the checked Apple last. Mode 0 keeps the order the
        // previous sort left.
        sort(1, false, false);
        assertEquals("[Apple, banana, Cherry, pear]", products());
        sort(2, false, false);
        assertEquals("[banana, Apple, pear, Cherry]", products());
        sort(1, true, true);
        assertEquals("[Cherry, banana, pear, Apple]", products());
        sort(0, false, false);
        assertEquals("[Cherry, banana, pear, Apple]", products());
    }

    @Test
    public void sendMarksBoughtEntriesAndWhatsAppNeedsTheApp() {
        launchOffline();
        entry("Milk", 2, 1, true);
        entry("Bread", 1, 1, false);
        reopen();

        menu(R.id.action_send);
        Intent chooser = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A checked entry gets " - bought", and a quantity of 1 is written without the "2x" style
        // prefix.
        assertEquals("Shopping list:\n2x Milk - bought\nBread\n", send.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.action_send_whatsapp);
        send = shadowOf(activity()).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        // The WhatsApp text strikes a checked entry through with tildes instead of adding " -
        // bought".
        assertEquals("Shopping list:\n~2x Milk~\nBread\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, the WhatsApp intent finds no app to resolve it, so the
        // activity shows the not-installed toast instead.
        shadowOf(activity().getApplication()).checkActivities(true);
        menu(R.id.action_send_whatsapp);
        assertEquals(string(R.string.whatsapp_not_installed), toast());
    }

    /**
     * All helpers work on list index 0, the list the app opens after launchOffline.
     */
    private AShoppingList list() {
        return activity().mShoppingLists.get(0);
    }

    /**
     * Builds an entry with its category and checked state already set and adds it to the model
     * without going through the input UI.
     */
    private void entry(String product, float quantity, int category, boolean checked) {
        Entry entry = new Entry(product, quantity);
        entry.setCategory(category);
        entry.setChecked(checked);
        list().addEntry(entry);
    }

    /**
     * Replaces the shown fragment with a new one for list 0, so entries added through entry appear
     * in the ListView.
     */
    private void reopen() {
        activity().replaceFragment(AMyListFragment.newInstance(0, null), MainActivity.TAG_A_MY_LIST_FRAGMENT);
        idle();
    }

    private void menu(int id) {
        activity().mToolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Opens the sort dialog, sets the mode spinner and both switches, and confirms. The settings
     * take effect only through the positive button.
     */
    private void sort(int mode, boolean byCategories, boolean checkedToEnd) {
        menu(R.id.action_sort);
        ((Spinner) dialog().findViewById(R.id.sortMode_spinner)).setSelection(mode);
        ((Switch) dialog().findViewById(R.id.sortCategories_switch)).setChecked(byCategories);
        ((Switch) dialog().findViewById(R.id.sortChecked_switch)).setChecked(checkedToEnd);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Product names in list order, formatted like List.toString, such as "[Apple, banana]".
     */
    private String products() {
        List<String> products = new ArrayList<>();
        for (Entry entry : list().getEntries())
            products.add(entry.getProduct());
        return products.toString();
    }
}
