/*
 * Exercises the overview of all lists: adding through the new-list dialog, renaming, moving and
 * deleting through each row's long-press menu, opening a list, and keeping the order across a
 * restart. Each test reaches the overview by pressing back from the list the app opens at start.
 * Rows are read from the ListView and titles from the activity's list model. listMenu picks a
 * context-menu item by its id, so each test needs the long press to have produced a dialog whose
 * items are MenuItems.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ListsOverviewTest extends AppTest {

    @Test
    public void addRenameMoveDeleteAndOpenLists() {
        launchOffline();
        back();
        assertNotNull(fragment(MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT));
        assertEquals(string(R.string.my_lists), activity().getTitle().toString());

        // A name of only spaces is rejected with the empty-name toast, and the count stays at the
        // one default list.
        addList("   ");
        assertEquals(string(R.string.error_empty), toast());
        assertEquals(1, lists().getCount());

        // The surrounding spaces are dropped, so the row shows "Party".
        addList(" Party ");
        assertEquals("0 / 0 - Party", row(1));

        listMenu(1, R.id.clickmenu_list_edit);
        assertEquals("Party", nameField().getText().toString());
        nameField().setText("Fest");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0 / 0 - Fest", row(1));

        // Move first shows a hint. The next tap on a row picks the target position, so tapping row
        // 0 puts Fest in front.
        listMenu(1, R.id.clickmenu_list_move);
        assertEquals(string(R.string.hint_move), toast());
        tap(0);
        assertEquals(List.of("Fest", string(R.string.default_list_name)), titles());

        // A move is started but not finished by a tap. The delete chosen next on row 1 still
        // removes the default list, leaving only Fest.
        listMenu(0, R.id.clickmenu_list_move);
        listMenu(1, R.id.clickmenu_list_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Fest"), titles());
        assertEquals(1, lists().getCount());

        tap(0);
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));
        assertEquals("Fest", activity().getTitle().toString());
    }

    @Test
    public void moveShiftsTheListsBetweenAndKeepsTheOrderAfterRestart() {
        launchOffline();
        back();
        listMenu(0, R.id.clickmenu_list_edit);
        nameField().setText("A");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        addList("B");
        addList("C");
        addList("D");
        assertEquals(List.of("A", "B", "C", "D"), titles());

        // Moving A from 0 to 2 shifts B and C up one place each: [A, B, C, D] becomes [B, C, A,
        // D].
        listMenu(0, R.id.clickmenu_list_move);
        tap(2);
        assertEquals(List.of("B", "C", "A", "D"), titles());
        assertEquals("0 / 0 - A", row(2));

        // The new order is written on stop and read back by the restarted activity.
        restart();
        back();
        assertNotNull(fragment(MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT));
        assertEquals(List.of("B", "C", "A", "D"), titles());
    }

    private ListView lists() {
        return view(R.id.listView_my_lists);
    }

    private String row(int pos) {
        // getChildAt counts only rows currently laid out, so pos must be a row on screen.
        return ((TextView) lists().getChildAt(pos)).getText().toString();
    }

    private EditText nameField() {
        return dialog().findViewById(R.id.edit_list_name_editText);
    }

    private void addList(String name) {
        click(R.id.btn_new_list);
        nameField().setText(name);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void tap(int pos) {
        tap(R.id.listView_my_lists, pos);
    }

    /** Long-presses a row and picks the item with the given id from the context menu shown. */
    private void listMenu(int pos, int itemId) {
        lists().getChildAt(pos).performLongClick();
        idle();
        ListView menu = dialog().getListView();
        // The context menu dialog lists MenuItems, so the wanted item is found by comparing ids,
        // not positions.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        // Reached when the long press showed no item with that id, failing the test with the id in
        // the message.
        throw new AssertionError("no menu item " + itemId);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (AShoppingList list : activity().mShoppingLists)
            titles.add(list.getTitle());
        return titles;
    }
}
