package de.dorvafen.einkaufszettel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import de.dorvafen.einkaufszettel.mylibs.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AMyListFragment extends Fragment implements OnOnlineStatChangedListener {
    private static final String ARG_PARAM1 = "shopping_list";
    private static final String ARG_PARAM2 = "AShoppingList";

    private int mList = 0; //The number of the list which should be shown (when using mShoppingLists)
    private AShoppingList mSharedList; //or AShoppingLists instance (for shared lists)
    private boolean mLockedEntries = false; // Are entries locked/can't be checked?
    Entry mMovingEntry; //The entry which is currently selected for moving or editing
    boolean mMoveActive = false;
    int mHighline = -1; //The position of the mMovingEntry
    private ListView mListView; //The mListView with all entries
    private ArrayAdapter<Entry> mAdapter; //The adapter which fills the ListView
    private AlertDialog mAlertDialog; //Any alert dialog shown in this fragment
    private ArrayList<String> mCategories; //Contains all category names (only default or user made)
    private ListenerRegistration mFirestoreDataChangedRegistration = null; //For updating the list when changes are made by other users
    private Boolean mStartDone = false;
    private boolean mConnectionWatcherWasAdded = false;

    /**
     * Set to true in onStart() and to false in onStop(), so asynchronous callbacks do nothing when the fragment is not running anymore
     */
    private boolean mIsRunning = false;

    private ContextMenu mContextMenu = null;

    public AMyListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param list   The list postition which should be opened
     * @param shared A shared list which should be shown instead, or null
     * @return A new instance of fragment AMyListFragment.
     */
    static AMyListFragment newInstance(int list, AShoppingList shared) {
        //If it should show an own lists
        if (shared == null) {
            // An own list is identified only by its index. A shared list is passed whole as a
            // Serializable, and its presence selects shared mode.
            AMyListFragment fragment = new AMyListFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PARAM1, list);
            fragment.setArguments(args);
            return fragment;
        }

        //if it should show a shared list from any other user
        AMyListFragment fragment = new AMyListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM2, shared);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments hold only one of the two keys. The missing int reads as 0, and the missing
        // Serializable reads as null, which means an own list.
        if (getArguments() != null) {
            mList = getArguments().getInt(ARG_PARAM1);
            mSharedList = (AShoppingList) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_amy_list, container, false);
    }

    private void toggleLoadingListScreen(boolean status) {
        LinearLayout addZone = getView().findViewById(R.id.layout_add_fields);
        TextView costs = getView().findViewById(R.id.total_price_textView);
        ListView listView = getView().findViewById(R.id.entry_listview);
        FloatingActionButton fab = getView().findViewById(R.id.fab);
        ProgressBar progressBar = getView().findViewById(R.id.progressbar_list_Loading);
        TextView off_modus_text = getView().findViewById(R.id.offline_modus_info_text);
        View off_modus_line = getView().findViewById(R.id.offline_modus_info_text_line);

        Button button = getView().findViewById(R.id.amy_list_fragment_offline_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).mOnlineStuff.useOfflineButton((MainActivity) getActivity());
            }
        });

        // While loading, the list, the input fields and the FAB are hidden. Back press and the
        // drawer are blocked, and only the offline button stays usable.
        if (status) {//loading state
            addZone.setVisibility(View.GONE);
            costs.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            fab.hide();
            progressBar.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            off_modus_text.setVisibility(View.GONE);
            off_modus_line.setVisibility(View.GONE);

            ((MainActivity) getActivity()).disableBackPressListIsLoading = true;
            ((MainActivity) getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            addZone.setVisibility(View.VISIBLE);
            costs.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            fab.show();
            progressBar.setVisibility(View.GONE);
            button.setVisibility(View.GONE);

            // The offline notice appears only after loading, and only when the app is in offline
            // mode.
            if (((MainActivity) getActivity()).mOnlineStuff.mIsOffline) {
                off_modus_text.setVisibility(View.VISIBLE);
                off_modus_line.setVisibility(View.VISIBLE);
            } else {
                off_modus_text.setVisibility(View.GONE);
                off_modus_line.setVisibility(View.GONE);
            }

            ((MainActivity) getActivity()).disableBackPressListIsLoading = false;
            ((MainActivity) getActivity()).mToolbar.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mIsRunning = true;

        // Set only by myStart for an own list with a signed-in user, so the watcher is reattached
        // only where it was first added.
        if (mConnectionWatcherWasAdded)
            ((MainActivity) getActivity()).mOnlineStuff.setConnectionWatcher((MainActivity) getActivity());

        // The setup runs once per fragment instance. Later restarts only reattach the connection
        // watcher above, which onStop removes.
        if (mStartDone)
            return;

        ((MainActivity) getActivity()).mAndy.handleBannerVisibility();
        ((MainActivity) getActivity()).mToolbar.setVisibility(View.VISIBLE);

        if (mSharedList == null) {
            //check if online list to show loading; a deleted list goes to myStart, which leaves it
            if (((MainActivity) getActivity()).mOnlineStuff.checkUser() && mList < ((MainActivity) getActivity()).mShoppingLists.size()) {
                toggleLoadingListScreen(true);

                getActivity().setTitle(getString(R.string.loading));

                // The list's online ID is read before the async fetch starts. The fetch result is
                // merged into the local list before myStart builds the view from it.
                String onlineID = ((MainActivity) getActivity()).mShoppingLists.get(mList).getPush();

                //getting list from server
                ((MainActivity) getActivity()).mOnlineStuff.getUserListsRef().document(onlineID).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // The callback can arrive after onStop. Without this check it would touch
                        // the view and activity of a fragment that is no longer running.
                        if (!mIsRunning) //No hard crashes when not in fragment anymore
                            return;

                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();

                            if (document.exists()) {
                                AShoppingList localListFromServer = document.toObject(AShoppingList.class);

                                //sync it
                                ((MainActivity) getActivity()).mOnlineStuff.syncLocalWithServerList(((MainActivity) getActivity()).mShoppingLists.get(mList), localListFromServer, ((MainActivity) getActivity()).mShoppingLists, mList);
                            }
                        }

                        // myStart also runs when the fetch fails or the document does not exist,
                        // so the loading screen always ends with the local copy shown.
                        myStart();
                    }
                });
            } else {
                myStart();
            }
        } else {
            myStart();
        }
    }

    private void myStart() {
        if (mStartDone) return;

        if (mSharedList == null) {
            if (((MainActivity) getActivity()).mOnlineStuff.checkUser()) {
                ((MainActivity) getActivity()).mOnlineStuff.setConnectionWatcher((MainActivity) getActivity());
                ((MainActivity) getActivity()).mOnlineStuff.mOnOnlineStatChangedListener = this;
                mConnectionWatcherWasAdded = true;
            }
        }
        // Set before the view setup. A second call, for example from a late fetch callback,
        // therefore returns at the top.
        mStartDone = true;

        mListView = getView().findViewById(R.id.entry_listview);
        setHasOptionsMenu(true); //Show options menu
        setDefaultInputMode(); //Setup input fields
        setFabs(); //Setup floating action buttons
        setAdapter(); //Setup all entries
        setOnListClick(); //Setup on list entry click listener
        registerForContextMenu(mListView); //Setup context menu for long click (see onCreateContextMenu() too)
        setOnlineRefreshListener();
        toggleLoadingListScreen(false);

        //Get all names of all available categories
        if (mSharedList == null) {
            //Check if the user deleted this list in the meantime
            if (mList >= ((MainActivity) getActivity()).mShoppingLists.size()) {
                ((MainActivity) getActivity()).replaceFragment(new MyListsOverviewFragment(), MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT);
                ((MainActivity) getActivity()).deleteAllButNot(MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT);
                return;
            }

            //If existing own list
            getActivity().setTitle(((MainActivity) getActivity()).mShoppingLists.get(mList).getTitle());
            ((MainActivity) getActivity()).mShoppingLists.get(mList).setmCategoriesString(((MainActivity) getActivity()).mPrefsManager.categoriesToString());
            mCategories = new ArrayList<String>();
            mCategories.addAll(((MainActivity) getActivity()).mPrefsManager.getCategoryNames());
        } else {
            //If existing shared list
            getActivity().setTitle(mSharedList.getTitle());
            mCategories = new ArrayList<String>();
            if (mSharedList.getmCategoriesString().equals("default"))
                for (int i = 1; i < 10; i++) mCategories.add(getString(R.string.category) + " " + i);
            else
                mCategories.addAll(((MainActivity) getActivity()).mPrefsManager.categoriesFromString(mSharedList.getmCategoriesString()));
        }

        //Add "No category" entry
        if (!mCategories.get(0).equals(getString(R.string.no_category)))
            mCategories.add(0, getString(R.string.no_category));

        //Set costs
        calculateCosts();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Move mode and any open dialog are dropped when the fragment pauses, so no half-finished
        // move or dialog survives a return.
        if (mMoveActive) {
            mMoveActive = false;
            mHighline = -1;
            mMovingEntry = null;
        }

        if (mAlertDialog != null) {
            mAlertDialog.cancel();
        }

        //Save last active list when user left it
        if (mSharedList == null)
            ((MainActivity) getActivity()).mPrefsManager.setLastActiveUserList(mList, getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        mIsRunning = false;
        ((MainActivity) getActivity()).mOnlineStuff.removeConnectionWatcher();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the registration stops server snapshots from reaching this destroyed fragment.
        if (mFirestoreDataChangedRegistration != null)
            mFirestoreDataChangedRegistration.remove();

        ((MainActivity) getActivity()).mOnlineStuff.mOnOnlineStatChangedListener = null;
    }

    /**
     * Creates the adapter for showing all entrys in the list view
     */
    private void setAdapter() {
        //Setup adapter to read data
        final String symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
        if(mSharedList == null) {
            //Check if the user deleted this list in the meantime
            if (mList >= ((MainActivity) getActivity()).mShoppingLists.size()) {
                ((MainActivity) getActivity()).replaceFragment(new MyListsOverviewFragment(), MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT);
                ((MainActivity) getActivity()).deleteAllButNot(MainActivity.TAG_MY_LISTS_OVERVIEW_FRAGMENT);
                return;
            }

            mAdapter = new ArrayAdapter<Entry>(getActivity(), android.R.layout.simple_list_item_1, ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent); //Get normal view

                    //If entry is checked
                    if (((MainActivity) getActivity()).mShoppingLists.get(mList).getEntryAt(position).isChecked()) {
                        //Add strikethrough
                        TextView view = (TextView) v; //Get all entries (tags) in this listview
                        // Both branches set the strikethrough flag explicitly, because convertView
                        // may be a recycled row that still carries the other state.
                        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        v.setEnabled(false); //Disable click
                    } else {
                        //Remove strikethrough if necessary
                        TextView view = (TextView) v;
                        view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        v.setEnabled(true);
                    }

                    //Setup price of this entry
                    if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowPrice) {
                        float price = ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntryAt(position).getPrice();
                        // A price of 0 counts as "no price" and is not shown.
                        if (price != 0) {
                            TextView view = (TextView) v; //Get entry
                            view.setText(view.getText().toString() + " - " + price + symbol);
                        }
                    }

                    //Category settup
                    if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowCategories) {
                        int cat = ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntryAt(position).getCategory();
                        // Category 1 is "No category" and gets no suffix. Any other number shows
                        // its name from mCategories at index cat - 1.
                        if (cat != 1) {
                            TextView view = (TextView) v; //Get entry
                            view.setText(view.getText().toString() + "\n(" + mCategories.get(cat - 1) + ")");
                        }
                    }

                    //Remove fake bold text from recycled views
                    TextView textView = (TextView) v;
                    // Cleared on every row, so a bold flag left on a recycled view never carries
                    // over.
                    textView.setPaintFlags(textView.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);

                    return v;
                }
            };
        } else {
            mAdapter = new ArrayAdapter<Entry>(getActivity(), android.R.layout.simple_list_item_1, mSharedList.getEntries()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent); //Get normal view

                    //If entry is checked
                    if (mSharedList.getEntryAt(position).isChecked()) {
                        //Add strikethrough
                        TextView view = (TextView) v; //Get all entries (tags) in this listview
                        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        v.setEnabled(false); //Disable click
                    } else {
                        //Remove strikethrough if necessary
                        TextView view = (TextView) v;
                        view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        v.setEnabled(true);
                    }

                    //Setup price of this entry
                    if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowPrice) {
                        float price = mSharedList.getEntryAt(position).getPrice();
                        if (price != 0) {
                            TextView view = (TextView) v; //Get entry
                            view.setText(view.getText().toString() + " - " + price + symbol);
                        }
                    }

                    //Category settup
                    if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowCategories) {
                        int cat = mSharedList.getEntryAt(position).getCategory();
                        if (cat != 1) {
                            TextView view = (TextView) v; //Get entry
                            view.setText(view.getText().toString() + "\n(" + mCategories.get(cat - 1) + ")");
                        }
                    }

                    //Remove fake bold text from recycled views
                    TextView textView = (TextView) v;
                    textView.setPaintFlags(textView.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);

                    return v;
                }
            };

        }
        mListView.setAdapter(mAdapter); //Set adapter united with new listview
    }

    /**
     * Sets the reaction of all clicks on an entry.
     * The moving code should be at last element, because on its own an very complex function, see comments inside.
     */
    private void setOnListClick() {
        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        if (mLockedEntries)
                            return; //If entries are locked, nothing is toggled

                        if (!mMoveActive) { //If click was performed
                            if (!mLockedEntries) { //If entries are not locked
                                if (mSharedList == null) {
                                    ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntryAt(position).toggleChecked();

                                    if(((MainActivity) getActivity()).mOnlineStuff.mIsOffline)
                                        ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntryAt(position).setWasAddedOffline(true);
                                } else {
                                    mSharedList.getEntryAt(position).toggleChecked();
                                }
                                refreshList(); //Sort all entries in the list and update it
                                calculateCosts(); //Calculate costs of the list
                            }
                        } else {
                            //Disable all sortings, so the hand made order is kept
                            if (mSharedList == null) {
                                ((MainActivity) getActivity()).mShoppingLists.get(mList).setSortMode(0);
                                ((MainActivity) getActivity()).mShoppingLists.get(mList).setSortCheckedToEnd(false);
                                ((MainActivity) getActivity()).mShoppingLists.get(mList).setSortByCategories(false);
                            } else {
                                mSharedList.setSortMode(0);
                                mSharedList.setSortCheckedToEnd(false);
                                mSharedList.setSortByCategories(false);
                            }

                            //Compare the position with mHighline, because the next entrys will be shifted after the input of it
                            boolean down = false;
                            // Example: the entry moves from mHighline 1 to a click at 4, so down
                            // is true. If an entry with the same fields also exists, the immediate
                            // call drops the earlier of the two. When moving up, it drops the
                            // later one.
                            if (position >= mHighline) {
                                down = true;
                            }

                            try {
                                if (mSharedList == null) {
                                    //Delete the old Entry at the position
                                    ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries().remove(mMovingEntry);
                                    ((MainActivity) getActivity()).mShoppingLists.get(mList).addEntryAt(mMovingEntry, position);

                                    deletePossibleDouble(true, down);
                                } else {
                                    //Delete the old Entry at the position
                                    mSharedList.getEntries().remove(mMovingEntry);
                                    mSharedList.addEntryAt(mMovingEntry, position);

                                    deletePossibleDouble(true, down);
                                }
                            } catch (Exception e) {
                                //Point was behind the last entry and the mMoveActive was still true
                            }

                            refreshList(); //Sort all entries in the list and update it
                        }
                    }
                });
    }

    /**
     * Setting up the realtime listener with firebase server for updates from other users
     */
    private void setOnlineRefreshListener() {
        if(!((MainActivity) getActivity()).mOnlineStuff.checkUser()) //If any user object is available
            return;

        if (mFirestoreDataChangedRegistration != null) return;
        if (mSharedList == null && mList >= ((MainActivity) getActivity()).mShoppingLists.size()) return; //Deleted list, myStart leaves it

        DocumentReference refQuery = null;

        if(mSharedList == null)
            refQuery = ((MainActivity) getActivity()).mOnlineStuff.getQueryForOnlineRefreshListener(((MainActivity) getActivity()).mShoppingLists.get(mList));
        else
            refQuery = ((MainActivity) getActivity()).mOnlineStuff.getQueryForOnlineRefreshListener(mSharedList);

        if (refQuery != null) {
            mFirestoreDataChangedRegistration = refQuery.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                    if ((snapshot != null) && snapshot.exists() && e == null) {
                        //Close possible context menu (options menu doesn't matter, its just hidden and its options aren't clickable)
                        if(mContextMenu != null) {
                            mContextMenu.close();
                            Toast.makeText(getContext(), getString(R.string.aborted_changed_by_other_user), Toast.LENGTH_LONG).show();
                            mContextMenu = null;
                        }

                        //Update after change from server
                        AShoppingList onlineList = snapshot.toObject(AShoppingList.class);

                        if (mSharedList == null) {

                            //Just update online change when the user is online
                            if(((MainActivity) getActivity()).mOnlineStuff.mIsOffline)
                                return;

                            ((MainActivity) getActivity()).mShoppingLists.get(mList).setEntries(onlineList.getEntries());
                            ((MainActivity) getActivity()).mShoppingLists.get(mList).setSortCheckedToEnd(onlineList.isSortCheckedToEnd());
                            ((MainActivity) getActivity()).mShoppingLists.get(mList).setSortMode(onlineList.getSortMode());
                        } else {
                            // Only a shared list takes the category string from the server. An own
                            // list keeps the categories from the local preferences, set in
                            // myStart.
                            mSharedList.setEntries(onlineList.getEntries());
                            mSharedList.setSortCheckedToEnd(onlineList.isSortCheckedToEnd());
                            mSharedList.setSortMode(onlineList.getSortMode());
                            mSharedList.setmCategoriesString(onlineList.getmCategoriesString());
                        }
                        sort(); //Sort with now updated entries
                        mAdapter.notifyDataSetChanged(); //Apply it to view
                        calculateCosts(); //Calculate costs with the new list
                    }
                }
            });
        }
    }

    /**
     * Sets all field stuff, which is used for adding a new entry to the list.
     * That's because the add button requires several modications for the used improved input
     * as well as the editiable fields when this function should not be used.
     */
    private void setDefaultInputMode() {
        LinearLayout layout = getView().findViewById(R.id.layout_add_fields); //Layout with all needed fields
        final Button addButton = getView().findViewById(R.id.add_button); //Button to add new entry to list
        final TextView product = getView().findViewById(R.id.product_editText); //Field for entry name
        final TextView quantityTextView = getView().findViewById(R.id.quantity_editText); //Field for entry quantity

        //Improved input enabled -> hide InputBar and Button
        if (((MainActivity) getActivity()).mPrefsManager.mSettingsOnlyImprovedInput) {
            layout.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            product.setVisibility(View.GONE);
            quantityTextView.setVisibility(View.GONE);
        }

        //Improved input not enabled -> Show the InputBar and Button
        else {
            layout.setVisibility(View.VISIBLE);

            //Add button click listener
            addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    addFunction();

                    //After adding remove focus from keyboard or edit textfields
                    if (((MainActivity) getActivity()).mPrefsManager.getSettingsCloseAfterInput())
                        getView().clearFocus(); //So the keyboard get hidden
                    else
                        quantityTextView.requestFocus(); //So the keyboard remains are the next input get faster
                }
            });

            //Input-Field click listener
            product.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false; //If any action was handled here
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        addFunction();

                        //After adding remove focus from keyboard or edit textfields
                        if (((MainActivity) getActivity()).mPrefsManager.getSettingsCloseAfterInput())
                            getView().clearFocus(); //So the keyboard get hidden
                        else
                            quantityTextView.requestFocus(); //So the keyboard remains are the next input get faster


                        handled = true; //Any action handled here
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * Setup the floatibg action button, so opening the improved input
     */
    private void setFabs() {
        FloatingActionButton fab1 = getView().findViewById(R.id.fab); //Default fab (bottom, bigger, + symbol)

        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing mMovingEntry makes improvedInput open in "add" mode rather than editing
                // the last selected entry.
                mMovingEntry = null;
                improvedInput();
            }
        });

        //Show lock fab if necessary
        ImageButton fab2 = getView().findViewById(R.id.imageButton_entry_lock); //Smaller fab at top right, which is now only made with a imagebutton...
        if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowLockedEntries) {
            fab2.setVisibility(View.VISIBLE);

            //Load current lock state
            toggleLock();

            //Changes its state on click according to mLockedEntries state
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the lock state is flipped here. The click listener on the list reads
                    // mLockedEntries on every click.
                    mLockedEntries = !mLockedEntries; //Toggle lock state
                    toggleLock(); //Loads lock state
                }
            });
        } else {
            fab2.setVisibility(View.GONE);
            // With the lock control hidden, entries are always unlocked, so they cannot stay
            // locked with no visible way to unlock them.
            mLockedEntries = false;
        }
    }

    /**
     * Loads the correct icon depending on mLockedEntries variable
     */
    private void toggleLock() {
        ImageButton fab2 = getActivity().findViewById(R.id.imageButton_entry_lock);
        if (mLockedEntries) {
            fab2.setImageResource(R.drawable.lock_closed); //Lock icon
            fab2.setBackgroundResource(R.drawable.lock_closed); //Lock icon background
        } else {
            fab2.setImageResource(R.drawable.lock_open);
            fab2.setBackgroundResource(R.drawable.lock_open);
        }
    }

    /**
     * Opens the Improved Input Dialog Window for easy adding new entries to the list
     */
    private void improvedInput() {
        // Opening the input dialog ends move mode, so a later list click toggles instead of
        // moving.
        if (mMoveActive) {
            mHighline = -1;
            mMoveActive = false;
            mMovingEntry = null;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater(); //Getting layout
        final View dialogViewRoot = inflater.inflate(R.layout.input_dialog, null);
        final EditText product = dialogViewRoot.findViewById(R.id.edit_product_editText);
        final TextView unit = dialogViewRoot.findViewById(R.id.edit_unit_textView); //x stk, 500g..., by default "x"
        final EditText quantity = dialogViewRoot.findViewById(R.id.edit_quantity_editText);
        final EditText price = dialogViewRoot.findViewById(R.id.edit_price_editText);
        TextView price_text = dialogViewRoot.findViewById(R.id.price_text);
        if (!((MainActivity) getActivity()).mPrefsManager.mSettingsShowPrice) { //Remove price input if necessary
            price.setVisibility(View.GONE);
            price_text.setVisibility(View.GONE);
        }
        final Spinner spinner = dialogViewRoot.findViewById(R.id.cat_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mCategories);
        spinner.setAdapter(adapter);

        //To abort
        final int savedLastCategory = ((MainActivity) getActivity()).mLastCategory;

        //operate with any input -> can be new editing
        int selectedCategory;
        if (mMovingEntry != null) {

            //Set entry information
            product.setText(mMovingEntry.getProduct());
            // A quantity of 0 leaves the field empty. A whole number is shown without a fraction,
            // so 2.0 becomes "2" and 1.5 stays "1.5".
            if (mMovingEntry.getDecimalQuantity() != 0)
                if ((int) mMovingEntry.getDecimalQuantity() == mMovingEntry.getDecimalQuantity())
                    quantity.setText(Integer.toString((int) mMovingEntry.getDecimalQuantity()));
                else
                    quantity.setText(Float.toString(mMovingEntry.getDecimalQuantity()));
            unit.setText(mMovingEntry.getUnit());
            // The spinner index is the category minus 1, because category 1 ("No category") sits
            // at index 0.
            selectedCategory = mMovingEntry.getCategory() - 1; //-1, because default category is 1 and index 0
            if (mMovingEntry.getPrice() != 0) {
                price.setText(String.valueOf(mMovingEntry.getPrice()));
            }
        }

        //if nothing is entered before
        else {
            unit.setText("x");

            selectedCategory = ((MainActivity) getActivity()).mLastCategory;
        }

        quantity.requestFocus();


        spinner.setSelection(selectedCategory);

        //Handle spinner changes
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).mLastCategory = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Make all units usable by finding them
        final ArrayList<Button> all_unit_buttons = new ArrayList<>();
        // Only the buttons tagged unit_button_1 to unit_button_8 are wired. Each one copies its
        // own label into the unit field.
        for (int i = 1; i < 9; i++) {
            all_unit_buttons.add(dialogViewRoot.findViewWithTag("unit_button_" + i));
        }
        //Add onClick listener to each button
        for (final Button unit_button : all_unit_buttons) {
            //Key how getting the button inside the scope of onClick
            unit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String my_unit = unit_button.getText().toString();
                    unit.setText(my_unit);
                }
            });
        }
        //Add Listener, so if keyboard hits "NEXT" or "DONE" the keyboard is getting hidden
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //When the last input textview should get, for example, "DONE" -> close the keyboard
                inputMethodManager.hideSoftInputFromWindow(product.getWindowToken(), 0);

                return true;
            }
        };

        //Assign Editor to last element like price if shown
        if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowPrice) {
            price.setOnEditorActionListener(editorListener);
        } else {
            product.setOnEditorActionListener(editorListener);
        }

        //Create Builder (for title, view etc.) and set the dialog data
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogViewRoot);

        if (mMovingEntry == null)
            builder.setTitle(R.string.add);
        else
            builder.setTitle(R.string.edit);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mMovingEntry != null) {
                    //to abort
                    ((MainActivity) getActivity()).mLastCategory = savedLastCategory;

                    mMovingEntry = null;
                    mHighline = -1;
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                //Read input
                float quantityData = 0f;
                // An empty quantity gives 0. Text that fails to parse gives 1. A comma is accepted
                // as the decimal separator: "1,5" gives 1.5, while "abc" gives 1.
                if (!quantity.getText().toString().isEmpty()) {
                    quantityData = 1f;
                    try {
                        //Parsing (floating) float, which works with , and .
                        String floatString = quantity.getText().toString();
                        floatString = floatString.replace(",", ".");
                        quantityData = Float.parseFloat(floatString);
                    } catch (Exception e) {
                        //Do not change data, parse error
                    }
                }

                String nameData = product.getText().toString();

                //Check entrys
                if (nameData.isEmpty()) {
                    Toast.makeText(getContext(), R.string.error_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                //Read price
                float price_number = 0f;
                // The price follows the same rule: an empty field gives 0, and unparsable text
                // gives 1.
                if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowPrice && !price.getText().toString().isEmpty()) {
                    price_number = 1f;
                    try {
                        //Parsing (floating) float, which works with , and .
                        String floatString = price.getText().toString();
                        floatString = floatString.replace(",", ".");
                        price_number = Float.parseFloat(floatString);
                    } catch (Exception e) {
                        //price_number still 1f
                    }
                }

                //Read unit
                String unitData = unit.getText().toString();

                //Read category
                int categoryData = spinner.getSelectedItemPosition() + 1; //+1, because the ArrayList starts at 0, but categories at 1

                if (mMovingEntry != null) { //Modify entry and copy it into the list
                    Entry entry = new Entry();

                    entry.setUnit(unitData);
                    entry.setCategory(categoryData);

                    //Set entry details
                    entry.setProduct(nameData);
                    entry.setDecimalQuantity(quantityData);
                    if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowPrice)
                        entry.setPrice(price_number);
                    else
                        entry.setPrice(mMovingEntry.getPrice());

                    //Mark the old entry for online deletion and the new one as added offline if necessary
                    if(mSharedList == null && ((MainActivity) getActivity()).mShoppingLists.get(mList).isOnlineShared() && ((MainActivity) getActivity()).mOnlineStuff.mIsOffline) {
                        addPendingEntrysWhenOfflineMode(mMovingEntry);
                        entry.setWasAddedOffline(true);
                    }

                    //add entry
                    for (int i = mHighline; i >= 0; i--) { //Loop from mHighline down to 0 to be sure the entry will be added -> pointer with e.g. size 3 can't be access with i = 6
                        try {
                            if (mSharedList == null) {
                                ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries().add(i, entry);
                            } else {
                                mSharedList.getEntries().add(i, entry);
                            }
                        } catch (Exception e) { //Catching all exceptions as well as ArrayIndexOutOfBounds
                            Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                            continue;
                        }
                        break;
                    }

                    // Edit flow example: the edited copy goes in at mHighline 2, so the old entry
                    // moves to index 3. The non-immediate call then removes the first entry whose
                    // fields equal the old ones. If nothing was changed, that is the new copy at
                    // 2, and the list still holds exactly one such entry.
                    deletePossibleDouble(false, true); //Remove the old (unmodified) entry
                    refreshList();
                    calculateCosts();

                    ((MainActivity) getActivity()).mLastCategory = savedLastCategory; //For editing
                }
                //Add new entry
                else {
                    //Create entry and some entry data
                    Entry entry = new Entry(nameData, quantityData);
                    entry.setUnit(unitData);
                    entry.setCategory(categoryData);
                    entry.setPrice(price_number);

                    //Add so changed offline tag
                    if(mSharedList == null && ((MainActivity) getActivity()).mOnlineStuff.checkUser() && ((MainActivity) getActivity()).mOnlineStuff.mIsOffline)
                        entry.setWasAddedOffline(true);

                    //Add entry
                    if (mSharedList == null)
                        ((MainActivity) getActivity()).mShoppingLists.get(mList).addEntry(entry);
                    else
                        mSharedList.addEntry(entry);
                    refreshList();
                    calculateCosts();
                }
            }
        });

        mAlertDialog = builder.create();
        mAlertDialog.show();

        if (mMovingEntry == null) //For new entries show the keyboard immediately
        {
            // Only new entries get the keyboard forced open. An edit opens without it.
            mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Adds a new entry from the EditText views (backend)
     */
    private void addFunction() {
        mMoveActive = false;
        mHighline = -1;
        mMovingEntry = null;

        //Get fields from GUI
        TextView quantityTextView = getView().findViewById(R.id.quantity_editText);
        TextView productTextView = getView().findViewById(R.id.product_editText);

        String numberString = quantityTextView.getText().toString();
        //Replace , with . (possible locale caused error in parse function)
        numberString = numberString.replace(",", ".");
        String productString = productTextView.getText().toString();

        //Parse data and operate it
        float number = 0f;
        // An empty quantity gives 0. Text that fails to parse gives 1, for example "2,5" gives 2.5
        // but "x" gives 1.
        if (!TextUtils.isEmpty(numberString)) {
            number = 1f;
            try {
                number = Float.parseFloat(numberString);
            } catch (Exception e) {
                //number stays 1f, parse failed
            }
        }

        productString = Tools.checkName(productString);

        //Check entry
        if (TextUtils.isEmpty(productString)) {
            productTextView.setError(getString(R.string.error_empty));
            return;
        }

        Entry entry = new Entry(productString, number);
        //If it was added offline
        if(mSharedList == null && ((MainActivity) getActivity()).mOnlineStuff.checkUser() && ((MainActivity) getActivity()).mOnlineStuff.mIsOffline)
            entry.setWasAddedOffline(true);

        //Add entry
        if (mSharedList == null)
            ((MainActivity) getActivity()).mShoppingLists.get(mList).addEntry(entry);
        else
            mSharedList.addEntry(entry);
        //Resseting input
        quantityTextView.setText(null);
        productTextView.setText(null);

        //After adding hide keyboard if necessary
        if (((MainActivity) getActivity()).mPrefsManager.getSettingsCloseAfterInput())
            MainActivity.hideKeyboard(getActivity());

        //Sort entries and update view
        refreshList();
    }

    /**
     * Deletes entries that have a matching entry as mMove entry of the same list
     *
     * @param immediate If a double entry should immediated deleted otherwise onlyl copies of all are deleted
     * @param removing  If newest entrys should get removed
     */
    private void deletePossibleDouble(boolean immediate, boolean removing) {
        // Removes one entry whose product, decimal quantity, category, unit and price all equal
        // those of mMovingEntry. Non-immediate mode removes the first match. Immediate mode skips
        // the first match and, on reaching a second, removes the first (removing true) or the
        // second (removing false). With no second match, nothing is removed. It always ends by
        // clearing mHighline, mMovingEntry and mMoveActive, which is what ends move and edit mode
        // for the callers.
        if (mSharedList == null) {
            int c = 0;
            int saver = -1;
            for (Entry entry : ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries()) {
                //Filtering a double
                if (entry.getProduct().equals(mMovingEntry.getProduct()) && ((entry.getDecimalQuantity() == mMovingEntry.getDecimalQuantity()) && (entry.getCategory() == mMovingEntry.getCategory()) && (entry.getUnit().equals(mMovingEntry.getUnit())) && (entry.getPrice() == mMovingEntry.getPrice()))
                ) {
                    if (immediate && saver == -1) {
                        saver = c;
                        c++;
                        continue;
                    }

                    //delete the first or last one
                    if (immediate) {
                        if (removing)
                            ((MainActivity) getActivity()).mShoppingLists.get(mList).removeEntryAt(saver);
                        else
                            ((MainActivity) getActivity()).mShoppingLists.get(mList).removeEntryAt(c);
                        // Breaking right after the removal matters: the for-each iterator would
                        // throw a ConcurrentModificationException on its next step over the
                        // modified list.
                        break;
                    }

                    ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries().remove(entry);
                    break;
                }
                c++;
            }
        } else {
            int c = 0;
            int saver = -1;
            for (Entry entry : mSharedList.getEntries()) {
                //Filtering a double
                if (entry.getProduct().equals(mMovingEntry.getProduct()) && ((entry.getDecimalQuantity() == mMovingEntry.getDecimalQuantity()) && (entry.getCategory() == mMovingEntry.getCategory()) && (entry.getUnit().equals(mMovingEntry.getUnit())) && (entry.getPrice() == mMovingEntry.getPrice()))
                ) {
                    if (immediate && saver == -1) {
                        saver = c;
                        c++;
                        continue;
                    }

                    if (immediate) {
                        if (removing)
                            mSharedList.getEntries().remove(saver);
                        else
                            mSharedList.getEntries().remove(c);
                        break;
                    }

                    mSharedList.getEntries().remove(entry);
                    break;
                }
                c++;
            }
        }
        mHighline = -1;
        mMovingEntry = null;
        mMoveActive = false;
    }

    /**
     * Sort all elements of list and add the updated entries in the list view
     */
    private void sort() {
        List<Entry> entries = new ArrayList<>();
        List<Entry> entries_tmp = new ArrayList<>();
        List<Entry> entries_category = new ArrayList<>();
        List<Entry> entries_checked = new ArrayList<>();
        List<Entry> entries_unchecked = new ArrayList<>();

        if (mSharedList == null)
            entries.addAll(((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries());
        else
            entries.addAll(mSharedList.getEntries());

        //If sort by categories enabled
        if (mSharedList == null ? ((MainActivity) getActivity()).mShoppingLists.get(mList).isSortByCategories() : mSharedList.isSortByCategories()) {
            //Sort entry by entry
            for (int i = 1; i < 11; i++) {
                //Create sublist with only current category
                for (Entry e : entries)
                    if (e.getCategory() == i)
                        entries_category.add(e);

                //Sort only entries from this one category
                List<Entry> my_sorted_list = sortFunction(entries_category);

                //Add to final list
                entries_tmp.addAll(my_sorted_list);

                //Reset category list
                entries_category.clear();
            }
        } else {
            //Sort all entries a->z oder smallest->highest
            entries_tmp.addAll(sortFunction(entries));
        }

        //If checked entries should be moved to the end
        if (mSharedList == null ? ((MainActivity) getActivity()).mShoppingLists.get(mList).isSortCheckedToEnd() : mSharedList.isSortCheckedToEnd()) {
            //Separate the checked entries from the unchecked
            for (Entry e : entries_tmp) {
                if (e.isChecked())
                    entries_checked.add(e);
                else
                    entries_unchecked.add(e);
            }
            entries_tmp.clear();
            entries_tmp.addAll(entries_unchecked);
            entries_tmp.addAll(entries_checked);
        }

        if (mSharedList == null)
            ((MainActivity) getActivity()).mShoppingLists.get(mList).setEntries(entries_tmp);
        else
            mSharedList.setEntries(entries_tmp);
    }

    /**
     * Sorts and refreshes the view with the local list, or saves the list to the server when online.
     * All updater must call this function to update the view
     */
    private void refreshList() {
        ((MainActivity) getActivity()).dsgvo();

        // Without a signed-in user the list exists only locally, so it is sorted and redrawn here.
        if(!((MainActivity) getActivity()).mOnlineStuff.checkUser()) {
            sort();
            mAdapter.notifyDataSetChanged();
            return;
        }

        //Getting reference
        OnlineStuff onlineStuff = ((MainActivity) getActivity()).mOnlineStuff;

        //Own list in offline mode is only refreshed locally
        if(mSharedList == null && ((MainActivity) getActivity()).mOnlineStuff.mIsOffline) {
            // An own list in offline mode is also only refreshed locally. A shared list is always
            // saved, even while offline.
            sort();
            mAdapter.notifyDataSetChanged();
        }
        else
            onlineStuff.saveAList(mSharedList == null ? ((MainActivity) getActivity()).mShoppingLists.get(mList) : mSharedList, true);
    }

    /**
     * Iterates through the list and calculates the specific types of costs
     */
    private void calculateCosts() {
        TextView credits = getActivity().findViewById(R.id.total_price_textView);
        // With prices hidden, the total is hidden as well and nothing is summed.
        if (!((MainActivity) getActivity()).mPrefsManager.mSettingsShowPrice) {
            credits.setVisibility(View.GONE);
            return;
        }

        float charged = 0f;
        float total = 0f;
        List<Entry> costs = new ArrayList<>();
        if (mSharedList == null)
            costs.addAll(((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries());
        else
            costs.addAll(mSharedList.getEntries());
        for (Entry entry : costs) {
            // total is the sum of all prices, and charged is the sum of checked entries
            // only. Example: 2.50 checked and 1.00 unchecked shows "2.50€ / 3.50€", using the
            // locale's decimal separator.
            total += entry.getPrice();
            if (entry.isChecked()) {
                charged += entry.getPrice();
            }
        }
        credits.setText(getActivity().getString(R.string.total_costs) + ": " + String.format(Locale.getDefault(), "%.2f", charged) + "\u20ac / " + String.format(Locale.getDefault(), "%.2f", total) + "\u20ac");
        credits.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //Cancel move mode if any
        if (mMoveActive) {
            Toast.makeText(getContext(), R.string.abort_move, Toast.LENGTH_SHORT).show();
            mMoveActive = false;
            mHighline = -1;
            mMovingEntry = null;
        }

        //show delete buttons depending on setting
        MenuItem delete_checked = menu.findItem(R.id.action_delete_checked);
        MenuItem delete_all = menu.findItem(R.id.action_delete_all);
        if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowDelete)
            delete_checked.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        else
            delete_checked.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        if (((MainActivity) getActivity()).mPrefsManager.mSettingsShowDeleteAll)
            delete_all.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        else
            delete_all.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        //Show sharing/unsharing option only on own list
        if (mSharedList == null) {
            menu.findItem(R.id.action_share).setVisible(true);
            menu.findItem(R.id.action_unshare).setVisible(((MainActivity) getActivity()).mShoppingLists.get(mList).isOnlineShared());
        } else {
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_unshare).setVisible(false);
        }


        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Cancel move mode if selected
        if (mMoveActive) {
            Toast.makeText(getContext(), R.string.abort_move, Toast.LENGTH_SHORT).show();
            mMoveActive = false;
            mHighline = -1;
            mMovingEntry = null;
        }

        //Handle menu selects
        switch (item.getItemId()) {
            case R.id.action_delete_all:
                actionDelete(true, ((MainActivity) getActivity()).mPrefsManager.mSettingsDeleteAll);
                break;
            case R.id.action_delete_checked:
                actionDelete(false, ((MainActivity) getActivity()).mPrefsManager.mSettingsDelete);
                break;
            case R.id.action_uncheck:
                actionUncheck();
                break;
            case R.id.action_sort:
                actionSort();
                refreshList();
                break;
            case R.id.action_send:
                actionSend(false);
                break;
            case R.id.action_send_whatsapp:
                actionSend(true);
                break;
            case R.id.action_share:
                actionShare();
                break;
            case R.id.action_unshare:
                actionUnshare();
                break;
            case R.id.action_help:
                actionHelp();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MainActivity.hideKeyboard(getActivity()); //Hide keyboard for access to the menu

        if (v.getId() == R.id.entry_listview) {
            //Select Entry on current position
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            //Save it to current Entry Variable
            mHighline = info.position;
            if (mSharedList == null)
                mMovingEntry = ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntryAt(mHighline);
            else
                mMovingEntry = mSharedList.getEntryAt(mHighline);

            //Set Context Menu
            mContextMenu = menu;

            //Create menu
            getActivity().getMenuInflater().inflate(R.menu.clickmenu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clickmenu_copy_to:
                copyMoveClickMenu(true, false);
                break;
            case R.id.clickmenu_copy_unchecked_to:
                copyMoveClickMenu(true, true);
                break;
            case R.id.clickmenu_move_to:
                copyMoveClickMenu(false, false);
                calculateCosts();
                break;
            case R.id.clickmenu_move_unchecked_to:
                copyMoveClickMenu(false, true);
                calculateCosts();
                break;
            case R.id.clickmenu_edit:
                improvedInput();
                break;
            case R.id.clickmenu_move:
                mMoveActive = true;
                Toast.makeText(getContext(), getString(R.string.hint_move), Toast.LENGTH_SHORT).show();

                break;

            case R.id.clickmenu_delete: //Delete entry
                if (mSharedList == null) {
                    // If the entry at mHighline is already gone, the exception is swallowed and
                    // the list is simply refreshed.
                    try {
                        addPendingEntrysWhenOfflineMode(((MainActivity) getActivity()).mShoppingLists.get(mList).getEntryAt(mHighline));
                        ((MainActivity) getActivity()).mShoppingLists.get(mList).removeEntryAt(mHighline); //Try to delete entry
                    } catch (Exception e) {
                        //Entry was already deleted
                    }
                } else
                    mSharedList.removeEntryAt(mHighline);
                mHighline = -1;

                refreshList();
                calculateCosts();
                break;
        }

        //So the check if a context menu is displayed on shared list does not hang
        mContextMenu = null;
        return true;
    }

    /**
     * Handles delete of the list containing entries
     *
     * @param all     If all entries should get deleted
     * @param confirm If a confirmation dialog should get the user
     */
    private void actionDelete(final boolean all, boolean confirm) {
        if (confirm) {
            String title = getString(R.string.delete_checked);
            String text = getString(R.string.text_delete_checked);
            if (all) { //For the correct confirm description
                title = getString(R.string.delete_all);
                text = getString(R.string.text_delete_all);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setMessage(text);
            builder.setNegativeButton(R.string.no, null);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    delete(all); //Delete it
                }
            });

            mAlertDialog = builder.create();
            mAlertDialog.show();
        } else
            delete(all); //Delete it
    }

    /**
     * Unchecks all entries
     */
    private void actionUncheck() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.uncheck_all);
        builder.setMessage(R.string.text_uncheck_all);
        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mSharedList == null) {
                    for (Entry entry : ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries()) {
                        if(entry.isChecked()) {
                            // On an own list, every entry being unchecked is also flagged, whether
                            // or not the app is offline.
                            entry.setWasAddedOffline(true);
                            entry.toggleChecked();
                        }
                    }
                } else {
                    for (Entry entry : mSharedList.getEntries()) {
                        if(entry.isChecked()) {
                            entry.toggleChecked();
                        }
                    }
                }
                refreshList();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Sends the current list to another app. The user gets asked at an intent (message service) selector.
     *
     * @param toWhatsApp If you want to send it to whatsapp specifically
     */
    private void actionSend(boolean toWhatsApp) {
        StringBuilder send = new StringBuilder(getString(R.string.send_title));
        send.append("\n");
        // Checked entries are marked when sending. By default " - bought" is appended. With the
        // flag set, the entry is wrapped as "~Milk~" instead.
        String checkedEnd = " - " + getString(R.string.bought);
        String checkedStart = "";
        if (toWhatsApp) {
            checkedStart = "~"; //Strikethrough start
            checkedEnd = "~"; //Strikethrough end
        }

        AShoppingList list = mSharedList == null ? ((MainActivity) getActivity()).mShoppingLists.get(mList) : mSharedList;

        for(int i = 0; i < list.entriesCount(); i++) {
            if(list.getEntryAt(i).isChecked())
                send.append(checkedStart).append(list.getEntryAt(i)).append(checkedEnd).append("\n");
            else
                send.append(list.getEntryAt(i)).append("\n");
        }

        //Create intent object
        Intent intent_send = Tools.createSendIntent(send.toString(), toWhatsApp);

        //Send intent
        try {
            // Without the flag a chooser is shown. With it, the intent is started directly, and a
            // failure means the target app is missing.
            if (toWhatsApp)
                startActivity(intent_send);
            else
                startActivity(Intent.createChooser(intent_send, getString(R.string.send_to)));
        } catch (Exception e) {
            if (toWhatsApp)
                Toast.makeText(getContext(), R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shares the current list with other users
     */
    private void actionShare() {
        //Check if any user object available
        if (!((MainActivity) getActivity()).mOnlineStuff.checkUser()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.not_signed_in);
            builder.setMessage(R.string.sharekey_offline_text);
            builder.setNegativeButton(R.string.no, null);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //If the user want to login after using the app in offline modus
                    ((MainActivity) getActivity()).mPrefsManager.setNewLogIn(getActivity());

                    //Reset everything by creating new activity from scratch
                    getActivity().recreate();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.create_share_link);
        builder.setMessage(R.string.loading_sharekey);
        builder.setCancelable(false); //The user can only click "Cancel"
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).mOnlineStuff.mSharedKeyCreatedListener = null;
                ((MainActivity) getActivity()).mAlertDialogCreate = null;
            }
        });

        ((MainActivity) getActivity()).mAlertDialogCreate = builder.create();
        ((MainActivity) getActivity()).mAlertDialogCreate.show();

        //Mark the list as shared and save it
        ((MainActivity) getActivity()).mShoppingLists.get(mList).setOnlineShared(true);
        ((MainActivity) getActivity()).mShoppingLists.get(mList).setmCategoriesString(((MainActivity) getActivity()).mPrefsManager.categoriesToString());
        ((MainActivity) getActivity()).mOnlineStuff.saveAList(((MainActivity) getActivity()).mShoppingLists.get(mList), true); //update server

        ((MainActivity) getActivity()).mOnlineStuff.mSharedKeyCreatedListener = (OnlineStuff.SharedKeyCreatedListener) getActivity();

        //Create the share link
        ((MainActivity) getActivity()).mOnlineStuff.createAShareLink(((MainActivity) getActivity()).mShoppingLists.get(mList));

        //Refresh fragment so the unshare gets possible
        ((MainActivity) getActivity()).replaceFragment(AMyListFragment.newInstance(mList, null), MainActivity.TAG_A_MY_LIST_FRAGMENT);
    }

    /**
     * Unshares the current list
     */
    private void actionUnshare() {
        if (!((MainActivity) getActivity()).mOnlineStuff.checkUser()) {
            Toast.makeText(getContext(), R.string.not_signed_in, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.unshare_list);
        builder.setMessage(R.string.text_unshare_list);
        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Unshare it in backend
                ((MainActivity) getActivity()).mOnlineStuff.unshareAList(((MainActivity) getActivity()).mShoppingLists.get(mList), mFirestoreDataChangedRegistration, getContext());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Creates the sort dialog for sort options
     */
    private void actionSort() {
        final List<String> spinnerSortModes = new ArrayList<>();
        spinnerSortModes.add(getString(R.string.sort_none));
        spinnerSortModes.add(getString(R.string.sort_alphabetical));
        spinnerSortModes.add(getString(R.string.sort_numeric));

        LayoutInflater inflater = getLayoutInflater(); //Getting layout
        final View dialogViewRoot = inflater.inflate(R.layout.sort_settings_dialog, null);
        final Switch sortCheckedSwitch = dialogViewRoot.findViewById(R.id.sortChecked_switch);
        final Switch sortCategories = dialogViewRoot.findViewById(R.id.sortCategories_switch);
        final Spinner sortSpinner = dialogViewRoot.findViewById(R.id.sortMode_spinner);

        if (mSharedList == null) {
            sortCheckedSwitch.setChecked(((MainActivity) getActivity()).mShoppingLists.get(mList).isSortCheckedToEnd());
            sortCategories.setChecked(((MainActivity) getActivity()).mShoppingLists.get(mList).isSortByCategories());
        } else {
            sortCheckedSwitch.setChecked(mSharedList.isSortCheckedToEnd());
            sortCategories.setChecked(mSharedList.isSortByCategories());
        }

        ArrayAdapter<String> sortSpinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerSortModes);
        sortSpinner.setAdapter(sortSpinnerAdapter);

        if (mSharedList == null)
            sortSpinner.setSelection(((MainActivity) getActivity()).mShoppingLists.get(mList).getSortMode());
        else
            sortSpinner.setSelection(mSharedList.getSortMode());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogViewRoot);
        builder.setTitle(R.string.sort);
        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Set new sort mode
                if (mSharedList == null) {
                    ((MainActivity) getActivity()).mShoppingLists.get(mList).setSortMode(sortSpinner.getSelectedItemPosition());
                    ((MainActivity) getActivity()).mShoppingLists.get(mList).setSortCheckedToEnd(sortCheckedSwitch.isChecked());
                    ((MainActivity) getActivity()).mShoppingLists.get(mList).setSortByCategories(sortCategories.isChecked());
                } else {
                    mSharedList.setSortMode(sortSpinner.getSelectedItemPosition());
                    mSharedList.setSortCheckedToEnd(sortCheckedSwitch.isChecked());
                    mSharedList.setSortByCategories(sortCategories.isChecked());
                }
                refreshList();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Shows the help dialog
     */
    private void actionHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.help);
        builder.setMessage(R.string.text_help);
        builder.setPositiveButton(R.string.ok, null);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Prepares the choose of an dialog to move or copy an entry or multiple entries.
     *
     * @param copy   If the entries should get copied
     * @param onlyUnchecked If all unchecked entries should be moved or just the highlighted one
     */
    private void copyMoveClickMenu(final boolean copy, final boolean onlyUnchecked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose_a_list);

        //Get all title from all lists
        List<String> items = new ArrayList<>();
        // The dialog item positions equal the indexes in mShoppingLists, and onClick relies on
        // that when it reads list_to_copy.
        for (AShoppingList list : ((MainActivity) getActivity()).mShoppingLists) {
            items.add(list.toStringTitle());
        }

        builder.setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int list_to_copy) { //list_to_copy is the list which clicked by user
                if (mSharedList == null) {
                    // Only own lists are compared with the target index. The chooser always lists
                    // own lists, so a shared list can be moved into any of them.
                    if (list_to_copy == mList) { //Don't do anything when moving to same list
                        Toast.makeText(getActivity(), getString(R.string.cant_move_on_same_list), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (!onlyUnchecked) { // move only one Entry
                    //Add a copy to the chosen list; only the copy is marked as added offline
                    AShoppingList targetList = ((MainActivity) getActivity()).mShoppingLists.get(list_to_copy);
                    targetList.addEntry(mMovingEntry);
                    targetList.getEntryAt(targetList.entriesCount() - 1).setWasAddedOffline(true);

                    //Delete old entry if moving
                    if (!copy) {
                        if (mSharedList == null) {
                            //Add to deleted offline
                            addPendingEntrysWhenOfflineMode(mMovingEntry);

                            ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries().remove(mMovingEntry);
                        } else {
                            mSharedList.getEntries().remove(mMovingEntry);
                        }
                    }
                } else { // move all unchecked Entrys
                    if (mSharedList == null) {
                        //Move all unchecked entries
                        for (Entry includeEntry : ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries()) {
                            //If entry is not checked
                            if (!includeEntry.isChecked()) {
                                // For own lists, each unchecked entry is copied field by field
                                // into a new Entry before it is added to the target list.
                                Entry new_entry = new Entry();
                                new_entry.setProduct(includeEntry.getProduct());
                                new_entry.setQuantity(includeEntry.getQuantity());
                                new_entry.setDecimalQuantity(includeEntry.getDecimalQuantity());
                                new_entry.setUnit(includeEntry.getUnit());
                                new_entry.setChecked(includeEntry.isChecked());
                                new_entry.setCategory(includeEntry.getCategory());
                                new_entry.setPrice(includeEntry.getPrice());
                                new_entry.setWasAddedOffline(true);
                                ((MainActivity) getActivity()).mShoppingLists.get(list_to_copy).addEntry(new_entry);
                            }
                        }

                        //Delete old entry if necessary
                        if (!copy) {
                            // Iterator.remove is used so entries can be deleted during the walk
                            // without a ConcurrentModificationException. Each one is queued for
                            // server deletion first.
                            for (Iterator<Entry> iterator = ((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries().iterator(); iterator.hasNext(); ) {
                                Entry in = iterator.next();
                                if (!in.isChecked()) {
                                    //Delete entry
                                    addPendingEntrysWhenOfflineMode(in);
                                    iterator.remove();
                                }
                            }
                        }
                    } else {
                        //Move all unchecked entries to another local list
                        for (Entry includeEntry : mSharedList.getEntries()) {
                            //If entry is not checked
                            if (!includeEntry.isChecked()) {
                                ((MainActivity) getActivity()).mShoppingLists.get(list_to_copy).addEntry(includeEntry);
                            }
                        }

                        //Delete old entry if necessary
                        if (!copy) {
                            for (Iterator<Entry> iterator = mSharedList.getEntries().iterator(); iterator.hasNext(); ) {
                                Entry entry_iterator = iterator.next();
                                if (!entry_iterator.isChecked()) {
                                    //Delete entry
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }

                // Clean up as his work is done
                refreshList();
                calculateCosts();
                mMovingEntry = null;
                mHighline = -1;
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMovingEntry = null;
                mHighline = -1;
            }
        });

        //Show dialog
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Deletes elements from list. Supports deleting all or only entries marked as checked
     *
     * @param all If all entries should get deleted or only checked entries
     */
    private void delete(boolean all) {
        if (all) {
            //Clean up entries
            if (mSharedList == null) {
                // The entries must be queued before deleteEntries runs, since they are no longer
                // in the list afterwards.
                addPendingEntrysWhenOfflineMode(((MainActivity) getActivity()).mShoppingLists.get(mList).getEntries());
                ((MainActivity) getActivity()).mShoppingLists.get(mList).deleteEntries();
            } else
                mSharedList.deleteEntries();
        } else {
            //Deleting entry by entry
            if (mSharedList == null) {
                // Walks backwards, so removing index i does not shift the entries still to be
                // visited. Example: with checked entries at 1 and 2, removing 2 first leaves 1 in
                // place.
                for (int i = ((MainActivity) getActivity()).mShoppingLists.get(mList).entriesCount() - 1; i >= 0; i--) {
                    if (((MainActivity) getActivity()).mShoppingLists.get(mList).getEntryAt(i).isChecked()) {
                        //Delete entry
                        addPendingEntrysWhenOfflineMode(((MainActivity) getActivity()).mShoppingLists.get(mList).getEntryAt(i));
                        ((MainActivity) getActivity()).mShoppingLists.get(mList).removeEntryAt(i);
                    }
                }
            } else {
                for (int i = mSharedList.entriesCount() - 1; i >= 0; i--) {
                    if (mSharedList.getEntryAt(i).isChecked()) {
                        mSharedList.removeEntryAt(i);
                    }
                }
            }
        }
        refreshList();
        calculateCosts();
    }

    /**
     * Sorts the given list in place according to the sort mode of the current list
     *
     * @param entries_category The entries which should get sorted
     * @return The same list, sorted
     */
    private List<Entry> sortFunction(List<Entry> entries_category)
    {
        int sort_mode = mSharedList == null ? ((MainActivity) getActivity()).mShoppingLists.get(mList).getSortMode() : mSharedList.getSortMode();
        // Sort mode numbers follow the spinner order built in actionSort: 0 none, 1 alphabetical,
        // 2 numeric. Any other value leaves the order unchanged. Collections.sort is stable, so
        // equal names keep their previous relative order.
        switch (sort_mode) {
            case 1: //Alphabetical
                Collections.sort(entries_category, new Comparator<Entry>() {
                    @Override
                    public int compare(Entry o1, Entry o2) {
                        return o1.getProduct().compareToIgnoreCase(o2.getProduct());
                    }
                });
                break;
            case 2: //Numeric
                //Sort entries by exchanging them
                int k = 0;
                // Exchange sort, ascending by decimal quantity, O(n²) and not stable. Example with
                // quantities [3, 1, 2]: k=0 swaps to [1, 3, 2]; k=1 swaps to [1, 2, 3].
                while (k < entries_category.size() - 1) // -1, because if all other entries are sorted, its sorted...
                {
                    int j = k + 1;

                    while (j < entries_category.size()) {
                        if (entries_category.get(k).getDecimalQuantity() > entries_category.get(j).getDecimalQuantity()) {
                            Entry tempo = entries_category.get(k);
                            entries_category.set(k, entries_category.get(j));
                            entries_category.set(j, tempo);
                        }
                        j++;
                    }
                    k++;
                }
                break;
            default:
                //Entries stay where they are
                break;
        }
        return entries_category;
    }

    /**
     * Add a entry to the pending entrys list for usage the online deletion process in offline mode
     * @param entry The entry which was deleted
     */
    private void addPendingEntrysWhenOfflineMode(Entry entry) {
        // Only own lists in offline mode record deletions. Shared lists and online deletions go
        // straight through saving.
        if((mSharedList == null && ((MainActivity) getActivity()).mOnlineStuff.mIsOffline)) {
            ((MainActivity) getActivity()).mShoppingLists.get(mList).addPendingOnlineDelete(entry);
        }
    }

    /**
     * Add a entry to the pending entrys list for usage the online deletion process in offline mode
     * @param entries The entries which was deleted
     */
    private void addPendingEntrysWhenOfflineMode(List<Entry> entries) {
        if((mSharedList == null && ((MainActivity) getActivity()).mOnlineStuff.mIsOffline)) {
            for(Entry entry : entries) {
                ((MainActivity) getActivity()).mShoppingLists.get(mList).addPendingOnlineDelete(entry);
            }
        }
    }

    /**
     * Called as the user gets online again to reload the last active list once.
     */
    @Override
    public void onOnline() {
        ((MainActivity) getActivity()).mOnlineStuff.mOnOnlineStatChangedListener = null;

        //Save last active list
        ((MainActivity) getActivity()).mPrefsManager.setLastActiveUserList(mList, getActivity());

        ((MainActivity) getActivity()).deleteAllButNot(""); //Close all
        ((MainActivity) getActivity()).replaceFragment(AMyListFragment.newInstance(((MainActivity) getActivity()).mPrefsManager.getLastActiveUserList((MainActivity) getActivity()), null), MainActivity.TAG_A_MY_LIST_FRAGMENT);
    }

    @Override
    public void onOffline() {
        // Going offline only ends the loading screen, which also shows the offline notice.
        toggleLoadingListScreen(false);
    }

    /**
     * Forgets the stored context menu as soon as it is closed
     */
    void onContextMenuClosed(){
        // Clearing this stops the snapshot listener from closing, or reporting on, a menu the user
        // has already dismissed.
        mContextMenu = null;
    }
}
