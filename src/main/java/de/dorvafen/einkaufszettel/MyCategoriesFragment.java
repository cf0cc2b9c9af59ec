/*
 * Lists the category names held by the activity's preferences manager, renames a category through
 * a dialog on a tap, and swaps two categories when a long press is followed by a tap. The
 * long-press listener records the pressed index and arms move mode, and the next tap consumes that
 * state. That tap swaps the two names, renumbers the category of every entry in all shopping
 * lists, saves locally and online, then disarms. onPause cancels any open edit dialog and drops a
 * pending move, and onStart rebuilds the adapter each time the fragment starts.
 */
package de.dorvafen.einkaufszettel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.dorvafen.einkaufszettel.mylibs.Tools;

/**
 * Show my categories in this fragment
 */
public class MyCategoriesFragment extends Fragment {

    ListView listView;
    /**
     * Move mode flag, set by a long press and cleared after the swapping tap or on pause; it
     * decides whether a tap swaps or edits.
     */
    boolean moveActive = false;
    /**
     * Index chosen by the long press, -1 while no move is pending.
     */
    int clickedOne = -1;
    /**
     * Index of the tap that completes a move, reset to -1 once the swap is done.
     */
    int newOne = -1;
    ArrayAdapter adapter;

    /**
     * Keeps the latest edit dialog so onPause can cancel it.
     */
    private AlertDialog mDialog;

    @Override
    public void onPause() {
        super.onPause();
        // Closes the edit dialog when the fragment pauses so its OK button cannot act later.
        if (mDialog != null) mDialog.cancel();

        // Dropping the pending move here means a long press made before leaving the screen is not
        // completed by a later tap.
        moveActive = false;
        clickedOne = -1;
        newOne = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_categories, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity)getActivity()).mAndy.handleBannerVisibility();
        ((MainActivity)getActivity()).mToolbar.setVisibility(View.VISIBLE);
        getActivity().setTitle(R.string.my_categories);

        // Show all categories in the list
        listView = getActivity().findViewById(R.id.listview_categories);
        adapter =
                new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,
                        ((MainActivity) getActivity()).mPrefsManager.getCategoryNames());
        listView.setAdapter(adapter);



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A tap only swaps after a long press has set clickedOne; otherwise the else
                // branch opens the rename dialog.
                if (moveActive) {
                    newOne = position;

                    // Swaps the two names through a temporary, so tapping the same row that was
                    // long-pressed leaves the order unchanged.
                    String tempS = ((MainActivity)getActivity()).mPrefsManager.getCategoryNames().get(newOne);
                    ((MainActivity)getActivity()).mPrefsManager.getCategoryNames().set(newOne, ((MainActivity)getActivity()).mPrefsManager.getCategoryNames().get(clickedOne));
                    ((MainActivity)getActivity()).mPrefsManager.getCategoryNames().set(clickedOne, tempS);

                    // Entries store their category as list position plus 2, so each number is
                    // swapped to match the new name order; for example, swapping positions 0 and 3
                    // turns category 2 into 5 and 5 into 2, and the else-if keeps one entry from
                    // being swapped twice.
                    for (AShoppingList list : ((MainActivity)getActivity()).mShoppingLists) {
                        for (Entry e : list.getEntries()) {
                            if (e.getCategory() == clickedOne + 2) {
                                e.setCategory(newOne + 2);
                            }
                            else if (e.getCategory() == newOne + 2) {
                                e.setCategory(clickedOne + 2);
                            }
                        }
                        // Every list is flagged as changed, and lists shared online also get the
                        // re-serialized category string so other users see the new order.
                        list.setOnlineChange();
                        if (list.isOnlineShared()) {
                            list.setmCategoriesString(((MainActivity)getActivity()).mPrefsManager.categoriesToString());
                        }
                    }

                    ((MainActivity)getActivity()).mPrefsManager.save((MainActivity)getActivity());
                    ((MainActivity)getActivity()).mOnlineStuff.saveOnline(
                            ((MainActivity)getActivity()).mPrefsManager,
                            ((MainActivity)getActivity()).mShoppingLists,
                            getContext()
                    );

                    // Disarms move mode so the next tap edits again.
                    moveActive = false;
                    clickedOne = -1;
                    newOne = -1;

                    // Redraws the rows so the swapped names appear.
                    adapter.notifyDataSetChanged();
                    // swap
                }
                else {
                    // Show the edit dialog and set the old text
                    View dialogView =
                            getLayoutInflater().inflate(R.layout.edit_category_dialog, null);
                    final EditText categoryText =
                            dialogView.findViewById(R.id.edit_category_name_editText);
                    // Prefills the field with the current name of the tapped row.
                    categoryText
                            .setText(((MainActivity) getActivity()).mPrefsManager.getCategoryNames().get(
                                    position));

                    // Build the dialog and show it
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setView(dialogView);
                    builder.setTitle(R.string.edit);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newCategoryName =
                                    Tools.checkName(categoryText.getText().toString());

                            // Tools.checkName returns an empty string here for input that is
                            // rejected or blank; a toast is shown and no name is changed.
                            if (newCategoryName.isEmpty()) {
                                Toast.makeText(getContext(), R.string.error_empty,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ((MainActivity) getActivity()).mPrefsManager
                                    .setCategoryNameAt(position, newCategoryName);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    mDialog = builder.create();
                    mDialog.show();
                }

            }
        });

        // Long press arms move mode for the pressed row, and the next tap picks the row to swap
        // with.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(getContext(), getString(R.string.hint_move), Toast.LENGTH_SHORT).show();
                moveActive = true;
                clickedOne = position;

                // Returning true consumes the long press so no item click follows from the same
                // gesture.
                return true;
            }
        });
    }
}
