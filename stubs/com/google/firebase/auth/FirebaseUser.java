// Stand-in for Firebase Authentication's FirebaseUser: an account held in memory by FirebaseAuth, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
    private final String mUid;
    private final String mEmail;
    private final String mDisplayName;
    private final String mProviderId;
    private final String mPassword;

    FirebaseUser(String uid, String email, String displayName, String providerId, String password) {
        mUid = uid;
        mEmail = email;
        mDisplayName = displayName;
        mProviderId = providerId;
        mPassword = password;
    }

    public String getUid() {
        return mUid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * One entry, for the provider the account signs in with.
     */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> list = new ArrayList<>();
        list.add(new UserInfo() {
            @Override
            public String getProviderId() {
                return mProviderId;
            }
        });
        return list;
    }

    /**
     * Succeeds only with this account's e-mail and password, or with a Google credential for a
     * Google account.
     */
    public Task<Void> reauthenticate(AuthCredential credential) {
        // Firebase checks a reauthentication with its server; this stub only compares the
        // credential with the account held in memory.
        if (!FirebaseAuth.getInstance().hasAccount(this)) {
            return Tasks.forException(new Exception("The user account no longer exists"));
        }
        boolean ok;
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.getProvider())) {
            ok = EmailAuthProvider.PROVIDER_ID.equals(mProviderId)
                    && mEmail.equalsIgnoreCase(credential.mEmail)
                    && hasPassword(credential.mPassword);
        } else {
            ok = GoogleAuthProvider.PROVIDER_ID.equals(credential.getProvider())
                    && GoogleAuthProvider.PROVIDER_ID.equals(mProviderId)
                    && credential.mIdToken != null;
        }
        if (!ok) {
            return Tasks.forException(new Exception("The credential is invalid for this user"));
        }
        return Tasks.forResult(null);
    }

    /**
     * Removes the account and signs it out.
     */
    public Task<Void> delete() {
        if (!FirebaseAuth.getInstance().hasAccount(this)) {
            return Tasks.forException(new Exception("The user account no longer exists"));
        }
        // Firebase can refuse a delete with a recent-login-required error; this stub deletes at
        // once however old the sign-in is.
        FirebaseAuth.getInstance().removeAccount(this);
        return Tasks.forResult(null);
    }

    boolean hasPassword(String password) {
        return mPassword != null && mPassword.equals(password);
    }
}
