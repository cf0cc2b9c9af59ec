/*
 * Tests the settings screen. Apply recreates the activity into settings with the chosen theme and
 * flipped switches, and Apply-and-back recreates it into the open list. A signed-in Apply writes
 * the UserSettings document, and changeTheme maps the stored theme number to a style. SWITCHES
 * holds the switch ids that the first test flips and reads back twice: after the recreation and
 * after a full restart.
 */
package de.dorvafen.einkaufszettel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

public class SettingsTest extends AppTest {
    /**
     * The order of ids matters only in that states arrays from switchStates are compared index by
     * index.
     */
    static final int[] SWITCHES = {R.id.stayInInputSwitch, R.id.deleteSwitch, R.id.deleteAllSwitch,
            R.id.deleteBarSwitch, R.id.deleteAllBarSwitch, R.id.onlyImprovedSwitch, R.id.showCategoriesSwitch,
            R.id.showPriceSwitch, R.id.showLockedEntriesSwitch, R.id.startAtOverviewSwitch};

    private void openSettings() {
        activity().mNavigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
    }

    /**
     * Reads the switches on the current screen, so settings must be open when it is called.
     */
    private boolean[] switchStates() {
        boolean[] states = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++)
            states[i] = ((Switch) view(SWITCHES[i])).isChecked();
        return states;
    }

    @Test
    public void applyRecreatesIntoSettingsWithTheNewThemeAndTheValuesSurviveARestart() {
        MainActivity first = launchOffline();
        openSettings();
        boolean[] before = switchStates();
        // Each click toggles a switch, so after Apply every state is expected to be the opposite
        // of before.
        for (int id : SWITCHES)
            view(id).performClick();
        ((Spinner) view(R.id.theme_spinner)).setSelection(0);
        idle();
        click(R.id.settingsApply);

        // A different activity instance shows that Apply recreated it rather than only updating
        // the views.
        assertTrue(activity() != first);
        assertNotNull(fragment(MainActivity.TAG_SETTINGS_FRAGMENT));
        assertEquals(R.style.AppTheme1, activity().getThemeResId());
        assertEquals(0, ((Spinner) view(R.id.theme_spinner)).getSelectedItemPosition());
        boolean[] after = switchStates();
        for (int i = 0; i < SWITCHES.length; i++)
            assertEquals(!before[i], after[i]);

        restart();
        assertEquals(R.style.AppTheme1, activity().getThemeResId());
        // the recreation mark was used up, and "start at overview" is now on
        assertNotNull(fragment(MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT));
        openSettings();
        for (int i = 0; i < SWITCHES.length; i++)
            assertEquals(after[i], switchStates()[i]);
    }

    @Test
    public void applyWhileSignedInSavesTheSettingsOnline() {
        signIn("owner@example.org");
        openSettings();
        view(R.id.showPriceSwitch).performClick();
        click(R.id.settingsApply);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Apply while signed in writes the price switch to the user's UserSettings document as
        // Settings_Show_Price.
        assertTrue(server("UserSettings/" + uid)
                .getBoolean("Settings_Show_Price"));
        assertNotNull(fragment(MainActivity.TAG_SETTINGS_FRAGMENT));
        assertTrue(activity().mPrefsManager.mSettingsShowPrice);
    }

    @Test
    public void applyAndBackRecreatesIntoTheListWithTheNewTheme() {
        MainActivity first = launchOffline();
        openSettings();
        ((Spinner) view(R.id.theme_spinner)).setSelection(4);
        idle();
        click(R.id.settingsApplyBack);

        assertTrue(activity() != first);
        assertNotNull(fragment(MainActivity.TAG_A_MY_LIST_FRAGMENT));
        assertEquals(R.style.AppTheme5, activity().getThemeResId());
        assertEquals(string(R.string.default_list_name), activity().getTitle().toString());
    }

    @Test
    public void changeThemeFallsBackToThreeAndForcesFiveOnFirstStartOrNewLogin() {
        // The first launch with no stored preferences uses AppTheme5, and choosing offline on the
        // welcome screen switches to AppTheme3.
        assertEquals(R.style.AppTheme5, launch(null).getThemeResId());
        click(R.id.btn_welcome_offline);
        MainActivity a = activity();
        assertEquals(R.style.AppTheme3, a.getThemeResId());
        SharedPreferences prefs = a.getSharedPreferences(PrefsManager.PREFSNAME, Context.MODE_PRIVATE);
        // Stored values 0 and 6 both fall back to AppTheme3, while a stored 4 maps to AppTheme4.
        for (int stored : new int[]{0, 6}) {
            prefs.edit().putInt("Settings_Theme", stored).commit();
            a.mPrefsManager.changeTheme(a);
            assertEquals(R.style.AppTheme3, a.getThemeResId());
        }
        prefs.edit().putInt("Settings_Theme", 4).commit();
        a.mPrefsManager.changeTheme(a);
        assertEquals(R.style.AppTheme4, a.getThemeResId());
        // A new login forces AppTheme5 over the stored 4, and the flag is still reported as set
        // afterwards.
        a.mPrefsManager.setNewLogIn(a);
        a.mPrefsManager.changeTheme(a);
        assertEquals(R.style.AppTheme5, a.getThemeResId());
        assertTrue(a.mPrefsManager.getNewLogIn(a, false));
    }
}
