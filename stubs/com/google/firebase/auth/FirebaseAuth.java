// Stand-in for Firebase Authentication's FirebaseAuth: e-mail accounts and the current user in memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    // Accounts by e-mail address in lower case.
    private final Map<String, FirebaseUser> mAccounts = new HashMap<>();
    private FirebaseUser mCurrentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signOut() {
        mCurrentUser = null;
    }

    /**
     * Signs in with an e-mail account. The account is created on first use: its display name is
     * the part before '@' and its uid is derived from the e-mail address. A wrong password for an
     * existing account fails.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("E-mail and password must not be empty"));
        }
        String key = key(email);
        FirebaseUser user = mAccounts.get(key);
        if (user == null) {
            String trimmed = email.trim();
            int at = trimmed.indexOf('@');
            String displayName = at > 0 ? trimmed.substring(0, at) : trimmed;
            String uid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            user = new FirebaseUser(uid, trimmed, displayName, EmailAuthProvider.PROVIDER_ID, password);
            mAccounts.put(key, user);
        } else if (!user.hasPassword(password)) {
            return Tasks.forException(new Exception("The password is invalid"));
        }
        mCurrentUser = user;
        final FirebaseUser signedIn = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return signedIn;
            }
        });
    }

    boolean hasAccount(FirebaseUser user) {
        return mAccounts.get(key(user.getEmail())) == user;
    }

    void removeAccount(FirebaseUser user) {
        mAccounts.remove(key(user.getEmail()));
        if (mCurrentUser == user) {
            mCurrentUser = null;
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
