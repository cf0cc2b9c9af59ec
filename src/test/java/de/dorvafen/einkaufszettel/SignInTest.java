package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

public class SignInTest extends AppTest {

    @Test
    public void firstSignInCreatesTheUserDocumentsAndOpensTheList() {
        MainActivity activity = signIn("owner@example.org");

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentSnapshot name = FirebaseFirestore.getInstance().document("UserNames/" + uid).get().getResult();
        assertEquals("owner", name.getString("Name"));
        DocumentSnapshot settings = FirebaseFirestore.getInstance().document("UserSettings/" + uid).get().getResult();
        assertTrue(settings.exists());
        assertTrue(activity.mOnlineStuff.checkUser());
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));
    }
}
