/*
 * Drives the account screen through AppTest's helpers: signing out, deleting the account and
 * logging in while offline. Each test signs in or launches offline, opens the account screen from
 * the drawer, acts on its buttons and dialogs, then checks the Firebase user, whether the activity
 * was recreated, the Firestore documents read back through server, and the lists and category
 * names left on the device.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    @Test
    public void signOutSavesSettingsAndListsThenSignsOut() {
        signIn("owner@example.org");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The first category is renamed to "Household" so the later checks can tell whether the
        // name went to the server and came back after signing in again.
        drawer(R.id.nav_my_categories);
        tap(R.id.listview_categories, 0);
        dialogText(R.id.edit_category_name_editText, "Household");
        // The activity from this restart is kept to prove later that signing out recreates it; its
        // first list's push key names that list's server document.
        MainActivity signedIn = restart();
        String push = signedIn.mShoppingLists.get(0).getPush();
        openAccount();
        // With this email the screen shows "owner" as the username.
        assertEquals("owner", text(R.id.account_username_tv));

        click(R.id.account_logout_btn);
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity() != signedIn);
        assertFalse(activity().mOnlineStuff.checkUser());
        DocumentSnapshot settings = server("UserSettings/" + uid);
        // After sign-out the server holds the settings (Settings_Start_At_Overview false, the
        // categories string with "Household"), while the device's first category is back to the
        // default "Category 1".
        assertFalse(settings.getBoolean("Settings_Start_At_Overview"));
        assertEquals("owner", server("UserLists/" + uid + "/Lists/" + push).getString("owner"));
        assertEquals(string(R.string.category) + " 1", activity().mPrefsManager.mCategoryNames.get(0));
        assertTrue(settings.getString("Settings_My_Categories").contains("Household"));

        openAccount();
        click(R.id.account_login_btn);
        // Signing in again brings "Household" back from the server's settings.
        signInFromWelcome("owner@example.org");
        assertEquals("Household", activity().mPrefsManager.mCategoryNames.get(0));
    }

    @Test
    public void deleteAccountNeedsTheRightPassword() {
        // An entry is added first so the test can show that the list survives the deletion as a
        // device-only list.
        MainActivity signedIn = signIn("owner@example.org");
        ((EditText) view(R.id.product_editText)).setText("Milk");
        click(R.id.add_button);
        openAccount();

        // An empty and a wrong password both end with the wrong_password toast and leave the user
        // signed in.
        assertEquals(string(R.string.wrong_password), deleteWithPassword(""));
        assertEquals(string(R.string.wrong_password), deleteWithPassword("wrong"));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        assertEquals(string(R.string.account_deleted), deleteWithPassword(PASSWORD));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity() != signedIn);
        AShoppingList list = activity().mShoppingLists.get(0);
        assertEquals("[Milk]", list.getEntries().toString());
        // After deletion the list keeps "Milk", but its push key and owner take the "Not Set" and
        // "No One" values that lists without an account carry.
        assertEquals("Not Set", list.getPush());
        assertEquals("No One", list.getOwner());
    }

    @Test
    public void logInWhenSignedOutLeadsToTheWelcomeScreen() {
        launchOffline();
        openAccount();
        click(R.id.account_login_btn);

        // While offline, the account screen's login button leads to the welcome fragment instead
        // of a sign-in screen.
        assertNotNull(fragment(MainActivity.TAG_WELCOME_FRAGMENT));
    }

    private void openAccount() {
        drawer(R.id.nav_account);
    }

    /** Delete, "yes", the password typed into the re-authentication dialog, OK; returns the toast. */
    private String deleteWithPassword(String password) {
        // Resetting first makes toast() report only what this attempt shows, not a toast left from
        // an earlier step.
        ShadowToast.reset();
        click(R.id.account_delete_btn);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        dialogText(R.id.reauth_password_editText, password);
        return toast();
    }
}
