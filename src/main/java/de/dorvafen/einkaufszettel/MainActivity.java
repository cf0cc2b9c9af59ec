/*
 * Hosts every screen of the shopping-list app in one activity and steers the start-up flow.
 * onCreate sets up the online helper, preferences, theme, a hidden toolbar and a locked drawer,
 * then runs the consent step in dsgvo, which ends in dsgvoDone showing LoadingFragment; once
 * myAppStart runs, the toolbar and drawer are enabled and the start screen is chosen. Screens are
 * switched by pairing replaceFragment with deleteAllButNot, so one tagged fragment stays and
 * myBackPressed works out the way back from that tag instead of a back stack. A share key read
 * from a dynamic link in onStart is held in mShareKey and mShareKeyCode until handleShareKey sends
 * it to OnlineStuff, whose answer comes back in onKeyProcessed. onStop saves preferences every
 * time and saves the lists online only after start-up has finished.
 */
package de.dorvafen.einkaufszettel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler;

import de.dorvafen.einkaufszettel.mylibs.LegalStuff;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the listener interfaces of the login fragment, the lists overview, OnlineStuff and
 * the paywall, so their results arrive in the callback methods below.
 */
public class MainActivity extends AppCompatActivity
        implements  NavigationView.OnNavigationItemSelectedListener, LoginFragment.LoginFragmentListener,
                    MyListsOverviewFragment.MyListsOverviewFragmentListener, OnlineStuff.VerifyUserListener,
                    OnlineStuff.SharedKeyCreatedListener, OnlineStuff.OnSharedKeyProcessedListener,
                    PaywallResultHandler
{

    /**
     * Guards the one-time Mobile Ads initialisation: dsgvo can reach initializeMobileAdsSdk both
     * at once and later from the consent form callback, and getAndSet lets only the first call
     * through.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Only set when dsgvo gets past its ad-free and already-initialised checks; dsgvoReset reads
     * it later.
     */
    private ConsentInformation consentInformation;
    private PaywallActivityLauncher launcher;

    OnlineStuff mOnlineStuff;
    /**
     * Set true in onCreate and cleared in myAppStart, so onStop does not upload mShoppingLists
     * before the app has finished starting.
     */
    boolean mSuppressSaveOnline = false;
    PrefsManager mPrefsManager;
    Toolbar mToolbar;
    NavigationView mNavigationView;
    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mActionBarDrawerToggle;
    FragmentManager mFragmentManager;
    Andy mAndy;
    AlertDialog mAlertDialogGet;
    AlertDialog mAlertDialogCreate;
    Cat mCat;

    /**
     * A pending share key and its state: mShareKeyCode is 1 while a key from a link waits and 0
     * when none does, and handleShareKey returns at once on 0.
     */
    private String mShareKey = null;
    private int mShareKeyCode = 0;

    /**
     * Tells the link callback in onStart whether to handle the key at once (true) or leave it for
     * myAppStart to pick up (false).
     */
    private boolean mMyAppStartDone = false;

    /**
     * Lists used across the fragments; myAppStart prunes empty default lists and then makes sure
     * at least one list remains.
     */
    List<AShoppingList> mShoppingLists = new ArrayList<>();
    int mLastCategory = 0;


    /**
     * Set by the first back press on the overview and cleared 2000 ms later; a second press while
     * it is true closes the activity.
     */
    private boolean mDoubleBackToExitApp = false;

    /**
     * Makes dsgvoDone run its work only once, even though dsgvo can call it along several paths.
     */
    boolean mDSGVODone = false;
    /**
     * While true, back presses are ignored as long as TAG_A_MY_LIST_FRAGMENT is shown.
     */
    boolean disableBackPressListIsLoading = false;
    /**
     * True from onCreate until dsgvoDone, so back does nothing during the consent step.
     */
    boolean mBackPressDisabled = false;

    // Fragment Tags
    static final String TAG_LOADING_FRAGMENT = "LoadingFragment";
    static final String TAG_WELCOME_FRAGMENT = "WelcomeFragment";
    static final String TAG_LOGIN_FRAGMENT = "LoginFragment";
    static final String  TAG_SETTINGS_FRAGMENT = "SettingsFragment";
    static final String TAG_ACCOUNT_FRAGMENT = "AccountFragment";
    static final String TAG_MY_LISTS_OVERVIEW_FRAGMENT = "MyListsOverviewFragment";
    /**
     * Shared lists are shown with this tag, but the fragment behind it is an AMyListFragment too,
     * and myBackPressed casts it that way.
     */
    static final String TAG_A_MY_LIST_FRAGMENT = "AMyListFragment";
    static final String TAG_A_SHARED_LIST_FRAGMENT = "ASharedListFragment";
    static final String TAG_SharedLists_FRAGMENT = "SharedListsFragment";
    static final String TAG_MY_CATEGORIES_FRAGMENT = "MyCategoriesFragment";

    /**
     * Hides the on-screen keyboard anywhere in application
     *
     * @param activity      Call this with this or getActivity() for a fragment
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Replaces a fragment with a new fragment.
     *
     * @param newFragment   the new fragment set in container
     * @param newTag        the tag of the new fragment
     */
    void replaceFragment(Fragment newFragment, String newTag)
    {
            // Replaces whatever sits in R.id.fragment_place and adds no back-stack entry, so
            // system back never pops it and myBackPressed handles all navigation.
            // commitAllowingStateLoss lets calls that arrive after the state was saved, such as
            // delayed dialog or network callbacks, go through without an IllegalStateException, at
            // the cost of that change being lost if the state is restored.
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_place, newFragment, newTag);
            transaction.commitAllowingStateLoss();
    }

    /**
     * Deletes fragment with given tag from back stack and memory.
     *
     * @param tag   name
     */
    private void deleteFragment(String tag) {
        // Uses its own transaction for each tag and commits only when a fragment with that tag
        // exists, so an unknown tag changes nothing.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mFragmentManager.findFragmentByTag(tag) != null) {
            transaction.remove(mFragmentManager.findFragmentByTag(tag));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Deletes all existing fragments except the one with the given tag.
     *
     * @param name  fragment name/tag not to be deleted
     */
    void deleteAllButNot(String name)
    {
        // Walks every fragment the manager holds and removes each one whose tag differs from name,
        // one transaction per fragment; name.equals keeps a null tag from throwing here.
        for (Fragment f : mFragmentManager.getFragments())
        {
            if(!name.equals(f.getTag()))
                deleteFragment(f.getTag());
        }
    }

    /**
     * Makes sure the lists are never empty, so screens that open a list by index always find one;
     * the added list has the "Not Set" value, the localized default name and no entries.
     */
    void checkForAList()
    {
        // Check if there is at least default shopping list in Lists
        if(mShoppingLists.isEmpty())
        {
            mShoppingLists.add(new AShoppingList("Not Set" ,
                    getString(R.string.default_list_name), new ArrayList<>()));
        }
    }
    
    /**
     * Removes each list that has the default title, no entries and no online sharing. myAppStart
     * runs it before checkForAList, so [empty default, "Groceries"] becomes ["Groceries"], while
     * [empty default] becomes [] and then gets one fresh default list again.
     */
    private void deleteDefaultListDouble()
    {
        if(!mShoppingLists.isEmpty())
        {
            // Uses an explicit Iterator because removing from the list inside a for-each loop
            // would throw ConcurrentModificationException.
            Iterator<AShoppingList> iter = mShoppingLists.iterator();

            while(iter.hasNext())
            {
                AShoppingList a = iter.next();
                if ( a.getTitle().equals(getString(R.string.default_list_name)) && a.getEntries().isEmpty() && !a.isOnlineShared() )
                    iter.remove();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Back and online saving stay blocked until dsgvoDone and myAppStart, in that order,
        // enable them again.
        mBackPressDisabled = true;
        mSuppressSaveOnline = true;

        /* load application data and theme */
        mOnlineStuff = new OnlineStuff();
        mOnlineStuff.initialise();
        mOnlineStuff.setUser();

        /* set up fragments */
        mFragmentManager = getSupportFragmentManager();

        // savedInstanceState is non-null after a recreate or a process restore, the case in which
        // the fragment manager has re-added the earlier fragments; they are removed so the consent
        // and loading flow starts over.
        if(savedInstanceState != null){
            deleteAllButNot("");
        }

        mPrefsManager = new PrefsManager(this);
        // Preferences are loaded and the theme is changed before setContentView, because a theme
        // only affects views inflated after it is set.
        mPrefsManager.load(this);
        mPrefsManager.changeTheme(this);
        /* set the view */
        setContentView(R.layout.activity_main);

        mAndy = new Andy(this, true);

        /* set the toolbar and hide it */
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The toolbar stays hidden and the drawer locked closed until myAppStart shows and unlocks
        // them, so the navigation cannot be used during consent, login or loading.
        mToolbar.setVisibility(View.GONE);

        /* find the NavigationView */
        mNavigationView = findViewById(R.id.nav_view);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Sends every back press through myBackPressed, which decides per shown fragment whether
        // to go back, cancel a move, close the app or do nothing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                myBackPressed();
            }
        });
        // mCat is created before dsgvo is called because dsgvo reads mCat.hasAdFree right away;
        // the launcher gets this activity as its result handler, so paywall results arrive in
        // onActivityResult.
        mCat = new Cat();
        mCat.init(this);
        launcher = new PaywallActivityLauncher(this, this);
        dsgvo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips the lookup while a key is already waiting, so a second onStart does not overwrite
        // it.
        if(mShareKey != null)
            return;

        // Null once a link has been handled, because both callbacks below call setIntent(null).
        if(getIntent() == null)
            return;

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if(pendingDynamicLinkData != null) {
                            // Reads the key from the named query parameter of the link and marks
                            // it pending with code 1.
                            mShareKey = pendingDynamicLinkData.getLink().getQueryParameter("DSCA93");
                            mShareKeyCode = 1;
                        }
                        // Before myAppStart the key just stays stored and myAppStart handles it at
                        // its end; with no link data the code stays 0 and handleShareKey returns
                        // at once.
                        if(mMyAppStartDone)
                            handleShareKey();
                        setIntent(null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        setIntent(null);
                    }
                });
    }

    /**
     * Reaches dsgvoDone on three paths: the user has ad-free, the ads SDK is already initialised,
     * or after the consent update has been started. requestConsentInfoUpdate works asynchronously,
     * so the form may still be showing after dsgvoDone has moved on to the loading screen, and an
     * error from the update is ignored.
     */
    public void dsgvo(){
        if(mCat.hasAdFree) {
            dsgvoDone();
            return;
        }

        // Ads SDK was already initialised, nothing left to ask.
        if(isMobileAdsInitializeCalled.get()) {
            dsgvoDone();
            return;
        }
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // Get end user's most recent consent decision
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this,
                        (@Nullable FormError formError) -> {
                            if (formError != null) {
                                Toast.makeText(this, formError.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            // Now that the form is done, ads can be requested.
                            if (consentInformation.canRequestAds()) {
                                initializeMobileAdsSdk();
                            }
                        });
                },
                (@Nullable FormError formError) -> {
                });

        // Now that the consent data is there, ads can be requested.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }

        dsgvoDone();
}

    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value: the first caller sees false and initialises, every
        // later caller sees true and returns.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(this, (@NonNull InitializationStatus initializationStatus) -> {
                // Once the SDK reports it is ready, mAndy is rebuilt with false in place of the
                // true it got in onCreate, unless ad-free has been set meanwhile.
                if (!mCat.hasAdFree) {
                    mAndy = new Andy(this, false);
                }
            });
    }

    /**
     * Ends the consent step: enables back and replaces everything with LoadingFragment; the
     * mDSGVODone guard makes repeated calls do nothing.
     */
    public void dsgvoDone() {
        if(mDSGVODone)
            return;
        mDSGVODone = true;
        mBackPressDisabled = false;

        replaceFragment(new LoadingFragment(), TAG_LOADING_FRAGMENT);
        deleteAllButNot(TAG_LOADING_FRAGMENT);
    }

    /**
     * On success the user is set again and this activity is made the verify listener before
     * verifyUser, so the answer comes back in verifyUserResult. On failure, error 1 shows the
     * no-internet message, 999 shows nothing and any other code shows the unknown-error message,
     * and then the welcome screen replaces everything.
     */
    @Override
    public void onLoginFragmentListener(int error, boolean success) {
        if(success)
        {
            mOnlineStuff.setUser();
            mOnlineStuff.mVerifyUserListener = this;
            mOnlineStuff.verifyUser(mPrefsManager);
        }
        else{
            if (error == 1) {
                Toast.makeText(MainActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
            else if (error != 999) {
                Toast.makeText(MainActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
            replaceFragment(new WelcomeFragment(), TAG_WELCOME_FRAGMENT);
            deleteAllButNot(TAG_WELCOME_FRAGMENT);
        }
    }

    @Override
    public void verifyUserResult(boolean isTheOneOfflineUser) {
        if (isTheOneOfflineUser)
        {
            mOnlineStuff.signOut(null);
            Toast.makeText(MainActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                recreate();
            }
        }, 2000L);
    }



    /**
     * Finishes start-up. It allows online saving, marks start-up as done so later links are
     * handled at once, shows the toolbar and unlocks the drawer. It then cleans the lists and
     * picks the first screen, and only at the end handles a share key stored by onStart.
     */
    void myAppStart()
    {
        mSuppressSaveOnline = false;
        mMyAppStartDone = true;
        mToolbar.setVisibility(View.VISIBLE);

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        /* Listen click on item selection */
        mNavigationView.setNavigationItemSelectedListener(MainActivity.this);

        /* set up navigation side bar */
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            // Hides the keyboard each time the drawer opens, so it does not stay over the
            // navigation.
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                MainActivity.hideKeyboard(MainActivity.this);
            }
        };

        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();
        // The navigation button toggles the drawer itself instead of relying on the toggle's
        // default handling.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                else
                    mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // Order matters: the empty default lists are removed first, so checkForAList then adds a
        // default list only when no list is left.
        deleteDefaultListDouble();
        checkForAList();

        // Start screens: 3 opens settings; 2, or 1 when mSettingsStartAtOverview is off, opens the
        // last active list; any other value, or 1 with that setting on, opens the overview. The
        // rating check runs only on the last two paths.
        int startScreen = mPrefsManager.returnToNormalView(this, false, true);
        if (startScreen == 3){
            replaceFragment(new SettingsFragment(), TAG_SETTINGS_FRAGMENT);
            deleteAllButNot(TAG_SETTINGS_FRAGMENT);
        }
        else if (startScreen == 2 || (startScreen == 1 && !mPrefsManager.mSettingsStartAtOverview ) ) {
            int i =  mPrefsManager.getLastActiveUserList(this);
            replaceFragment(AMyListFragment.newInstance(i, null), TAG_A_MY_LIST_FRAGMENT);
            deleteAllButNot(TAG_A_MY_LIST_FRAGMENT);
            rateApp();
        }
        else {
            replaceFragment(new MyListsOverviewFragment(), TAG_MY_LISTS_OVERVIEW_FRAGMENT);
            deleteAllButNot(TAG_MY_LISTS_OVERVIEW_FRAGMENT);
            rateApp();
        }

        handleShareKey();
    }

    private void rateApp(){
            // monitor counts this launch; the rating dialog appears only once the install is 5
            // days old and the app has been launched 5 times, and after "remind me later" it waits
            // 3 more days.
            AppRate.with(this)
                    .setInstallDays(5)
                    .setLaunchTimes(5)
                    .setRemindInterval(3)
                    .setDebug(false)
                    .monitor();
            // Show a dialog if meets conditions
            AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Does nothing without a pending key. When no user is signed in, a dialog that cannot be
     * dismissed offers to sign in: "no" drops the key, "yes" sets the new-login flag and recreates
     * the activity. Otherwise a loading dialog is kept in mAlertDialogGet so onKeyProcessed can
     * close it, and the key is sent to OnlineStuff with this activity as its listener.
     */
    private void handleShareKey()
    {
        if (mShareKeyCode == 0)
            return;

        if (!mOnlineStuff.checkUser())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.not_signed_in);
            builder.setMessage(R.string.sharekey_offline_text);
            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mShareKey = null;
                            mShareKeyCode = 0;
                        }
                    });
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mPrefsManager.setNewLogIn(MainActivity.this);
                            recreate();
                        }
                    });
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.loading);
        builder.setMessage(R.string.loading_sharekey);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel detaches this activity as the key listener and clears the pending key.
                mOnlineStuff.mOnSharedKeyProcessedListener = null;
                mShareKey = null;
                mShareKeyCode = 0;
            }
        });
        mAlertDialogGet = builder.create();
        mAlertDialogGet.show();

        mOnlineStuff.processShareKey(mShareKey, MainActivity.this);
    }

    @Override
    public void onKeyProcessed(int state) {
        switch (state)
        {
            case 1:
                // error: added his own code
                Toast.makeText(MainActivity.this, R.string.own_key, Toast.LENGTH_SHORT).show();
                break;

            case 2:
                // error: this key has alred been used
                Toast.makeText(MainActivity.this, R.string.key_already_used, Toast.LENGTH_SHORT).show();
                break;

            case 3:
                // success: key shared and added
                Toast.makeText(MainActivity.this, R.string.key_added, Toast.LENGTH_SHORT).show();
                replaceFragment(new SharedListsFragment(), TAG_SharedLists_FRAGMENT);
                deleteAllButNot(TAG_SharedLists_FRAGMENT);
                break;

            default:
                // error: unknown
                Toast.makeText(MainActivity.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                break;
        }

        mShareKey = null;
        mShareKeyCode = 0;

        // remove dialog
        mAlertDialogGet.cancel();
    }

    @Override
    public void onKeyCreated(String key, AShoppingList listToBeShared) {
        MyDynamicLinks.createShareLink(this, key, listToBeShared);
    }

    @Override
    public void recreate()
    {
        // Removes the current fragments before restarting, so the new instance begins again at the
        // consent and loading steps in onCreate.
        deleteAllButNot("");
        super.recreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that the next onStart reads a dynamic link that arrives while
        // the activity is running.
        this.setIntent(intent);
    }

    public void dsgvoReset()
    {
        if (!mCat.hasAdFree) {
            if (consentInformation.getPrivacyOptionsRequirementStatus() ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                UserMessagingPlatform.showPrivacyOptionsForm(this,
                        (@Nullable FormError formError) -> {
                        });
            } else {
                Toast.makeText(this, R.string.ads_not_in_eu, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(this, R.string.ads_disabled, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The lists are uploaded only after myAppStart has cleared the suppression; preferences
        // are saved on every stop.
        if (!mSuppressSaveOnline) {
            mOnlineStuff.saveOnline(mPrefsManager, mShoppingLists, this);
        }
        mPrefsManager.save(this);
    }

    /**
     * Checks run in order. An open drawer is closed first. Back is ignored while it is blocked or
     * while the welcome, loading or login screen is shown. Each known screen then goes back one
     * level, and a screen whose tag is not matched falls back to the last active list.
     */
    public void myBackPressed() {

        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if (mBackPressDisabled ||
                mFragmentManager.findFragmentByTag(TAG_WELCOME_FRAGMENT) != null ||
                mFragmentManager.findFragmentByTag(TAG_LOADING_FRAGMENT) != null ||
                mFragmentManager.findFragmentByTag(TAG_LOGIN_FRAGMENT) != null)
            return;
        if (mFragmentManager.findFragmentByTag(TAG_A_MY_LIST_FRAGMENT) != null) {
            // Ignored while the list is still loading, so the screen is not left halfway through.
            if (disableBackPressListIsLoading)
                return;
            AMyListFragment aMyListFragment = (AMyListFragment) mFragmentManager.findFragmentByTag(TAG_A_MY_LIST_FRAGMENT);
            // The first back press cancels an item move that is in progress (the highlight is
            // reset to -1 and the moved entry cleared), and only the next press leaves the list
            // for the overview.
            if (aMyListFragment.mMoveActive) {
                aMyListFragment.mMoveActive = false;
                aMyListFragment.mHighline = -1;
                aMyListFragment.mMovingEntry = null;
                Toast.makeText(aMyListFragment.getContext(), R.string.abort_move, Toast.LENGTH_SHORT).show();
            }
            else {
                replaceFragment(new MyListsOverviewFragment(), TAG_MY_LISTS_OVERVIEW_FRAGMENT);
                deleteAllButNot(TAG_MY_LISTS_OVERVIEW_FRAGMENT);
            }
        }
        else if (mFragmentManager.findFragmentByTag(TAG_A_SHARED_LIST_FRAGMENT) != null) {
            // Same rule as for own lists, but leaving goes back to the shared lists screen instead
            // of the overview.
            AMyListFragment aSharedListFragment = (AMyListFragment) mFragmentManager.findFragmentByTag(TAG_A_SHARED_LIST_FRAGMENT);
            if (aSharedListFragment.mMoveActive) {
                aSharedListFragment.mMoveActive = false;
                aSharedListFragment.mHighline = -1;
                aSharedListFragment.mMovingEntry = null;
                Toast.makeText(aSharedListFragment.getContext(), R.string.abort_move, Toast.LENGTH_SHORT).show();
            } else {
                replaceFragment(new SharedListsFragment(), TAG_SharedLists_FRAGMENT);
                deleteAllButNot(TAG_SharedLists_FRAGMENT);
            }
        }
        else if (mFragmentManager.findFragmentByTag(TAG_MY_CATEGORIES_FRAGMENT) != null)
        {

            MyCategoriesFragment myCategoriesFragment = (MyCategoriesFragment) mFragmentManager.findFragmentByTag(TAG_MY_CATEGORIES_FRAGMENT);
            // The first press ends an active category move and resets clickedOne to -1; the next
            // press returns to the overview.
            if (myCategoriesFragment.moveActive) {
                myCategoriesFragment.moveActive = false;
                myCategoriesFragment.clickedOne = -1;
                Toast.makeText(myCategoriesFragment.getContext(), R.string.abort_move, Toast.LENGTH_SHORT).show();
            }
            else{
                replaceFragment(new MyListsOverviewFragment(),TAG_MY_LISTS_OVERVIEW_FRAGMENT);
                deleteAllButNot(TAG_MY_LISTS_OVERVIEW_FRAGMENT);
            }
        }
        else if(mFragmentManager.findFragmentByTag(TAG_ACCOUNT_FRAGMENT) != null )
        {
            replaceFragment(new MyListsOverviewFragment(),TAG_MY_LISTS_OVERVIEW_FRAGMENT);
            deleteAllButNot(TAG_MY_LISTS_OVERVIEW_FRAGMENT);
        }
        else if (mFragmentManager.findFragmentByTag(TAG_SETTINGS_FRAGMENT) != null )
        {
            replaceFragment(new MyListsOverviewFragment(),TAG_MY_LISTS_OVERVIEW_FRAGMENT);
            deleteAllButNot(TAG_MY_LISTS_OVERVIEW_FRAGMENT);
        }
        else if (mFragmentManager.findFragmentByTag(TAG_SharedLists_FRAGMENT) != null )
        {
            replaceFragment(new MyListsOverviewFragment(),TAG_MY_LISTS_OVERVIEW_FRAGMENT);
            deleteAllButNot(TAG_MY_LISTS_OVERVIEW_FRAGMENT);
        }
        else if ( mFragmentManager.findFragmentByTag(TAG_A_MY_LIST_FRAGMENT) != null
                || mFragmentManager.findFragmentByTag(TAG_MY_LISTS_OVERVIEW_FRAGMENT) != null) {
            // Example: the first press sets the flag and shows the hint; a second press within
            // 2000 ms calls finish, and otherwise the delayed Runnable clears the flag and the
            // next press only shows the hint again.
            if (mDoubleBackToExitApp) {
                /* Close the app */
                finish();
                return;
            }
            this.mDoubleBackToExitApp = true;
            Toast.makeText(this, R.string.double_tap_to_exit, Toast.LENGTH_SHORT).show();
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    mDoubleBackToExitApp = false;
                }
            }, 2000L);
        }
        else
        {
            // Reached when no fragment carries any of the tags checked above, for example right
            // after a screen was removed; it reopens the last active list.
            int i = mPrefsManager.getLastActiveUserList(this);
            replaceFragment(AMyListFragment.newInstance(i, null), TAG_A_MY_LIST_FRAGMENT);
            deleteAllButNot(TAG_A_MY_LIST_FRAGMENT);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.nav_my_lists)
        {
            replaceFragment(new MyListsOverviewFragment(), TAG_MY_LISTS_OVERVIEW_FRAGMENT);
            deleteAllButNot(TAG_MY_LISTS_OVERVIEW_FRAGMENT);
        }
        else if(menuItem.getItemId() == R.id.nav_settings){
            replaceFragment(new SettingsFragment(), TAG_SETTINGS_FRAGMENT);
            deleteAllButNot(TAG_SETTINGS_FRAGMENT);
        }
        else if(menuItem.getItemId() == R.id.nav_account){
            replaceFragment( new AccountFragment(), TAG_ACCOUNT_FRAGMENT);
            deleteAllButNot(TAG_ACCOUNT_FRAGMENT);
        }
        else if(menuItem.getItemId() == R.id.nav_remove_ad) {
            launchPaywallActivity();
        }
        else if(menuItem.getItemId() == R.id.nav_change_ad) {
            dsgvoReset();
        }
        else if(menuItem.getItemId() == R.id.nav_restore) {
            mCat.restore(this);
        }
        else if(menuItem.getItemId() == R.id.nav_shared_lists) {
            replaceFragment( new SharedListsFragment(), TAG_SharedLists_FRAGMENT);
            deleteAllButNot(TAG_SharedLists_FRAGMENT);
        }
        else if(menuItem.getItemId() == R.id.nav_my_categories){
            replaceFragment( new MyCategoriesFragment(), TAG_MY_CATEGORIES_FRAGMENT);
            deleteAllButNot(TAG_MY_CATEGORIES_FRAGMENT);
        }
        else if(menuItem.getItemId() == R.id.nav_imprint) {
            LegalStuff.makeLegalStuff(this, getString(R.string.imprint), R.raw.impressum_text);
        }
        else if(menuItem.getItemId() == R.id.nav_privacy) {
            LegalStuff.privacyPolicy(this, getString(R.string.privacy));
        }
        else if(menuItem.getItemId() == R.id.nav_terms) {
            LegalStuff.makeLegalStuff(this, getString(R.string.terms_of_service),
                    R.raw.agb_our_list);
        } else if (menuItem.getItemId() == R.id.nav_reconnect) {
            recreate();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onContextMenuClosed(@NonNull Menu menu) {
        super.onContextMenuClosed(menu);
        // Passes the event only to fragments tagged TAG_A_MY_LIST_FRAGMENT; a list opened under
        // the shared-list tag is not told.
        for (Fragment f : mFragmentManager.getFragments())
        {
            if(f.getTag().equals(TAG_A_MY_LIST_FRAGMENT))
                ((AMyListFragment) f).onContextMenuClosed();
        }
    }

    @Override
    public void onListClick(int i) {
        replaceFragment(AMyListFragment.newInstance(i, null), TAG_A_MY_LIST_FRAGMENT);
        deleteAllButNot(TAG_A_MY_LIST_FRAGMENT);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

    private void launchPaywallActivity() {
        // Starts the paywall screen; its result comes back in onActivityResult below.
        launcher.launch();
    }

    @Override
    public void onActivityResult(@NonNull PaywallResult paywallResult) {
        mCat.query(this);
    }
}
