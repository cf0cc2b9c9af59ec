/*
 * Runs the sharing flow with an owner and a guest account in one process. The owner shares a list
 * and gets a short link in the chooser text, and the guest opens the app through that link. The
 * tests check the Firestore documents under SharedWith, ShareLinks, Shared and UserLists that
 * sharing and unsharing write or remove. reopen destroys the activity, optionally switches the
 * signed-in account, and relaunches with the link as an ACTION_VIEW intent; every guest step
 * starts this way.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

/** Sharing a list, receiving the share and the shared lists: owner and guest in one run. */
public class SharingTest extends AppTest {

    /**
     * Full text of the last share message, set by shareOpenList and checked word for word in the
     * first test.
     */
    private String shareText;

    /** Signs the owner in, adds "Milk" to the open list and shares it; answers the short link. */
    private Uri shareAsOwner() {
        signIn("owner@example.org");
        ((EditText) view(R.id.product_editText)).setText("Milk");
        click(R.id.add_button);
        return shareOpenList();
    }

    /** Taps "share" on the open list and answers the link from the share chooser's text. */
    private Uri shareOpenList() {
        shadowOf(activity()).clickMenuItem(R.id.action_share);
        idle();
        Intent chooser = null;
        // Drains every started activity and keeps the last chooser, skipping any other intents
        // started on the way.
        for (Intent i; (i = shadowOf(activity()).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser = i;
        shareText = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The message ends with the link after its last space, as in "owner <text1> <title>
        // <text2> <link>".
        return Uri.parse(shareText.substring(shareText.lastIndexOf(' ') + 1));
    }

    /** Leaves the app, signs the account in with the stand-in (if given) and opens the app anew. */
    private MainActivity reopen(String email, Uri link) {
        controller.pause().stop().destroy();
        idle();
        // A null email keeps whoever is signed in, as the second reopen of a guest relies on.
        if (email != null) {
            FirebaseAuth.getInstance().signOut();
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD);
        }
        // Without a link the app starts from a plain launch with no intent.
        return launch(link == null ? null : new Intent(Intent.ACTION_VIEW, link));
    }

    /**
     * Expects the overview to be open. It opens the list at that row, unshares it and confirms the
     * dialog.
     */
    private void unshareList(int position) {
        tap(R.id.listView_my_lists, position);
        shadowOf(activity()).clickMenuItem(R.id.action_unshare);
        idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void ownerSharesAListAndUnsharesIt() {
        Uri link = shareAsOwner();

        AShoppingList list = activity().mShoppingLists.get(0);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(list.isOnlineShared());
        assertEquals("owner " + string(R.string.text_share1) + " " + list.getTitle() + " "
                + string(R.string.text_share2) + " " + link, shareText);
        assertTrue(link.toString().startsWith("https://YOUR_PREFIX.app.goo.gl/"));
        assertTrue(server("SharedWith/" + uid + "/Lists/" + list.getPush()).exists());
        assertEquals("Milk", server("UserLists/" + uid + "/Lists/" + list.getPush())
                .toObject(AShoppingList.class).getEntryAt(0).getProduct());
        // The short link is resolved to its long form, whose DSCA93 query parameter is the key of
        // the ShareLinks document.
        String key = FirebaseDynamicLinks.getInstance().getDynamicLink(new Intent(Intent.ACTION_VIEW, link))
                .getResult().getLink().getQueryParameter("DSCA93");
        // That ShareLinks document points back to the shared list's push id and the owner's uid.
        assertEquals(list.getPush(), server("ShareLinks/" + key).getString("ListID"));
        assertEquals(uid, server("ShareLinks/" + key).getString("UserID"));

        // Unsharing removes the SharedWith document and clears the list's shared flag.
        shadowOf(activity()).clickMenuItem(R.id.action_unshare);
        idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.unshared_list), toast());
        assertFalse(server("SharedWith/" + uid + "/Lists/" + list.getPush()).exists());
        assertFalse(activity().mShoppingLists.get(0).isOnlineShared());
    }

    @Test
    public void signedOutShareAndLinkAskToSignIn() {
        launchOffline();
        shadowOf(activity()).clickMenuItem(R.id.action_share);
        idle();
        // Without an account, sharing only shows a dialog asking to sign in, and its positive
        // button leads to the welcome screen.
        assertEquals(string(R.string.sharekey_offline_text), shadowOf(dialog()).getMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(fragment(MainActivity.TAG_WELCOME_FRAGMENT));

        click(R.id.btn_welcome_offline);
        Uri link = Uri.parse("https://einkaufszettel.example/?DSCA93=somekey");
        // A share link opened while signed out gives the same dialog. Its negative button stays on
        // the list, and the positive button below goes to the welcome screen.
        reopen(null, link);
        assertTrue(dialog().isShowing());
        assertEquals(string(R.string.sharekey_offline_text), shadowOf(dialog()).getMessage());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));

