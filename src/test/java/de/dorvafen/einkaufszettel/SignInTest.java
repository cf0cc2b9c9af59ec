/*
 * Drives sign-in through MainActivity against the in-memory Firebase stubs. A first sign-in must
 * write the user's name and settings documents and open the list. A cancelled or failed result
 * must stay on the welcome screen. Later starts must merge lists and apply the theme written on
 * the server, and an existing account's server settings must survive sign-in. Server state is
 * changed by writing to FirebaseFirestore directly between stop() and a new launch, so the app
 * meets it on its next start.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SignInTest extends AppTest {

    @Test
    public void firstSignInCreatesTheUserDocumentsAndOpensTheList() {
        MainActivity activity = signIn("owner@example.org");

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentSnapshot name = server("UserNames/" + uid);
        // "owner" is the part of the address before '@', which the FirebaseAuth stub takes as the
        // display name.
        assertEquals("owner", name.getString("Name"));
        DocumentSnapshot settings = server("UserSettings/" + uid);
        assertTrue(settings.exists());
        assertTrue(activity.mOnlineStuff.checkUser());
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));
    }

    @Test
    public void cancelledOrFailedSignInReturnsToTheWelcomeScreen() {
        launch(null);
        click(R.id.btn_welcome_online);
        // A null result intent makes IdpResponse.fromResultIntent return null, the stub's case for
        // Back, so no toast is expected.
        answerSignIn(null);
        assertNotNull(fragment(MainActivity.TAG_WELCOME_FRAGMENT));
        assertNull(toast());

        click(R.id.btn_welcome_online);
        // The extra turns the response into one whose getError() carries code 1, which the app is
        // expected to answer with the no_internet toast.
        answerSignIn(new Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, 1));
        assertEquals(string(R.string.no_internet), toast());
        assertNotNull(fragment(MainActivity.TAG_WELCOME_FRAGMENT));
        assertFalse(activity().mOnlineStuff.checkUser());
    }

    @Test
    public void laterStartMergesTheServerListsWithTheLocalOnes() {
        signIn("owner@example.org");
        addEntry("2", "Milk");
        // The push id names the list's document under UserLists/<uid>/Lists, so the other device's
        // edits below land on this same list.
        String push = activity().mShoppingLists.get(0).getPush();
        stop();

        // Another device checks the entry, adds one and adds a list.
        AShoppingList home = lists().document(push).get().getResult().toObject(AShoppingList.class);
        home.getEntryAt(0).setChecked(true);
        home.addEntry(new Entry("Bread", 2));
        lists().document(push).set(home);
        lists().document("party").set(new AShoppingList("party", "Party", new ArrayList<>()));

        MainActivity activity = launch(null);
        assertEquals(2, activity.mShoppingLists.size());
        // The merge keeps the local entry first and appends the server's new one, while the
        // checked flag of Milk comes from the server.
        assertEquals("[2x Milk, 2x Bread]", activity.mShoppingLists.get(0).getEntries().toString());
        assertTrue(activity.mShoppingLists.get(0).getEntryAt(0).isChecked());
        assertEquals("Party", activity.mShoppingLists.get(1).getTitle());
    }

    @Test
    public void aDifferentServerThemeRecreatesUnderIt() {
        signIn("owner@example.org");
        stop();
        // Written while the app is stopped, so the launch below must find theme 1 on the server
        // and switch to R.style.AppTheme1 yet still reach the list.
        settings().update(map("Settings_Theme", 1));

        MainActivity activity = launch(null);
        assertEquals(R.style.AppTheme1, activity.getThemeResId());
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));
    }

    @Test
    public void signingInToAnExistingAccountKeepsItsServerSettings() {
        // The stub creates the account on first use, which fixes the uid. Signing out again lets
        // the app's own sign-in below meet server documents that already exist.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("owner@example.org", PASSWORD);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.getInstance().document("UserNames/" + uid).set(map("Name", "owner"));
        Map<String, Object> server = map("Settings_Show_Price", true);
        // The other boolean settings are false and the theme is 3, so a sign-in that wrote local
        // defaults back would change at least Settings_Show_Price.
        for (String key : new String[]{"Settings_Delete", "Settings_Delete_All", "Settings_Show_Delete",
                "Settings_Show_Delete_All", "Settings_Close_After_Input"})
            server.put(key, false);
        server.put("Settings_Theme", 3);
        FirebaseFirestore.getInstance().document("UserSettings/" + uid).set(server);

        MainActivity activity = signIn("owner@example.org");
        assertTrue(settings().get().getResult().getBoolean("Settings_Show_Price"));
        // The local preferences must take the server values: price shown, delete off.
        assertTrue(activity.mPrefsManager.mSettingsShowPrice);
        assertFalse(activity.mPrefsManager.mSettingsDelete);
    }

    private void answerSignIn(Intent data) {
        Intent signInIntent = shadowOf(activity()).getNextStartedActivityForResult().intent;
        // Both the cancel and the error answers use RESULT_CANCELED; only the data intent tells
        // them apart. idle() then runs the activity's reaction.
        shadowOf(activity()).receiveResult(signInIntent, Activity.RESULT_CANCELED, data);
        idle();
    }

    private static Map<String, Object> map(String key, Object value) {
        // A HashMap rather than an immutable map, because the caller adds further keys to it.
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private DocumentReference settings() {
        // The current user is read on each call, so a user must be signed in; with none,
        // getCurrentUser() gives null and getUid() throws.
        return FirebaseFirestore.getInstance().document("UserSettings/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    private CollectionReference lists() {
        return FirebaseFirestore.getInstance().collection("UserLists/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/Lists");
    }
}
