/*
 * Shows a progress screen while the user's settings and then their lists are loaded through
 * MainActivity's OnlineStuff, with the toolbar, banner and drawer turned off. mStage records
 * progress (1 settings, 2 lists, 3 done), so onStart resumes at the right step when the fragment
 * starts again. Before each load the fragment registers itself as the listener; it clears the
 * listener in each callback and in onPause. Loaded settings replace the local prefs, server lists
 * are merged into mShoppingLists, and myAppStart takes over after that. A new login skips all of
 * this and goes to WelcomeFragment.
 */
package de.dorvafen.einkaufszettel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

public class LoadingFragment extends Fragment implements OnlineStuff.OnLoadSettingsListener, OnLoadListsListener {

    ProgressBar mProgressBar;
    /**
     * Lives only as long as this fragment instance. In onStart, 1 loads settings, 2 loads lists,
     * and 3 or any other value starts nothing.
     */
    int mStage = 1;

    public LoadingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_loading, container, false);
        mProgressBar = rootView.findViewById(R.id.progressBar);

        return rootView;
    }

    @Override
    public void onStart(){
        // The GUI lockdown and the offline button are set up on every start, before any load is
        // chosen, so the user can always leave for offline use.
        super.onStart();

        //Disable certain GUI stuff
        ((MainActivity)getActivity()).mAndy.disableBanner();
        ((MainActivity)getActivity()).mToolbar.setVisibility(View.GONE);
        ((MainActivity)getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        //Enable offline button:
        getView().findViewById(R.id.loading_fragment_offline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).mOnlineStuff.useOfflineButton((MainActivity)getActivity());
            }
        });

        // When PrefsManager reports a new login, nothing is loaded: WelcomeFragment replaces this
        // one and deleteAllButNot is called with the welcome tag.
        if(((MainActivity)getActivity()).mPrefsManager.getNewLogIn(getActivity(), true)){
            // start by load new data:
            ((MainActivity)getActivity()).replaceFragment(new WelcomeFragment(), MainActivity.TAG_WELCOME_FRAGMENT);
            ((MainActivity)getActivity()).deleteAllButNot(MainActivity.TAG_WELCOME_FRAGMENT);
        }else{
            // Each case sets the listener before starting the load, so the result callback can
            // reach this fragment.
            switch(mStage) {
                case 1://start by loading settings:
                    ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = this;
                    ((MainActivity)getActivity()).mOnlineStuff.loadUserSettings(((MainActivity)getActivity()).mPrefsManager, getActivity());
                    break;
                case 2:    //start by loading lists:
                    ((MainActivity)getActivity()).mOnlineStuff.mOnLoadListsListener = this;
                    ((MainActivity)getActivity()).mOnlineStuff.loadUserLists();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // Both listeners are cleared so results that arrive while paused are not delivered here.
        // If getActivity() returns null, the cast call throws, and the exception is swallowed.
        try {
            ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = null;
            ((MainActivity)getActivity()).mOnlineStuff.mOnLoadListsListener = null;
        }catch(Exception e){

        }
    }

    @Override
    public void onLoadRecreate() {
        ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = null;
        // The settings listener is cleared before recreate restarts the activity.
        getActivity().recreate();
    }

    @Override
    public void onLoadNotSignedIn(){
        ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = null;
        // Stage 3 makes a later onStart load nothing more.
        mStage = 3;
        ((MainActivity)getActivity()).myAppStart();
    }

    @Override
    public void onLoadSettingsDone(PrefsManager onlinePrefsManager, boolean vanillaSettings) {
        ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = null;
        // The stage advances before the check. With vanilla settings, onLoadNotSignedIn then sets
        // it to 3.
        mStage = 2;
        // Vanilla settings are treated as not signed in: no lists are loaded, and
        // onLoadNotSignedIn sets stage 3 and starts the app.
        if(!vanillaSettings) {
            ((MainActivity)getActivity()).mPrefsManager.setSettings(onlinePrefsManager);
            //Go on to lists:
            ((MainActivity)getActivity()).mOnlineStuff.mOnLoadListsListener = this;
            ((MainActivity)getActivity()).mOnlineStuff.loadUserLists();
        }else{
            onLoadNotSignedIn();
        }
    }

    @Override
    public void onLoadListsDone(List<AShoppingList> listsToLoad) {
        ((MainActivity)getActivity()).mOnlineStuff.mOnLoadListsListener = null;
        // Set before merging, so a restart after this point does not load the lists again.
        mStage = 3;

        boolean alreadyLoaded = false;
        int index = 0;
        // Server lists are matched to local ones by getPush. A match is synced in place at its
        // index, and an unmatched list is appended. Example: local [A, B] and server [B, C] sync B
        // at index 1 and append C, giving [A, B, C].
        for(AShoppingList list : listsToLoad){
            alreadyLoaded = false;
            index = 0;
            // Because the loop breaks on a match, index equals the position of myList. The break also
            // keeps iteration from continuing if the sync changes mShoppingLists.
            for(AShoppingList myList : ((MainActivity)getActivity()).mShoppingLists){
                if(myList.getPush().equals(list.getPush())){ //list is already in Arraylist
                    alreadyLoaded = true;
                    ((MainActivity)getActivity()).mOnlineStuff.syncLocalWithServerList(((MainActivity)getActivity()).mShoppingLists.get(index), list, ((MainActivity)getActivity()).mShoppingLists, index);
                    break;
                }
                index++;
            }
            if(!alreadyLoaded){
                ((MainActivity)getActivity()).mShoppingLists.add(list);
            }
        }

        ((MainActivity)getActivity()).myAppStart();
    }
}
