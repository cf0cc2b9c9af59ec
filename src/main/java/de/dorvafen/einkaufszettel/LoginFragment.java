/*
 * Runs FirebaseUI sign-in on the loading layout, with the offline button hidden and the banner,
 * toolbar and drawer turned off, and reports the outcome to the host activity through
 * LoginFragmentListener. If OnlineStuff.checkUser says the user is already signed in, it reports
 * success at once. Otherwise it launches the sign-in screen at most once per fragment instance,
 * guarded by mOnlyOnes. onActivityResult maps the result to (0, true) on success, (999, false)
 * when no response comes back, or FirebaseUI's error code with false.
 */
package de.dorvafen.einkaufszettel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;

public class LoginFragment extends Fragment {

    /**
     * Request code that lets onActivityResult pick out the sign-in result.
     */
    private static final int RC_SIGN_IN = 123;
    private LoginFragmentListener mListener;
    /**
     * Set once the sign-in intent has been launched, so a later onStart does not open it again.
     */
    private boolean mOnlyOnes = false;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LoginFragmentListener, or this cast throws
        // ClassCastException.
        mListener = (LoginFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_loading, container, false);

        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();
        final Button offlineButton = getView().findViewById(R.id.loading_fragment_offline_button);
        offlineButton.setVisibility(View.GONE);
        //Disable certain GUI stuff
        ((MainActivity)getActivity()).mAndy.disableBanner();
        ((MainActivity)getActivity()).mToolbar.setVisibility(View.GONE);
        ((MainActivity)getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        if(((MainActivity)getActivity()).mOnlineStuff.checkUser()){ //User is reported as signed in:
            mListener.onLoginFragmentListener(0, true);
        }else{
            // When the sign-in screen has already been launched, onStart does nothing more; the
            // outcome arrives through onActivityResult.
            if(mOnlyOnes){

            }else{
                // The providers come from OnlineStuff.mProviders, Smart Lock is turned off, and
                // the two URLs are passed as the terms of service and privacy policy links.
                startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().
                        setAvailableProviders(OnlineStuff.mProviders).
                        setTosAndPrivacyPolicyUrls("https://www.listapp.example/apps/ourlist/agb", "https://www.listapp.example/apps/ourlist/datenschutzerkl%C3%A4rung").
                        setIsSmartLockEnabled(false).build(), RC_SIGN_IN);
                mOnlyOnes = true;
            }
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Cleared so the fragment does not keep a reference to the activity after detaching.
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            IdpResponse idpResponse = IdpResponse.fromResultIntent(data);

            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in, no error code
                mListener.onLoginFragmentListener(0, true);
            } else {
                // A null response means the flow ended without one, such as by pressing back; 999
                // marks that case for the listener.
                if(idpResponse == null){ //User pressed back:
                    mListener.onLoginFragmentListener(999, false);
                }else{
                    // Any other failure passes on FirebaseUI's own error code.
                    mListener.onLoginFragmentListener(idpResponse.getError().getErrorCode(), false);
                }

            }
        }
    }

    interface LoginFragmentListener{
        void onLoginFragmentListener(int errorCode, boolean signedIn);
    }
}
