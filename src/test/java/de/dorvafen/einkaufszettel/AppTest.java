package de.dorvafen.einkaufszettel;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Base of the tests: a fresh install with fresh stand-ins, MainActivity driven the way a user
 * would drive it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;

    @Before
    public void freshStandIns() throws Exception {
        for (String name : new String[]{"com.google.firebase.firestore.FirebaseFirestore",
                "com.google.firebase.database.FirebaseDatabase", "com.google.firebase.auth.FirebaseAuth",
                "com.google.firebase.dynamiclinks.FirebaseDynamicLinks", "com.revenuecat.purchases.Purchases",
                "com.google.android.ump.UserMessagingPlatform"}) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(hotchemi.android.rate.AppRate.class, "singleton", null);
    }

    static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Launches MainActivity (with the given intent, or the launcher's) and lets it settle. */
    MainActivity launch(Intent intent) {
        controller = intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        idle();
        return activity();
    }

    /** Launches, taps "offline" on the welcome screen and waits for the recreated activity. */
    MainActivity launchOffline() {
        launch(null);
        click(R.id.btn_welcome_offline);
        return activity();
    }

    /** Stops the running activity, as leaving the app does. */
    void stop() {
        controller.pause().stop().destroy();
        idle();
    }

    /** Stops the running activity and launches it anew. */
    MainActivity restart() {
        stop();
        return launch(null);
    }

    static final String PASSWORD = "secret1";

    /**
     * The host's part of signing in: launches, taps "online" on the welcome screen, signs the
     * account in with the stand-in as the sign-in screen would and delivers RESULT_OK; ends on the
     * activity recreated after the first sign-in.
     */
    MainActivity signIn(String email) {
        launch(null);
        return signInFromWelcome(email);
    }

    /** Signs in from the welcome screen that is showing. */
    MainActivity signInFromWelcome(String email) {
        click(R.id.btn_welcome_online);
        Intent signInIntent = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, signInIntent.getAction());
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD);
        shadowOf(activity()).receiveResult(signInIntent, Activity.RESULT_OK, new Intent());
        idle();
        return activity();
    }

    MainActivity activity() {
        return controller.get();
    }

    void idle() {
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    <T extends View> T view(int id) {
        return activity().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Adds an entry from the list's input bar. */
    void addEntry(String quantity, String product) {
        ((EditText) view(R.id.quantity_editText)).setText(quantity);
        ((EditText) view(R.id.product_editText)).setText(product);
        click(R.id.add_button);
    }

    void back() {
        activity().getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** Picks an item of the drawer's menu. */
    void drawer(int id) {
        activity().onNavigationItemSelected(activity().mNavigationView.getMenu().findItem(id));
        idle();
    }

    /** Taps the row at position of the ListView with the given id. */
    void tap(int listViewId, int position) {
        ListView list = view(listViewId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    Fragment fragment(String tag) {
        return activity().getSupportFragmentManager().findFragmentByTag(tag);
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the text into the dialog's field and confirms. */
    void dialogText(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    void dialogButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String string(int id) {
        return activity().getString(id);
    }

    /** The server's copy of a Firestore document. */
    static DocumentSnapshot server(String path) {
        return FirebaseFirestore.getInstance().document(path).get().getResult();
    }
}
