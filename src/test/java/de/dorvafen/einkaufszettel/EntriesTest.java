/*
 * Drives one list's screen: the input bar, the plus dialog with unit, category and price, tapping
 * to check, locked entries, moving an entry by its context menu, and copying or moving entries to
 * another list. The helpers work on the first list: they read its entries through toString, tap or
 * long-press ListView rows, and pick context-menu items by id from the dialog the menu shows as.
 * reopen rebuilds the list fragment so that settings changed in memory take effect.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;

public class EntriesTest extends AppTest {

    @Test
    public void inputBarAddsEntriesAndAnEmptyProductSetsTheFieldError() {
        launchOffline();
        // Quantity "2" shows as "2x", while "1" and an empty field show no prefix; "1,5" with a
        // comma is read as 1.5.
        addEntry("2", "Milk");
        addEntry("1", "Eggs");
        addEntry("", "Bread");
        addEntry("1,5", "Flour");
        assertEquals("[2x Milk, Eggs, Bread, 1.5x Flour]", entries());
        assertEquals("2x Milk", row(0).getText().toString());
        // The product field is cleared after each add.
        assertEquals("", text(R.id.product_editText));

        // A blank product sets error_empty on the field, and the count stays at 4.
        addEntry("3", "  ");
        assertEquals(string(R.string.error_empty), ((EditText) view(R.id.product_editText)).getError().toString());
        assertEquals(4, list().entriesCount());
    }

    @Test
    public void plusDialogAddsAndEditsAnEntryAndTheCostLineSumsThePrices() {
        launchOffline();
        activity().mPrefsManager.mSettingsShowPrice = true;
        reopen();

        click(R.id.fab);
        // Confirming the empty plus dialog shows error_empty as a toast and adds nothing.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.error_empty), toast());
        assertEquals(0, list().entriesCount());

        click(R.id.fab);
        field(R.id.edit_quantity_editText).setText("1,5");
        // The unit button is found by its tag; with quantity "1,5" it gives the "1.5l" text
        // checked below.
        dialog().getWindow().getDecorView().findViewWithTag("unit_button_5").performClick();
        ((Spinner) dialog().findViewById(R.id.cat_spinner)).setSelection(2);
        field(R.id.edit_price_editText).setText("2.5");
        field(R.id.edit_product_editText).setText("Milk");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        addEntry("", "Bread");
        Entry milk = list().getEntryAt(0);
        assertEquals("[1.5l Milk, Bread]", entries());
        assertEquals(3, milk.getCategory());
        assertEquals(2.5f, milk.getPrice(), 0f);
        assertTrue(row(0).getText().toString().endsWith("\n(Category 2)"));

        // The edit dialog opens filled with the entry's values; the new price and name replace the
        // old ones.
        contextItem(1, R.id.clickmenu_edit);
        assertEquals("Bread", field(R.id.edit_product_editText).getText().toString());
        field(R.id.edit_price_editText).setText("1");
        field(R.id.edit_product_editText).setText("Rye bread");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[1.5l Milk, Rye bread]", entries());
        assertEquals(1f, list().getEntryAt(1).getPrice(), 0f);

        tap(0);
        // After Milk is checked the line reads 2.50 for the checked entry against 3.50, the sum
        // 2.5 + 1 of both prices.
        assertEquals("Total costs: 2.50€ / 3.50€", text(R.id.total_price_textView));

        // With prices hidden, an edit keeps the stored price of 2.5.
        activity().mPrefsManager.mSettingsShowPrice = false;
        reopen();
        contextItem(0, R.id.clickmenu_edit);
        field(R.id.edit_product_editText).setText("Oat milk");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2.5f, list().getEntryAt(0).getPrice(), 0f);
    }

    @Test
    public void tapStrikesThroughAndLockedEntriesIgnoreTaps() {
        launchOffline();
        addEntry("", "Milk");
        tap(0);
        assertTrue(list().getEntryAt(0).isChecked());
        // Checking sets the row's strike-through paint flag, and unchecking clears it.
        assertTrue((row(0).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        tap(0);
        assertFalse(list().getEntryAt(0).isChecked());
        assertEquals(0, row(0).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        // With locked entries shown, the lock button makes taps leave the entry unchecked until it
        // is pressed again.
        activity().mPrefsManager.mSettingsShowLockedEntries = true;
        reopen();
        click(R.id.imageButton_entry_lock);
        tap(0);
        assertFalse(list().getEntryAt(0).isChecked());
        click(R.id.imageButton_entry_lock);
        tap(0);
        assertTrue(list().getEntryAt(0).isChecked());
    }

    @Test
    public void moveTakesTheEntryToTheTappedRowAndEndsSorting() {
        launchOffline();
        // Sort mode 1 keeps the entries in alphabetical order, as the next check shows.
        list().setSortMode(1);
        addEntry("", "Cherry");
        addEntry("", "Apple");
        addEntry("", "Banana");
        assertEquals("[Apple, Banana, Cherry]", entries());

        // Apple, in row 0, is moved to the tapped row 2; the sort mode drops to 0 so the manual
        // order holds, and taps check entries again afterwards.
        contextItem(0, R.id.clickmenu_move);
        assertEquals(string(R.string.hint_move), toast());
        tap(2);
        assertEquals("[Banana, Cherry, Apple]", entries());
        assertEquals(0, list().getSortMode());
        tap(0);
        assertTrue(list().getEntryAt(0).isChecked());
    }

    @Test
    public void copyAndMoveGoToTheChosenListButNotToTheSameOne() {
        launchOffline();
        AShoppingList other = new AShoppingList("Not Set", "Other", new ArrayList<>());
        activity().mShoppingLists.add(other);
        addEntry("", "Milk");
        addEntry("", "Bread");
        addEntry("", "Eggs");
        // Milk is checked so that the unchecked-only actions below skip it.
        tap(0);

        // Chooser item 0 is this same list, which is refused with a toast.
        contextItem(1, R.id.clickmenu_copy_to);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(string(R.string.cant_move_on_same_list), toast());
        contextItem(1, R.id.clickmenu_copy_to);
        shadowOf(dialog()).clickOnItem(1);
        // Only the copy in the other list is flagged as added offline; the source entry stays
        // unflagged.
        assertFalse(list().getEntryAt(1).isWasAddedOffline());
        assertTrue(other.getEntryAt(0).isWasAddedOffline());
        contextItem(2, R.id.clickmenu_move_to);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("[Milk, Bread]", entries());
        assertEquals("[Bread, Eggs]", other.getEntries().toString());

        // The unchecked actions act on all unchecked entries, not just the pressed row: the copy
        // adds Bread to Other, and the move takes Bread away, leaving the checked Milk.
        contextItem(0, R.id.clickmenu_copy_unchecked_to);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("[Milk, Bread]", entries());
        contextItem(0, R.id.clickmenu_move_unchecked_to);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("[Milk]", entries());
        assertEquals("[Bread, Eggs, Bread, Bread]", other.getEntries().toString());

        contextItem(0, R.id.clickmenu_delete);
        assertEquals("[]", entries());
    }

    private AShoppingList list() {
        return activity().mShoppingLists.get(0);
    }

    private String entries() {
        return list().getEntries().toString();
    }

    private void reopen() {
        activity().replaceFragment(AMyListFragment.newInstance(0, null), MainActivity.TAG_A_MY_LIST_FRAGMENT);
        idle();
    }

    private EditText field(int id) {
        return dialog().findViewById(id);
    }

    private TextView row(int position) {
        return (TextView) ((ListView) view(R.id.entry_listview)).getChildAt(position);
    }

    private void tap(int position) {
        ListView listView = view(R.id.entry_listview);
        listView.performItemClick(row(position), position, position);
        idle();
    }

    /** Long-presses a row and picks the item of its context menu. */
    private void contextItem(int position, int id) {
        row(position).performLongClick();
        idle();
        // The context menu shows as a dialog list of MenuItems; the item whose id matches is
        // clicked, and with no match nothing is clicked.
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id)
                shadowOf(dialog()).clickOnItem(i);
        idle();
    }
}
