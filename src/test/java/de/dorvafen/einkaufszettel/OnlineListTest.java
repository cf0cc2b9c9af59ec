/*
 * Checks a signed-in list against the Firestore document behind it. Local edits reach the server,
 * server writes show up live, offline edits are kept and merged on reconnect, and
 * syncLocalWithServerList merges a local and a server copy when called directly. serverList reads
 * UserLists/<uid>/Lists/<push id> of list index 0, so every server assertion concerns that list.
 * The delete helper calls the list fragment's context-menu handler with an item inflated from the
 * same menu resource.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OnlineListTest extends AppTest {

    @Test
    public void changesReachTheServerAndRemoteChangesArriveLive() {
        signIn("owner@example.org");
        addEntry("2", "Milk");
        assertEquals("[Milk]", products(serverList()));

        ListView entries = view(R.id.entry_listview);
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        idle();
        assertTrue(serverList().getEntryAt(0).isChecked());

        // Writes the whole server copy plus Bread back to the document. The open list and its
        // adapter pick the change up without any UI action.
        AShoppingList other = serverList();
        other.addEntry(new Entry("Bread", 2));
        listDoc().set(other);
        idle();
        assertEquals("[Milk, Bread]", products(list()));
        assertEquals(2, entries.getCount());

        delete(0);
        assertEquals("[Bread]", products(serverList()));
    }

    @Test
    public void offlineButtonKeepsChangesLocalAndReconnectMergesThem() {
        signIn("owner@example.org");
        addEntry("2", "Milk");
        stop();
        // The activity is only created and started, so the loading screen's offline button is
        // clicked before the rest of the lifecycle runs.
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        view(R.id.loading_fragment_offline_button).performClick();
        controller.postCreate(null).resume().visible();
        idle();
        assertOfflineNotice();

        addEntry("2", "Eggs");
        delete(0);
        assertEquals("[Eggs]", products(list()));
        // Eggs carries the offline-added flag, and deleting Milk is queued in the pending deletes
        // instead of reaching the server.
        assertTrue(list().getEntryAt(0).isWasAddedOffline());
        assertEquals("[Milk]", products(list().getPendingOnlineDeletes()));

        // Reconnecting applies the queued delete and uploads Eggs, so server and local copies
        // match.
        drawer(R.id.nav_reconnect);
        assertEquals("[Eggs]", products(serverList()));
        assertEquals("[Eggs]", products(list()));
    }

    @Test
    public void lostConnectionGivesTheNoticeAndItsReturnMergesTheList() {
        signIn("owner@example.org");
        addEntry("2", "Milk");
        // Losing the database connection shows the offline notice. The delete at 349 stays local,
        // so the server still holds Milk until goOnline.
        FirebaseDatabase.getInstance().goOffline();
        idle();
        assertOfflineNotice();

        addEntry("2", "Eggs");
        delete(0);
        assertEquals("[Milk]", products(serverList()));

        FirebaseDatabase.getInstance().goOnline();
        idle();
        assertEquals("[Eggs]", products(serverList()));
        assertEquals("[Eggs]", products(list()));
        assertEquals(View.GONE, view(R.id.offline_modus_info_text).getVisibility());
    }

    @Test
    public void aPauseDuringTheFetchStillShowsTheListAndLeavingItStopsTheConnectionWatch() {
        signIn("owner@example.org");
        back();
        ListView lists = view(R.id.listView_my_lists);
        lists.performItemClick(lists.getChildAt(0), 0, 0);
        activity().getSupportFragmentManager().executePendingTransactions();
        // The pause and resume fall while the list is being fetched. The title check shows the
        // list still opened.
        controller.pause().resume();
        idle();
        assertEquals(list().getTitle(), activity().getTitle().toString());

        // After leaving the list, losing the connection no longer shows the reconnect item.
        back();
        FirebaseDatabase.getInstance().goOffline();
        idle();
        assertFalse(activity().mNavigationView.getMenu().findItem(R.id.nav_reconnect).isVisible());
    }

    @Test
    public void syncAppliesPendingDeletesKeepsOfflineAdditionsAndOnlyNewerCheckedStates() {
        // Gone is on neither the server nor flagged offline, and Deleted is a pending delete, so
        // both are dropped. For offline-flagged entries the expected check state follows a newer
        // server stamp only: Older (900 vs 1000) takes the server's unchecked, while Same (1000 vs
        // 1000) stays checked. Synced, not flagged, takes the server's checked state.
        AShoppingList local = new AShoppingList("P", "Home", new ArrayList<>(Arrays.asList(
                entry("Synced", false, 1000, false), entry("Gone", false, 1000, false),
                entry("Added", false, 900, true), entry("Older", true, 900, true),
                entry("Same", true, 1000, true))));
        local.addPendingOnlineDelete(entry("Deleted", false, 1000, false));
        AShoppingList server = new AShoppingList("P", "Home", new ArrayList<>(Arrays.asList(
                entry("Synced", true, 1000, false), entry("Deleted", false, 1000, false),
                entry("Older", false, 1000, false), entry("Same", false, 1000, false))));
        List<AShoppingList> lists = new ArrayList<>(Arrays.asList(new AShoppingList(), local));

        new OnlineStuff().syncLocalWithServerList(local, server, lists, 1);

        assertEquals("[Added, Older, Same, Synced]", products(local));
        assertFalse(local.getEntryAt(1).isChecked());
        assertTrue(local.getEntryAt(2).isChecked());
        assertTrue(local.getEntryAt(3).isChecked());
        assertFalse(local.getEntryAt(0).isWasAddedOffline());
        assertTrue(local.getPendingOnlineDeletes().isEmpty());
        // Index 1 is passed as the list's position, and the same local object must still sit there
        // afterwards.
        assertTrue(lists.get(1) == local);
    }

    /**
     * Builds an entry with quantity 1 and the given checked state, timestamp and offline flag for
     * the merge test.
     */
    private static Entry entry(String product, boolean checked, long stamp, boolean offline) {
        Entry entry = new Entry(product, 1);
        entry.setChecked(checked);
        entry.setmTimeStamp(stamp);
        entry.setWasAddedOffline(offline);
        return entry;
    }

    private void assertOfflineNotice() {
        assertEquals(View.VISIBLE, view(R.id.offline_modus_info_text).getVisibility());
        assertTrue(activity().mNavigationView.getMenu().findItem(R.id.nav_reconnect).isVisible());
    }

    /** Long-presses the entry and picks "delete" in its context menu. */
    private void delete(int position) {
        ListView entries = view(R.id.entry_listview);
        entries.getChildAt(position).performLongClick();
        // The inflated menu only supplies a MenuItem with the delete id to hand to the fragment's
        // handler. The long press above sets which row it acts on.
        Menu menu = new PopupMenu(activity(), entries).getMenu();
        activity().getMenuInflater().inflate(R.menu.clickmenu, menu);
        fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT).onContextItemSelected(menu.findItem(R.id.clickmenu_delete));
        idle();
    }

    private AShoppingList list() {
        return activity().mShoppingLists.get(0);
    }

    private DocumentReference listDoc() {
        // The path uses the current user's uid, so it needs a signed-in user.
        return FirebaseFirestore.getInstance().document("UserLists/"
                + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/Lists/" + list().getPush());
    }

    private AShoppingList serverList() {
        return listDoc().get().getResult().toObject(AShoppingList.class);
    }

    private static String products(AShoppingList list) {
        return products(list.getEntries());
    }

    private static String products(List<Entry> entries) {
        List<String> names = new ArrayList<>();
        for (Entry entry : entries)
            names.add(entry.getProduct());
        return names.toString();
    }
}
