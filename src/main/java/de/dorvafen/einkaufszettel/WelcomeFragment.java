/*
 * Welcome screen that offers online or offline use of the app. On each start it disables the
 * banner, hides the toolbar and locks the drawer closed, then wires two buttons. The online button
 * replaces the current fragment with LoginFragment and calls deleteAllButNot with the login tag.
 * The offline button recreates the activity.
 */
package de.dorvafen.einkaufszettel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)getActivity()).mAndy.disableBanner();

        // Toolbar
        ((MainActivity)getActivity()).mToolbar.setVisibility(View.GONE);
        // Lock sidebar
        ((MainActivity)getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getView().findViewById(R.id.btn_welcome_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).replaceFragment(new LoginFragment(), MainActivity.TAG_LOGIN_FRAGMENT);
                ((MainActivity)getActivity()).deleteAllButNot(MainActivity.TAG_LOGIN_FRAGMENT);
            }
        });

        getView().findViewById(R.id.btn_welcome_offline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the activity through its lifecycle instead of replacing a fragment from
                // here.
                getActivity().recreate();
            }
        });
    }
}
