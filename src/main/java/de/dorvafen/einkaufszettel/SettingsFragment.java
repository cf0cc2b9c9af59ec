/*
 * Settings screen that seeds switches and a theme spinner from MainActivity's PrefsManager and
 * copies them back when either apply button is pressed. The values are then saved locally and
 * online, and the activity is recreated so the new theme takes effect. Before recreating,
 * returnToNormalView records a pending recreation: normalView false for the apply button, true for
 * the apply-and-back button.
 */
package de.dorvafen.einkaufszettel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {

    private Switch deleteSwitch;
    private Switch deleteAllSwitch;
    private Switch closeAfterInputSwitch;
    private Switch onlyImprovedInputSwitch;
    private Switch showCategoriesSwitch;
    private Switch showDeleteSwitch;
    private Switch showDeleteAllSwitch;
    private Switch showPriceSwitch;
    private Switch showLockedEntriesSwitch;
    private Switch startAtOverviewSwitch;
    /**
     * Position p stands for theme p + 1, in the order onCreate builds the themes list.
     */
    private Spinner themeSpinner;

    private List<String> themes;

    /**
     * Runs on each onStart, so the switches are re-seeded from PrefsManager every time and
     * unapplied changes are dropped. getView is non-null by then because onCreateView has already
     * run.
     */
    private void setElements(){
        View view = getView();

        closeAfterInputSwitch = view.findViewById(R.id.stayInInputSwitch);
        deleteSwitch = view.findViewById(R.id.deleteSwitch);
        deleteAllSwitch = view.findViewById(R.id.deleteAllSwitch);
        showCategoriesSwitch = view.findViewById(R.id.showCategoriesSwitch);
        showDeleteSwitch = view.findViewById(R.id.deleteBarSwitch);
        showDeleteAllSwitch = view.findViewById(R.id.deleteAllBarSwitch);
        onlyImprovedInputSwitch = view.findViewById(R.id.onlyImprovedSwitch);
        showPriceSwitch = view.findViewById(R.id.showPriceSwitch);
        showLockedEntriesSwitch = view.findViewById(R.id.showLockedEntriesSwitch);
        startAtOverviewSwitch = view.findViewById(R.id.startAtOverviewSwitch);
        themeSpinner = view.findViewById(R.id.theme_spinner);

        closeAfterInputSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsCloseAfterInput);
        deleteSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsDelete);
        deleteAllSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsDeleteAll);
        showCategoriesSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsShowCategories);
        showDeleteSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsShowDelete);
        showDeleteAllSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsShowDeleteAll);
        onlyImprovedInputSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsOnlyImprovedInput);
        showPriceSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsShowPrice);
        showLockedEntriesSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsShowLockedEntries);
        startAtOverviewSwitch.setChecked(((MainActivity)getActivity()).mPrefsManager.mSettingsStartAtOverview);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, themes);
        themeSpinner.setAdapter(spinnerArrayAdapter);
        // The default theme 3 selects position 2, the third name in themes.
        themeSpinner.setSelection(((MainActivity)getActivity()).mPrefsManager.mSettingsTheme - 1);

        // Writes the theme into PrefsManager as soon as a position is picked, even without an
        // apply click; it reaches storage only when save runs.
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity)getActivity()).mPrefsManager.mSettingsTheme =
                        themeSpinner.getSelectedItemPosition() + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });
    }

    /**
     * Fills PrefsManager fields in memory only; nothing is stored until save, so this must run
     * before save.
     */
    private void apply(){
        ((MainActivity)getActivity()).mPrefsManager.mSettingsCloseAfterInput =
                closeAfterInputSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsDelete = deleteSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsDeleteAll = deleteAllSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsShowCategories = showCategoriesSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsShowDelete = showDeleteSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsShowDeleteAll = showDeleteAllSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsOnlyImprovedInput = onlyImprovedInputSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsShowPrice = showPriceSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsShowLockedEntries = showLockedEntriesSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsStartAtOverview = startAtOverviewSwitch.isChecked();
        ((MainActivity)getActivity()).mPrefsManager.mSettingsTheme =
                themeSpinner.getSelectedItemPosition() + 1;
    }

    private void setApplyButton(){
        Button applyButton = getView().findViewById(R.id.settingsApply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            // Order matters: fields are filled, the pending recreation is recorded with normalView
            // false so a later returnToNormalView call with use true returns 3, then both saves
            // run.
            @Override
            public void onClick(View v) {

                // prevent repeated clicks
                v.setClickable(false);

                // apply changes
                apply();

                // mark recreation for theme change
                ((MainActivity)getActivity()).mPrefsManager.returnToNormalView(getActivity(),
                        false, false);

                // save prefs to local device and online
                ((MainActivity)getActivity()).mPrefsManager.save((MainActivity) getActivity());
                ((MainActivity)getActivity()).mOnlineStuff.saveSettings(((MainActivity)getActivity()).mPrefsManager, getContext());

                // Goes last because it rebuilds the activity, and this fragment with it.
                getActivity().recreate();
            }
        });
    }

    private void setApplyBackButton(){
        Button applyBack = getView().findViewById(R.id.settingsApplyBack);

        // Same sequence as the apply button, except normalView true makes the later
        // returnToNormalView call return 2.
        applyBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // prevent repeated clicks
                v.setClickable(false);

                // apply changes
                apply();

                // mark recreation for theme change, returning to normal view
                ((MainActivity)getActivity()).mPrefsManager.returnToNormalView(getActivity(),
                        true, false);

                // save prefs to local device and online
                ((MainActivity)getActivity()).mPrefsManager.save((MainActivity) getActivity());
                ((MainActivity)getActivity()).mOnlineStuff.saveSettings(((MainActivity)getActivity()).mPrefsManager, getContext());

                getActivity().recreate();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.settings);

        // The order of these names fixes which theme number each spinner position writes.
        themes = new ArrayList<>();
        themes.add(getString(R.string.dark));
        themes.add(getString(R.string.yellow));
        themes.add(getString(R.string.green));
        themes.add(getString(R.string.red));
        themes.add(getString(R.string.blue));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onStart() {
        // The view exists at this point, so binding and click listeners are set here, and again on
        // every start.
        super.onStart();

        // activity
        ((MainActivity)getActivity()).mAndy.handleBannerVisibility();
        ((MainActivity)getActivity()).mToolbar.setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // elements
        setElements();

        // clicks
        setApplyButton();
        setApplyBackButton();
    }
}
