/*
 * Keeps the app's settings, category names and shopping lists in memory and moves them to and from
 * SharedPreferences, storing lists as Gson JSON strings. load reads everything once and may first
 * migrate an old single "Entries" list into MainActivity's shopping lists, depending on two stored
 * flags. save and saveUserLists write back to the named prefs file and mark it as the file load
 * reads next time. Separate keys hold the last active list, a pending log-in, the last online
 * month and a pending recreation after a theme change. changeTheme reads mIsFirstV3Start, so load
 * must run before it.
 */
package de.dorvafen.einkaufszettel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Built by hand around another activity; the inheritance supplies the unqualified MODE_PRIVATE,
 * and every preference access goes through an activity that is passed in.
 */
public class PrefsManager extends Activity {

    // constants
    public static final String PREFSNAME = "de.dorvafen.einkaufszettel.prefs";

    // parent refs
    private Activity mActivity;

    // data
    ArrayList<String> mCategoryNames;
    /**
     * Theme number, as the settings spinner writes it (position plus one); changeTheme reads it,
     * not load, with a default of 3.
     */
    int mSettingsTheme;
    int mLastOnlineYear;
    int mLastOnlineMonth;
    int mSettingsSortingMode;

    // failure 001
    boolean mFailure001fixed;

    // first v3 start
    boolean mIsFirstV3Start;

    // settings
    boolean mSettingsShowLockedEntries;
    boolean mSettingsCheckedToEnd;
    boolean mSettingsDelete;
    boolean mSettingsDeleteAll;
    boolean mSettingsShowDelete;
    boolean mSettingsShowDeleteAll;
    boolean mSettingsCloseAfterInput;
    boolean mSettingsOnlyImprovedInput;
    boolean mSettingsShowCategories;
    boolean mSettingsShowPrice;
    boolean mSettingsStartAtOverview;

    boolean mRevenueCatSyncDone;

    // constructor
    PrefsManager(Activity activity){
        // Used only for string resources when categoriesFromString builds the default names.
        this.mActivity = activity;
    }

    // load prefs
    void load(Activity activity) {

        // create json
        Gson jsonU = new Gson();

        // create user list json
        Type listTypeU = new TypeToken<ArrayList<AShoppingList>>(){}.getType();

        // get prefs
        SharedPreferences savedValues;
        // Once save has stored CompatV1 in the named file, data comes from there; before that,
        // load falls back to the activity's own getPreferences file.
        if(compatV1(activity)) {
            savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
        }else{
            savedValues = activity.getPreferences(MODE_PRIVATE);
        }

        // get first v3 start
        mIsFirstV3Start = savedValues.getBoolean("Data_First_V3_Start", true);

        // get failure 001 fixed
        mFailure001fixed = savedValues.getBoolean("Data_Failure_001_Fixed", false);

        // The start flag defaults to true when absent, and on that path User_Lists is not read; it
        // stays true in storage until save writes false.
        if(mIsFirstV3Start){
            // is first v3
            convertV3(activity, savedValues);
        }else{
            // is not first v3 start

            // failure 001 fix protection
            if(!mFailure001fixed){
                // fixing failure 001
                convertV3(activity, savedValues);
            }

            // "empty" marks a missing key; parsed lists replace MainActivity's whole
            // mShoppingLists, including a list convertV3 may have just appended.
            String userListsJson = savedValues.getString("User_Lists", "empty");

            // loading (check if already saved)
            if(!userListsJson.equals("empty")) {
                ((MainActivity)activity).mShoppingLists = jsonU.fromJson(userListsJson, listTypeU);
            }
        }

        // get last online values
        mLastOnlineYear = savedValues.getInt("Last_online_year", 0);
        mLastOnlineMonth = savedValues.getInt("Last_online_month", 0);

        // get revenue cat sync done
        mRevenueCatSyncDone = savedValues.getBoolean("Data_Revenue_Cat_Sync_Done", false);

        // settings fragment
        mSettingsDelete = savedValues.getBoolean("Settings_Delete", true);
        mSettingsDeleteAll = savedValues.getBoolean("Settings_Delete_All", true);
        mSettingsShowDelete = savedValues.getBoolean("Settings_Show_Delete", true);
        mSettingsShowDeleteAll = savedValues.getBoolean("Settings_Show_Delete_All", false);
        mSettingsCheckedToEnd = savedValues.getBoolean("Settings_Checked_To_End", false);
        mSettingsSortingMode = savedValues.getInt("Settings_Sorting_Mode", 0);
        mSettingsCloseAfterInput = savedValues.getBoolean("Settings_Close_After_Input", true);
        mSettingsOnlyImprovedInput = savedValues.getBoolean("Settings_Only_Improved_Input", false);
        mSettingsShowCategories = savedValues.getBoolean("Settings_Show_Categories", true);
        mSettingsShowLockedEntries = savedValues.getBoolean("Settings_Show_Locked_Entries", false);
        mSettingsShowPrice = savedValues.getBoolean("Settings_Show_Price", false);
        mSettingsStartAtOverview = savedValues.getBoolean("Settings_Start_At_Overview", false);

        //get categories
        setCategories(categoriesFromString(savedValues.getString("Category_Names", "default")));
    }

