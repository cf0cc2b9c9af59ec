/*
 * Shows the signed-in user's shared shopping lists in a ListView, switching between a progress
 * bar, a message text and the list. onStart restores the activity's toolbar and drawer, shows
 * loading, then either reports that no user is signed in or asks the activity's mOnlineStuff for
 * the lists with this fragment as listener. getOnlineSharedListsDone copies the results into
 * mOnlineLists, binds them to an adapter, starts a once-per-second view refresh and calls
 * checkSharedWith on each entry. Tapping an entry re-reads its Firestore document and opens it in
 * AMyListFragment. Two flags gate the callbacks: one accepts the first list delivery after each
 * onStart, the other lets only one tap open a list; onDestroy clears both and stops the refresh
 * loop.
 */
package de.dorvafen.einkaufszettel;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener so OnlineStuff can hand back the fetched lists through
 * getOnlineSharedListsDone.
 */
public class SharedListsFragment extends Fragment implements OnlineStuff.GetOnlineSharedListsListener {
    private ListView mListViewSharedLists;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    /**
     * Created in setListView over mOnlineLists and also passed to each entry's checkSharedWith.
     */
    private ArrayAdapter<AOnlineList> mAdapter;
    /**
     * Runs updateRunnable on the thread that created the fragment, which is the UI thread here.
     */
    Handler handler = new Handler();
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // handleViews dereferences getActivity(), which is null once the fragment is detached;
            // the resulting exception is swallowed so the loop keeps rescheduling instead of
            // crashing.
            try {
                // The size is re-read on every tick rather than once, because mOnlineLists is
                // handed to checkSharedWith together with the adapter after loading.
                if (mOnlineLists.size() > 0)
                    handleViews(4); // listview
                else
                    handleViews(3); // No list available
            } catch (Exception ignored) {}

            // Again
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Set in onStart and cleared by the first getOnlineSharedListsDone call, so at most one
     * delivery is handled per start.
     */
    private boolean mAllowQueryListener = false; // Must be a class wide variable to tell the listener that it ends
    /**
     * Cleared after the first tap whose document exists, so a second tap's late completion cannot
     * open another list.
     */
    private boolean mAllowOnlineList = false; // Must be a class wide variable to tell the OnlineList that it ends
    private List<AOnlineList> mOnlineLists = new ArrayList<>(); // Shared lists shown in the list view

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shared_lists, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).mAndy.handleBannerVisibility();

        getActivity().setTitle(R.string.shared_lists);
        ((MainActivity) getActivity()).mToolbar.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Views are looked up in onStart, which runs after onCreateView, so getView() is already
        // non-null here.
        mListViewSharedLists = getView().findViewById(R.id.listView_shared_lists);
        mTextView = getView().findViewById(R.id.shared_lists_tv);
        mProgressBar = getView().findViewById(R.id.shared_lists_loadingbar);

        // First, set progressbar
        handleViews(1);

        // Check if user is signed in
        if (!((MainActivity) getActivity()).mOnlineStuff.checkUser()) {
            // Returning here leaves both flags false, so any list callback that still arrives is
            // ignored.
            handleViews(2); // Show, user is not signed in
            return;
        }

        // User signed in
        mAllowQueryListener = true;
        mAllowOnlineList = true;
        ((MainActivity) getActivity()).mOnlineStuff.getOnlineSharedLists(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAllowQueryListener = false; // Drop Listener to avoid duplicates
        mAllowOnlineList = false;
        // Stops the refresh loop so it no longer touches views after the fragment is destroyed.
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Status codes: 1 is loading, 2 is not signed in, 3 is no shared lists, 4 shows the list; any
     * other value changes nothing.
     */
    private void handleViews(int status) {
        // Mode offline, => this page should not be availlable!
        if (((MainActivity)getActivity()).mOnlineStuff.mIsOffline) {
            // Offline mode overrides every status: the offline message is shown whatever was
            // requested.
            mTextView.setText(R.string.offline_mode);
            mTextView.setVisibility(View.VISIBLE);
            mListViewSharedLists.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        switch (status) {
            case 1:
                mListViewSharedLists.setVisibility(View.GONE);
                mTextView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                mTextView.setText(R.string.not_signed_in);
                mTextView.setVisibility(View.VISIBLE);
                mListViewSharedLists.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                break;
            case 3:
                mTextView.setText(R.string.no_shared_lists);
                mTextView.setVisibility(View.VISIBLE);
                mListViewSharedLists.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                break;
            case 4:
                mTextView.setVisibility(View.GONE);
                mListViewSharedLists.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                break;
        }
    }

    private void setListView() {
        if ((mOnlineLists != null) && (mOnlineLists.size() > 0)) { // List one or more elements
            // The adapter is backed by mOnlineLists itself, not a copy, so item positions match
            // indices in that list.
            mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mOnlineLists);
            mListViewSharedLists.setAdapter(mAdapter);

            mListViewSharedLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                    // The document is fetched again on each tap, so the list that opens reflects
                    // its current server state rather than the cached entry.
                    mOnlineLists.get(position).getReference().get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                // Results arriving after onDestroy are ignored too, because
                                // onDestroy clears mAllowOnlineList.
                                if (task.getResult().exists() && mAllowOnlineList) {
                                    mAllowOnlineList = false;
                                    AShoppingList list = task.getResult().toObject(AShoppingList.class);
                                    // The document path is taken from the tapped entry's reference
                                    // and stored on the list along with the shared marker.
                                    list.setmDocumentReference(mOnlineLists.get(position).getReference().getPath());
                                    list.setASharedOne(true);
                                    ((MainActivity) getActivity()).replaceFragment(AMyListFragment.newInstance(0, list), MainActivity.TAG_A_SHARED_LIST_FRAGMENT);
                                    ((MainActivity) getActivity()).deleteAllButNot(MainActivity.TAG_A_SHARED_LIST_FRAGMENT);
                                } else if (mAllowOnlineList) {
                                    // When the document is gone, the flag stays true so other
                                    // entries can still be opened, and the shared-with reference
                                    // for this entry is deleted.
                                    Toast.makeText(getActivity(), R.string.online_list_no_longer_aviable, Toast.LENGTH_SHORT).show();
                                    mOnlineLists.get(position).getSharedWithRef().delete(); // Delete refernce
                                }
                            } else
                                Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else { // List is empty
            // An empty result shows the "no shared lists" message.
            handleViews(3);
        }
    }

    @Override
    public void getOnlineSharedListsDone(List<AOnlineList> lists) {
        // Example: if OnlineStuff calls back twice after one onStart, the second call finds the
        // flag false and does nothing until the next onStart sets it again.
        if (mAllowQueryListener) {
            mAllowQueryListener = false;
            // add all defaults to list for later lookup
            mOnlineLists.clear();
            mOnlineLists.addAll(lists);
            setListView();
            // Removing pending posts first keeps exactly one refresh loop running even when a
            // restart delivers new lists.
            handler.removeCallbacks(updateRunnable); // One loop only, also after a restart
            handler.post(updateRunnable); // Start update runnable
            for (AOnlineList aOnlineList : mOnlineLists) {
                aOnlineList.checkSharedWith(mAdapter, mOnlineLists); // Add sharedwith for each list
            }
        }
    }
}
