/*
 * Drives the My Categories screen: renaming a category through its edit dialog, and a long press
 * followed by a tap that swaps two categories. The checks read the rows, the toasts, and the
 * category number stored in each entry of each list, and repeat after a restart to show that both
 * changes are saved.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CategoriesTest extends AppTest {

    @Test
    public void renameACategory() {
        launchOffline();
        openCategories();
        assertEquals(string(R.string.my_categories), activity().getTitle().toString());
        // A fresh install has nine categories, named "Category 1" onwards.
        assertEquals(9, categories().getCount());
        assertEquals(string(R.string.category) + " 1", row(0));

        // A blank name trims to empty, so it is rejected with error_empty and the row keeps its
        // name.
        rename(0, "  ");
        assertEquals(string(R.string.error_empty), toast());
        assertEquals(string(R.string.category) + " 1", row(0));

        // Surrounding spaces are trimmed before the name is stored.
        rename(0, " Fruit ");
        assertEquals("Fruit", row(0));

        restart();
        openCategories();
        assertEquals("Fruit", row(0));
    }

    @Test
    public void swapRemapsEveryEntryOfBothCategoriesAndIsSaved() {
        launchOffline();
        // A second list shows that the swap rewrites entries in every list, not just the open one.
        AShoppingList second = new AShoppingList("Not Set", "Second", new ArrayList<>());
        activity().mShoppingLists.add(second);
        // Category 1 is "no category"; category n + 2 is the one at position n.
        for (AShoppingList list : activity().mShoppingLists)
            for (int category : new int[]{1, 2, 3, 5}) {
                // Each list gets entries in categories 1, 2, 3 and 5: no category, and positions
                // 0, 1 and 3.
                Entry e = new Entry("p" + category, 1);
                e.setCategory(category);
                list.getEntries().add(e);
            }
        openCategories();

        // The long press starts a move, announced by the hint_move toast.
        categories().getChildAt(0).performLongClick();
        idle();
        assertEquals(string(R.string.hint_move), toast());
        // Tapping position 3 swaps it with position 0, so the entries' categories [1, 2, 3, 5]
        // become [1, 5, 3, 2]: 2 and 5 trade places, while 1 and 3 are untouched.
        tap(3);
        assertEquals(string(R.string.category) + " 4", row(0));
        assertEquals(string(R.string.category) + " 1", row(3));
        assertEntryCategories(List.of(1, 5, 3, 2));

        restart();
        assertEntryCategories(List.of(1, 5, 3, 2));
        openCategories();
        assertEquals(string(R.string.category) + " 4", row(0));
    }

    private void openCategories() {
        drawer(R.id.nav_my_categories);
        assertNotNull(fragment(MainActivity.TAG_MY_CATEGORIES_FRAGMENT));
    }

    private void assertEntryCategories(List<Integer> expected) {
        assertEquals(2, activity().mShoppingLists.size());
        for (AShoppingList list : activity().mShoppingLists) {
            List<Integer> got = new ArrayList<>();
            for (Entry e : list.getEntries())
                got.add(e.getCategory());
            assertEquals(list.getTitle(), expected, got);
        }
    }

    private ListView categories() {
        return view(R.id.listview_categories);
    }

    /**
     * Each row's child view is its TextView; only rows the ListView has laid out exist as
     * children.
     */
    private String row(int pos) {
        return ((TextView) categories().getChildAt(pos)).getText().toString();
    }

    private void tap(int pos) {
        tap(R.id.listview_categories, pos);
    }

    private void rename(int pos, String name) {
        tap(pos);
        EditText field = dialog().findViewById(R.id.edit_category_name_editText);
        // The edit dialog opens filled with the row's current name.
        assertEquals(row(pos), field.getText().toString());
        field.setText(name);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
