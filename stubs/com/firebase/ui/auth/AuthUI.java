// Stand-in for FirebaseUI Auth's AuthUI: the sign-in intent (no screen) and sign-out, see README.md, "Stand-ins (stubs/)"
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    /**
     * The action of the sign-in intent. No activity handles it: the Robolectric runner signs in
     * with FirebaseAuth.signInWithEmailAndPassword and then delivers the result to the caller.
     */
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.stub.SIGN_IN";

    private static AuthUI instance;

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static final class SignInIntentBuilder {
        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN);
        }
    }
}
