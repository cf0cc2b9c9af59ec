/*
 * Shows the account screen in one of two panels, chosen in onStart from the sign-in check on the
 * activity's shared OnlineStuff. The offline panel's button waits one second, records a new log-in
 * in the preferences manager and recreates the activity. The online panel offers sign-out and
 * account deletion, each behind confirmation dialogs. Sign-out registers this fragment as
 * OnlineStuff's sign-out listener before calling signOut, and onSignOutDone then finishes the job.
 * Deletion first re-authenticates through Google or with a password and only then asks OnlineStuff
 * to delete the account.
 */
package de.dorvafen.einkaufszettel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends Fragment implements OnlineStuff.OnSignOutListener {
    /**
     * Holds whichever dialog this fragment showed last. Every flow overwrites it, and onPause and
     * onSignOutDone dismiss the one stored here.
     */
    private AlertDialog mAlertDialog;

    /**
     * Assumes the view exists and the host is MainActivity. It fills in the user name and wires
     * both buttons each time onStart picks this panel.
     */
    private void online() {
        LinearLayout onlineLayout = getView().findViewById(R.id.account_online);
        onlineLayout.setVisibility(View.VISIBLE);
        TextView textView = getView().findViewById(R.id.account_username_tv);
        textView.setText(((MainActivity) getActivity()).mOnlineStuff.getUserName());
        setSignOutButton();
        setDeleteButton();
    }

    private void setSignOutButton() {
        Button button = getView().findViewById(R.id.account_logout_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first dialog only asks for confirmation; No closes it without doing
                // anything.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.signout);
                builder.setMessage(R.string.text_signout);
                builder.setNegativeButton(R.string.no, null);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A second, non-cancelable dialog replaces the confirmation while sign-out
                        // runs, so the back key cannot close it.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                        builder2.setTitle(R.string.signout);
                        builder2.setMessage(R.string.please_wait);
                        builder2.setCancelable(false);
                        // Cancel clears the listener reference that is set below; the signOut call
                        // itself is not stopped here.
                        builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog2, int which2) {
                                ((MainActivity) getActivity()).mOnlineStuff.mOnSignOutListener = null;
                            }
                        });
                        // The wait dialog is stored before the listener is registered and signOut
                        // is called, so onSignOutDone dismisses this dialog.
                        mAlertDialog = builder2.create();
                        mAlertDialog.show();
                        ((MainActivity) getActivity()).mOnlineStuff.mOnSignOutListener = AccountFragment.this;
                        ((MainActivity) getActivity()).mOnlineStuff.signOut((MainActivity) getActivity());
                    }
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });
    }

    private void setDeleteButton() {
        Button button = getView().findViewById(R.id.account_delete_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion also asks for confirmation first; No does nothing.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                builder1.setTitle(R.string.delete_account);
                builder1.setMessage(R.string.text_delete_account);
                builder1.setNegativeButton(R.string.no, null);
                builder1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-authenticate before deleting: via Google if linked, otherwise by password.
                        List<String> loginTypes = new ArrayList<>();
                        // Gathers the provider IDs linked to the signed-in user so that the
                        // re-authentication method can be picked.
                        for (UserInfo user : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
                            loginTypes.add(user.getProviderId());
                        }
                        if (loginTypes.contains(GoogleAuthProvider.PROVIDER_ID)) {
                            // Uses the ID token of the last Google account signed in on this
                            // device. A failed re-authentication shows a log-in-again message
                            // instead of deleting the account.
                            String idToken = GoogleSignIn.getLastSignedInAccount(getActivity()).getIdToken();
                            AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
                            FirebaseAuth.getInstance().getCurrentUser().reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        ((MainActivity) getActivity()).mOnlineStuff.deleteAccount((MainActivity) getActivity());
                                        // The return keeps the log-in-again toast for the failure
                                        // case only.
                                        return;
                                    }
                                    Toast.makeText(getContext(), R.string.please_log_in_again, Toast.LENGTH_LONG).show();
                                }
                            });
                            // Google-linked accounts never reach the password dialog.
                            return;
                        }
                        // Password path: a dialog built from reauth_dialog asks for the password
                        // and re-authenticates with the account's email.
                        View reAuthView = getActivity().getLayoutInflater().inflate(R.layout.reauth_dialog, null);
                        final EditText passwordEditText = reAuthView.findViewById(R.id.reauth_password_editText);
                        AlertDialog.Builder passwordBuilder = new AlertDialog.Builder(getContext());
                        passwordBuilder.setView(reAuthView);
                        passwordBuilder.setTitle(R.string.enter_password);
                        passwordBuilder.setNegativeButton(R.string.cancel, null);
                        // The forgot-password button only shows an explanatory toast; no reset
                        // request is sent from here.
                        passwordBuilder.setNeutralButton(R.string.forgot_password, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog2, int which2) {
                                Toast.makeText(getContext(), R.string.text_forgot_password, Toast.LENGTH_LONG).show();
                            }
                        });
                        passwordBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog2, int which2) {
                                String password = passwordEditText.getText().toString();
                                // An empty password is rejected before any reauthenticate call.
                                if (password.isEmpty()) {
                                    Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                // Deletion runs only after reauthenticate succeeds, and any
                                // failure shows the wrong-password toast.
                                user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), password)).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            ((MainActivity) getActivity()).mOnlineStuff.deleteAccount((MainActivity) getActivity());
                                        } else {
                                            Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                        mAlertDialog = passwordBuilder.create();
                        mAlertDialog.show();
                    }
                });
                mAlertDialog = builder1.create();
                mAlertDialog.show();
            }
        });
    }

    /**
     * Shown when checkUser reports no user; the button starts a delayed new log-in.
     */
    private void offline() {
        final LinearLayout offlineLayout = getView().findViewById(R.id.account_offline);
        final ProgressBar progressBar = getView().findViewById(R.id.account_progress_bar);
        Button button = getView().findViewById(R.id.account_login_btn);
        offlineLayout.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel and shows progress for 1000 ms before the preference is written
                // and the activity is recreated, after which onStart picks the panel again.
                offlineLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // A Handler created here posts to the main thread's looper, because onClick runs
                // on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).mPrefsManager.setNewLogIn(getActivity());
                        getActivity().recreate();
                    }
                }, 1000L);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    /**
     * The panel is chosen on every start, so after recreate() the view follows the current sign-in
     * state.
     */
    @Override
    public void onStart() {
        // Every start also shows the toolbar, unlocks the drawer and reapplies the ad banner's
        // visibility before a panel is chosen.
        super.onStart();
        getActivity().setTitle(getString(R.string.account));
        ((MainActivity) getActivity()).mToolbar.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        ((MainActivity) getActivity()).mAndy.handleBannerVisibility();
        if (((MainActivity) getActivity()).mOnlineStuff.checkUser()) {
            online();
        } else {
            offline();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the last stored dialog is dismissed. The listener field is cleared so that
        // OnlineStuff no longer holds this fragment as its listener after it pauses.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        ((MainActivity) getActivity()).mOnlineStuff.mOnSignOutListener = null;
    }

    @Override
    public void onSignOutDone() {
        // Finishes sign-out in this order: close the wait dialog, drop the listener, empty the
        // activity's shopping lists and reset categories to those parsed from "default". Only
        // after that does it sign out through AuthUI.
        mAlertDialog.dismiss();
        ((MainActivity) getActivity()).mOnlineStuff.mOnSignOutListener = null;
        ((MainActivity) getActivity()).mShoppingLists.clear();
        ((MainActivity) getActivity()).mPrefsManager.setCategories(((MainActivity) getActivity()).mPrefsManager.categoriesFromString("default"));
        // Only after the AuthUI sign-out succeeds are the user state refreshed and the activity
        // recreated, so onStart chooses the panel again. A failure shows the unknown-error toast.
        AuthUI.getInstance().signOut(getActivity()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    ((MainActivity) getActivity()).mOnlineStuff.setUser();
                    getActivity().recreate();
                } else {
                    onSignOutFailure();
                }
            }
        });
    }

    @Override
    public void onSignOutFailure() {
        // Also serves as the failure branch of the AuthUI sign-out in onSignOutDone.
        Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
    }
}
