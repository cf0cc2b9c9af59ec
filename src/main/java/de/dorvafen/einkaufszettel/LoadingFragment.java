package de.dorvafen.einkaufszettel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Loads settings first, then lists, and then hands over to myAppStart. mStage says where onStart
 * resumes.
 */
public class LoadingFragment extends Fragment implements OnlineStuff.OnLoadSettingsListener, OnLoadListsListener {

    ProgressBar mProgressBar;
    /**
     * 1 means load settings, 2 means load lists, and 3 or any other value means nothing is
     * reloaded.
     */
    int mStage = 1;

    public LoadingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_loading, container, false);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();

        //Disable certain GUI stuff
        ((MainActivity)getActivity()).mAndy.disableBanner();
        ((MainActivity)getActivity()).mToolbar.setVisibility(View.GONE);
        ((MainActivity)getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        //Enable offline button:
        ((Button)getView().findViewById(R.id.loading_fragment_offline_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).mOnlineStuff.useOfflineButton((MainActivity)getActivity());
            }
        });

        // A new log-in skips loading completely and goes to the welcome screen.
        if(((MainActivity)getActivity()).mPrefsManager.getNewLogIn(getActivity(), true)){
            // start by load new data:
            ((MainActivity)getActivity()).replaceFragment(new WelcomeFragment(), "WelcomeFragment");
            ((MainActivity)getActivity()).deleteAllButNot("WelcomeFragment");
        }else{
            // Each listener is set before its load call so the result can reach this fragment.
            switch(mStage) {
                case 1://start by loading settings:
                    ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = LoadingFragment.this;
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

        // Callbacks arriving while paused find no listener. Exceptions are swallowed, for example
        // once getActivity() returns null.
        try {
            ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = null;
            ((MainActivity)getActivity()).mOnlineStuff.mOnLoadListsListener = null;
        }catch(Exception e){

        }
    }

    @Override
    public void onLoadRecreate() {
        ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = null;
        // The listener is cleared before recreate so the old fragment instance is not called back.
        getActivity().recreate();
    }

    @Override
    public void onLoadNotSignedIn(){
        ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = null;
        // Stage 3 keeps a later onStart from loading again.
        mStage = 3;
        ((MainActivity)getActivity()).myAppStart();
    }

    @Override
    public void onLoadSettingsDone(PrefsManager pS, boolean error) {
        ((MainActivity)getActivity()).mOnlineStuff.mOnLoadSettingsListener = null;
        // The stage advances before the error check. On error, onLoadNotSignedIn then sets it to
        // 3.
        mStage = 2;
        if(!error) {
            ((MainActivity)getActivity()).mPrefsManager.setSettings(pS);
            //Go on to lists:
            ((MainActivity)getActivity()).mOnlineStuff.mOnLoadListsListener = LoadingFragment.this;
            ((MainActivity)getActivity()).mOnlineStuff.loadUserLists();
        }else{
            onLoadNotSignedIn();
        }
    }

    @Override
    public void onLoadListsDone(List<AShoppingList> listsToLoad) {
        ((MainActivity)getActivity()).mOnlineStuff.mOnLoadListsListener = null;
        mStage = 3;

        // Server lists are matched to local ones by getPush. A match is synced in place, and
        // anything else is appended.
        boolean no = false;
        int fixer = 0;
        for(AShoppingList list : listsToLoad){
            no = false;
            fixer = 0;
            // Because the loop breaks on a match, fixer equals the index of myList. The break also
            // keeps iteration from continuing if the sync changes mShoppingLists.
            for(AShoppingList myList : ((MainActivity)getActivity()).mShoppingLists){
                if(myList.getPush().equals(list.getPush())){ //list is already in Arraylist
                    no = true;
                    ((MainActivity)getActivity()).mOnlineStuff.syncLocaleWithServerList(((MainActivity)getActivity()).mShoppingLists.get(fixer), list, ((MainActivity)getActivity()).mShoppingLists, fixer);
                    break;
                }
                fixer++;
            }
            if(!no){
                ((MainActivity)getActivity()).mShoppingLists.add(list);
            }
        }

        ((MainActivity)getActivity()).myAppStart();
    }
}