        reopen(null, link);
        assertTrue(dialog().isShowing());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(fragment(MainActivity.TAG_WELCOME_FRAGMENT));
    }

    @Test
    public void guestOpensTheLinkAndGetsTheList() {
        Uri link = shareAsOwner();
        String ownerUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String listId = activity().mShoppingLists.get(0).getPush();

        reopen("guest@example.org", link);
        String guestUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(string(R.string.key_added), toast());
        assertNotNull(fragment(MainActivity.TAG_SharedLists_FRAGMENT));
        // The guest's Shared document for this owner holds one field per list id, whose value
        // joins "owner" and the list title with a hyphen.
        assertEquals("owner-" + string(R.string.default_list_name),
                server("Shared/" + guestUid + "/Users/" + ownerUid).getString(listId));
    }

    @Test
    public void ownAndUnknownKeysGiveTheirToasts() {
        Uri link = shareAsOwner();

        // Opening one's own link gives the own-key toast and stays on the list.
        reopen("owner@example.org", link);
        assertEquals(string(R.string.own_key), toast());
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));

        // A key with no ShareLinks document gives the key-already-used toast.
        reopen(null, Uri.parse("https://einkaufszettel.example/?DSCA93=unknown"));
        assertEquals(string(R.string.key_already_used), toast());
    }

    @Test
    public void guestOpensASharedListAndChangesTheOwnersDocument() {
        Uri link = shareAsOwner();
        String ownerUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String listId = activity().mShoppingLists.get(0).getPush();
        reopen("guest@example.org", link);
        back();

        drawer(R.id.nav_shared_lists);
        ListView lists = view(R.id.listView_shared_lists);
        assertEquals(View.VISIBLE, lists.getVisibility());
        assertEquals("owner-" + string(R.string.default_list_name), lists.getAdapter().getItem(0).toString());
        tap(R.id.listView_shared_lists, 0);
        assertNotNull(fragment(MainActivity.TAG_A_SHARED_LIST_FRAGMENT));
        ListView entries = view(R.id.entry_listview);
        assertEquals("Milk", ((Entry) entries.getAdapter().getItem(0)).getProduct());
        // Tapping the entry in the guest's view checks it in the owner's UserLists document.
        tap(R.id.entry_listview, 0);
        String owners = "UserLists/" + ownerUid + "/Lists/" + listId;
        assertTrue(server(owners).toObject(AShoppingList.class).getEntryAt(0).isChecked());

        // The owner deletes the list on another device while it is still on the screen.
        back();
        FirebaseFirestore.getInstance().document(owners).delete();
        tap(R.id.listView_shared_lists, 0);
        assertEquals(string(R.string.online_list_no_longer_aviable), toast());
        // Opening a list whose owner document is gone shows the no-longer-available toast and
        // removes the SharedWith document as well.
        assertFalse(server("SharedWith/" + ownerUid + "/Lists/" + listId).exists());
    }

    @Test
    public void sharedListsScreenStates() {
        launchOffline();
        drawer(R.id.nav_shared_lists);
        // Signed out, the shared-lists screen shows the not-signed-in text instead of a list.
        assertEquals(string(R.string.not_signed_in), text(R.id.shared_lists_tv));

        reopen("owner@example.org", null);
        drawer(R.id.nav_shared_lists);
        assertEquals(string(R.string.no_shared_lists), text(R.id.shared_lists_tv));

        drawer(R.id.nav_my_lists);
        // A list is opened before going offline, because the connection loss is noticed while a
        // list is shown, as the pause test in OnlineListTest also checks.
        tap(R.id.listView_my_lists, 0);
        FirebaseDatabase.getInstance().goOffline();
        idle();
        drawer(R.id.nav_shared_lists);
        assertEquals(string(R.string.offline_mode), text(R.id.shared_lists_tv));
    }

    @Test
    public void listsTheOwnerStopsSharingDisappear() {
        Uri first = shareAsOwner();
        String ownerUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        back();
        click(R.id.btn_new_list);
        dialogText(R.id.edit_list_name_editText, "Party");
        // Row 1 is the new Party list, so the second link shares that list and not the first.
        tap(R.id.listView_my_lists, 1);
        Uri second = shareOpenList();

        reopen("guest@example.org", first);
        String shared = "Shared/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/Users/" + ownerUid;
        // The second link is opened still signed in as the guest, so both lists land in the same
        // Shared document.
        reopen(null, second);
        assertEquals(2, ((ListView) view(R.id.listView_shared_lists)).getAdapter().getCount());

        reopen("owner@example.org", null);
        back();
        // After the first unshare the owner is on the list again. Back returns to the overview
        // before the second unshare of row 1.
        unshareList(0);
        back();
        unshareList(1);

        // Both lists are dropped on one visit, the second after the first has shifted the rest.
        reopen("guest@example.org", null);
        drawer(R.id.nav_shared_lists);
        assertEquals(string(R.string.no_shared_lists), text(R.id.shared_lists_tv));
        // The guest's Shared document for this owner ends with no fields left.
        assertTrue(server(shared).getData().isEmpty());
    }
}
