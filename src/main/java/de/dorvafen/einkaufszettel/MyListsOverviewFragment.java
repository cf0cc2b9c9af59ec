/*
 * Shows the activity's shopping lists in a list view. A tap opens a list through the listener, a
 * button adds a list through a name dialog, and a context menu deletes, renames or arms a move.
 * mHighline is set when the context menu opens and is used by the menu actions. After a move arms,
 * the next tap reinserts that list at the tapped row. onStart sorts the lists by stored sort
 * position and then renumbers them 0 to n-1, so the positions stay contiguous and persist the
 * order set by moves and additions.
 */
package de.dorvafen.einkaufszettel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import de.dorvafen.einkaufszettel.mylibs.Tools;

import java.util.ArrayList;

/**
 * Show all shopping lists
 */
public class MyListsOverviewFragment extends Fragment {

    private ListView mListView;
    private ArrayAdapter mAdapter;
    private MyListsOverviewFragmentListener mListener;
    /**
     * Index of the row whose context menu was opened last, -1 after a delete or rename finishes.
     */
    private int mHighline = -1;
    /**
     * Set by the context menu's move item; while true, the next tap moves the list at mHighline
     * instead of opening a list.
     */
    private boolean mMoveActive = false;
    private AlertDialog mAlertDialog;

    /**
     * The adapter wraps the activity's own list, so adding, removing or reordering it and then
     * calling notifyDataSetChanged shows the changes.
     */
    private void setAdapter() {
        mAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                ((MainActivity) getActivity()).mShoppingLists);
        mListView.setAdapter(mAdapter);
    }

    private void setAddButton() {
        // Add list button
        getView().findViewById(R.id.btn_new_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the dialog for the new list name
                View dialogView = getLayoutInflater().inflate(R.layout.edit_list_dialog, null);
                final EditText listNameText = dialogView.findViewById(R.id.edit_list_name_editText);

                // Build the dialog and show it
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(dialogView);
                builder.setTitle(R.string.new_list);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newListName = Tools.checkName(listNameText.getText().toString());

                        if (newListName.isEmpty()) {
                            Toast.makeText(getContext(), R.string.error_empty,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        AShoppingList list = new AShoppingList("Not Set", newListName, new ArrayList<Entry>());
                        // The size is read before adding, so the sort position exceeds every
                        // renumbered one. For example, with three lists at 0 to 2 the new one gets
                        // 4, so it sorts last and becomes 3 at the next renumbering.
                        list.setmSortPos(((MainActivity) getActivity()).mShoppingLists.size() + 1);
                        ((MainActivity) getActivity()).mShoppingLists.add(
                               list);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                mAlertDialog = builder.create();
                // Asks for the keyboard to show with the dialog, and the focus request after show
                // puts typing straight into the name field.
                mAlertDialog.getWindow()
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                mAlertDialog.show();
                listNameText.requestFocus();
            }
        });
    }

    private void setOnListClick() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens a list when no move is pending; the activity receives the tapped index.
                if (!mMoveActive) {
                    // open the clicked list
                    mListener.onListClick(position);
                } else {
                    // switch the lists
                    AShoppingList listNew = ((MainActivity) getActivity()).mShoppingLists.get(mHighline);
                    ((MainActivity) getActivity()).mShoppingLists.remove(listNew);
                    ((MainActivity) getActivity()).mShoppingLists.add(position, listNew);

                    // do it visible as well
                    mMoveActive = false;
                    mAdapter.notifyDataSetChanged();
                    // Writes the new index order back as sort positions so the next sort in
                    // onStart keeps this order. Removing first shifts the later rows up, so with
                    // mHighline 1 and a tap on row 3 the moved list lands at index 3 of the new
                    // order.
                    setPositions();
                }
            }
        });
    }

    /**
     * Bubble sort with at most one pass per list, stopping early after a pass without swaps. The
     * comparison is strict, so lists with equal positions keep their relative order.
     */
    private void sortLists() {
        // Bubble sort by the lists' sort positions
        boolean swapped = true;
        int counter = 0;
        int listLen = ((MainActivity) getActivity()).mShoppingLists.size();
        while (swapped && counter < listLen) {
            counter++;
            swapped = false;
            for (int i = 0; i < listLen - 1; i++) {
                if (((MainActivity) getActivity()).mShoppingLists.get(i).getmSortPos()
                        > ((MainActivity) getActivity()).mShoppingLists.get(i + 1).getmSortPos()) {
                    swapped = true;
                    AShoppingList temp = ((MainActivity) getActivity()).mShoppingLists.get(i);
                    ((MainActivity) getActivity()).mShoppingLists
                            .set(i, ((MainActivity) getActivity()).mShoppingLists.get(i + 1));
                    ((MainActivity) getActivity()).mShoppingLists.set(i + 1, temp);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Renumbers every list from its current index, turning gaps or duplicates into 0 to n-1.
     */
    private void setPositions() {
        int listCount = ((MainActivity) getActivity()).mShoppingLists.size();
        for (int i = 0; i < listCount; i++) {
            ((MainActivity) getActivity()).mShoppingLists.get(i).setmSortPos(i);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach and set again in onStart, so taps only reach the activity while
        // attached.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_lists_overview, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();



        // The cast doubles as the listener assignment, which requires MainActivity to implement
        // MyListsOverviewFragmentListener.
        mListener = (MainActivity) getActivity();

        ((MainActivity)getActivity()).mAndy.handleBannerVisibility();
        ((MainActivity)getActivity()).mToolbar.setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        getActivity().setTitle(R.string.my_lists);

        mListView = getView().findViewById(R.id.listView_my_lists);
        registerForContextMenu(mListView);
        setAdapter();
        setOnListClick();
        setAddButton();

        // Sorting must come before renumbering, otherwise the stored positions would just copy the
        // unsorted order.
        sortLists();
        setPositions();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the list view gets this menu; the pressed row is remembered for the item handlers
        // below.
        if (v.getId() == R.id.listView_my_lists) {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            mHighline = info.position;
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.clickmenu_lists, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clickmenu_list_delete:
                // Delete the shopping list
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.delete_list);
                builder.setMessage(R.string.text_delete_list);
                builder.setNegativeButton(R.string.no, null);
                // The list is removed online before it is removed locally, both looked up through
                // mHighline when the user confirms.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).mOnlineStuff.deleteAList(((MainActivity) getActivity()).mShoppingLists.get(mHighline));
                        ((MainActivity) getActivity()).mShoppingLists.remove(mHighline);
                        mAdapter.notifyDataSetChanged();
                        mHighline = -1;
                        // A pending move is dropped because the indexes have shifted.
                        mMoveActive = false;
                    }
                });

                builder.create().show();

                break;
            case R.id.clickmenu_list_edit:
                // Show the edit dialog and set the old text
                View view = getLayoutInflater().inflate(R.layout.edit_list_dialog, null);
                final EditText listNameText = view.findViewById(R.id.edit_list_name_editText);
                // Prefills the dialog with the current title of the row chosen through the context
                // menu.
                listNameText.setText(((MainActivity) getActivity()).mShoppingLists.get(mHighline).getTitle());

                // Build the dialog and show it
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                builder2.setView(view);
                builder2.setTitle(R.string.edit);
                builder2.setNegativeButton(R.string.cancel, null);
                builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface itDialogInterface, int id) {
                        String newListName = Tools.checkName(listNameText.getText().toString());

                        // An empty checked name shows a toast and leaves the title and mHighline
                        // unchanged.
                        if (newListName.isEmpty()) {
                            Toast.makeText(getContext(), R.string.error_empty,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ((MainActivity) getActivity()).mShoppingLists.get(mHighline).setTitle(newListName);
                        ((MainActivity) getActivity()).mShoppingLists.get(mHighline).setOnlineChange();

                        mAdapter.notifyDataSetChanged();

                        mHighline = -1;
                        mMoveActive = false;
                    }
                });

                builder2.create().show();

                break;
            case R.id.clickmenu_list_move:
                // Only arms move mode; mHighline keeps the row chosen by the context menu until
                // the next tap moves it.
                mMoveActive = true;
                Toast.makeText(getContext(), getString(R.string.hint_move), Toast.LENGTH_SHORT).show();
                break;
        }
        // Every menu selection is reported as handled.
        return true;
    }

    /**
     * Callback through which the activity opens the list at the tapped index.
     */
    interface MyListsOverviewFragmentListener {
        void onListClick(int pos);
    }
}