    /**
     * Always checks the named file, because only save sets this key and save writes only there.
     */
    private boolean compatV1(Activity activity){
        return activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE).getBoolean("CompatV1", false);
    }

    /**
     * Each old entry under "Entries" becomes an Entry with the same product, quantity and checked
     * state, and all of them go into one new "Restored List" appended to MainActivity's lists,
     * which must already exist. With no such key nothing is added. The migration-done flag is set
     * only in memory; save persists it.
     */
    private void convertV3(Activity activity, SharedPreferences savedValues){
        // create json
        Gson jsonE = new Gson();

        // create entry list json
        Type listTypeE = new TypeToken<ArrayList<Entry_old>>(){}.getType();

        // get values
        String oldEntriesJson = savedValues.getString("Entries", "empty");

        // loading (check if already saved)
        if(!oldEntriesJson.equals("empty")) {

            ArrayList<Entry_old> old_entries = jsonE.fromJson(oldEntriesJson, listTypeE);
            ArrayList<Entry> new_entries = new ArrayList<>();
            for (Entry_old oldEntry :
                    old_entries) {
                Entry entry = new Entry(oldEntry.getProduct(), oldEntry.getQuantity());
                entry.setChecked(oldEntry.getChecked());
                new_entries.add(entry);
            }

            AShoppingList list = new AShoppingList("Not Set","Restored List", new_entries);

            ((MainActivity)activity).mShoppingLists.add(list);
        }

        // fixed failure 001
        mFailure001fixed = true;
    }

    /**
     * "default" means no names were saved: i runs from 1 to 9, giving nine names, the category
     * string plus " 1" through " 9". Any other value is parsed as the JSON array that
     * categoriesToString writes.
     */
    ArrayList<String> categoriesFromString(String toConvert){
        Gson j = new Gson();
        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
        ArrayList<String> ret = new ArrayList<>();
        if(toConvert.equals("default")){
            for (int i = 1; i < 10; i++){
                ret.add(mActivity.getString(R.string.category) + " " + i);
            }
        }else{
            ret = j.fromJson(toConvert, listType);
        }
        return ret;
    }

    /**
     * Copies into a fresh list, so later setCategoryNameAt calls leave the caller's list
     * unchanged.
     */
    void setCategories(ArrayList<String> categories){
        mCategoryNames = new ArrayList<>();
        mCategoryNames.addAll(categories);
    }

    /**
     * On the first start, or while a log-in is pending, theme 5 is forced. Otherwise 1, 2, 4 and 5
     * map to their styles, and every other value, 3 included, uses AppTheme3. reset false leaves
     * the log-in flag for a later caller.
     */
    void changeTheme(Activity activity){

        // get saved values
        SharedPreferences savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);

        mSettingsTheme = savedValues.getInt("Settings_Theme", 3);

        // check and apply theme
        if (!mIsFirstV3Start && !getNewLogIn(activity, false)) {
            switch (mSettingsTheme) {
                case 1:
                    activity.setTheme(R.style.AppTheme1);
                    break;
                case 2:
                    activity.setTheme(R.style.AppTheme2);
                    break;
                case 4:
                    activity.setTheme(R.style.AppTheme4);
                    break;
                case 5:
                    activity.setTheme(R.style.AppTheme5);
                    break;
                default:
                    activity.setTheme(R.style.AppTheme3);
                    break;
            }
        } else {
            activity.setTheme(R.style.AppTheme5);
        }
    }

    /**
     * A stale index falls back to 0: for example, a stored 4 with three lists gives 0.
     */
    int getLastActiveUserList(MainActivity activity){
        SharedPreferences savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
        int ret = savedValues.getInt("Last_active_user_list", 0);
        if(ret >= activity.mShoppingLists.size()) ret = 0;
        return ret;
    }

    void setNewLogIn(Activity activity){
        SharedPreferences savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = savedValues.edit();
        editor.putBoolean("New_Log_In", true);
        editor.apply();
    }

    /**
     * With reset true the flag is cleared but the value read before clearing is returned, so a
     * stored log-in is reported once; the first start always reports true.
     */
    boolean getNewLogIn(Activity activity, boolean reset){
        SharedPreferences savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
        boolean ret = savedValues.getBoolean("New_Log_In", false);
        if (reset){
            SharedPreferences.Editor editor = savedValues.edit();
            editor.putBoolean("New_Log_In", false);
            editor.apply();
        }
        return ret || mIsFirstV3Start;
    }

    /**
     * Two-phase handshake around a recreate. use false records a pending recreation plus
     * normalView and returns 0. use true consumes the record: normalView true returns 2, false
     * returns 3, and nothing pending returns 1. Both keys are cleared, so a second call returns 1.
     */
    int returnToNormalView(Activity activity, Boolean normalView, boolean use){
        SharedPreferences savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = savedValues.edit();
        int ret;
        if (use){
            boolean prefs_recreation_loop = savedValues.getBoolean("Recreate_for_theme", false);
            boolean returnToDetailsView = savedValues.getBoolean("Recreate_for_theme_normalView", false);
            if (prefs_recreation_loop){
                editor.putBoolean("Recreate_for_theme", false);
                editor.putBoolean("Recreate_for_theme_normalView", false);
                editor.apply();
                if(returnToDetailsView){
                    ret = 2;
                }else{
                    ret = 3;
                }
            }else{
                ret = 1;
            }
        }else{
            editor.putBoolean("Recreate_for_theme", true);
            editor.putBoolean("Recreate_for_theme_normalView", normalView);
            editor.apply();
            ret = 0;
        }
        return ret;
    }

    /**
     * Stores and returns true only when the pair differs from the cache: cached 0/0 and a call
     * with year 7, month 3 returns true, and repeating that call returns false.
     */
    boolean updateLastOnline(int year, int month, Context activity){
        if(!(year == mLastOnlineYear && month == mLastOnlineMonth)){
            mLastOnlineYear = year;
            mLastOnlineMonth = month;
            SharedPreferences savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = savedValues.edit();
            editor.putInt("Last_online_year", mLastOnlineYear);
            editor.putInt("Last_online_month", mLastOnlineMonth);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Copies only the settings-screen values; theme, flags and last-online stay as they are. The
     * category list is shared by reference, so setCategoryNameAt on either manager changes both.
     */
    void setSettings(PrefsManager other){
        // settings fragment
        mSettingsDelete = other.mSettingsDelete;
        mSettingsDeleteAll = other.mSettingsDeleteAll;
        mSettingsShowDelete = other.mSettingsShowDelete;
        mSettingsShowDeleteAll = other.mSettingsShowDeleteAll;
        mSettingsCheckedToEnd = other.mSettingsCheckedToEnd;
        mSettingsSortingMode = other.mSettingsSortingMode;
        mSettingsCloseAfterInput = other.mSettingsCloseAfterInput;
        mSettingsOnlyImprovedInput = other.mSettingsOnlyImprovedInput;
        mSettingsShowCategories = other.mSettingsShowCategories;
        mSettingsShowLockedEntries = other.mSettingsShowLockedEntries;
        mSettingsShowPrice = other.mSettingsShowPrice;
        mSettingsStartAtOverview = other.mSettingsStartAtOverview;

        // categories
        mCategoryNames = other.mCategoryNames;
    }

    /**
     * The lists are saved first through their own editor. Then the settings, theme and categories
     * are written, the first-start flag is cleared, the migration is marked done and CompatV1 is
     * set. Last-online values are written only by updateLastOnline.
     */
    void save(MainActivity activity){

        // save user lists
        saveUserLists(activity);

        //get saved values
        SharedPreferences savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);

        //save new values
        SharedPreferences.Editor editor = savedValues.edit();
        editor.putBoolean("Data_First_V3_Start", false);
        editor.putBoolean("Data_Failure_001_Fixed", true);
        editor.putBoolean("Settings_Delete", mSettingsDelete);
        editor.putBoolean("Settings_Delete_All", mSettingsDeleteAll);
        editor.putBoolean("Settings_Show_Delete", mSettingsShowDelete);
        editor.putBoolean("Settings_Show_Delete_All", mSettingsShowDeleteAll);
        editor.putBoolean("Settings_Close_After_Input", mSettingsCloseAfterInput);
        editor.putBoolean("Settings_Only_Improved_Input", mSettingsOnlyImprovedInput);
        editor.putBoolean("Settings_Show_Categories", mSettingsShowCategories);
        editor.putBoolean("Settings_Show_Locked_Entries", mSettingsShowLockedEntries);
        editor.putBoolean("Settings_Show_Price", mSettingsShowPrice);
        editor.putBoolean("Settings_Start_At_Overview", mSettingsStartAtOverview);
        editor.putInt("Settings_Theme", mSettingsTheme);
        editor.putBoolean("Settings_Checked_To_End", mSettingsCheckedToEnd);
        editor.putInt("Settings_Sorting_Mode", mSettingsSortingMode);
        editor.putBoolean("CompatV1", true);
        editor.putBoolean("CompatV2", true);
        editor.putString("Category_Names", categoriesToString());
        editor.putBoolean("Data_Revenue_Cat_Sync_Done", mRevenueCatSyncDone);

        //apply
        editor.apply();
    }

    /**
     * Writes the JSON that load reads back from User_Lists with the same list type.
     */
    void saveUserLists(Activity activity){
        // create json
        Gson json = new Gson();

        // json object
        String userListsJson = json.toJson(((MainActivity)activity).mShoppingLists);

        //get saved values
        SharedPreferences savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);

        //save new values
        SharedPreferences.Editor editor = savedValues.edit();
        editor.putString("User_Lists", userListsJson);

        //apply
        editor.apply();
    }

    void setLastActiveUserList(int v, Activity activity){
        //get saved values
        SharedPreferences savedValues = activity.getSharedPreferences(PREFSNAME, MODE_PRIVATE);

        //save new values
        SharedPreferences.Editor editor = savedValues.edit();
        editor.putInt("Last_active_user_list", v);

        //apply
        editor.apply();
    }

    /**
     * which must lie in 0 to size-1, otherwise ArrayList.set throws IndexOutOfBoundsException.
     */
    void setCategoryNameAt(int which, String name){
        mCategoryNames.set(which, name);
    }

    String categoriesToString(){
        // create json
        Gson json = new Gson();

        // json object
        return json.toJson(mCategoryNames);
    }

    /**
     * Returns the live list, so changes made through it alter what save writes.
     */
    ArrayList<String> getCategoryNames(){
        return mCategoryNames;
    }

    boolean getSettingsCloseAfterInput(){
        return mSettingsCloseAfterInput;
    }
}
