// Stand-in for Firebase Authentication's AuthCredential: what an account is re-authenticated with, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.auth;

public class AuthCredential {
    private final String mProvider;
    final String mEmail;
    final String mPassword;
    final String mIdToken;

    AuthCredential(String provider, String email, String password, String idToken) {
        mProvider = provider;
        mEmail = email;
        mPassword = password;
        mIdToken = idToken;
    }

    public String getProvider() {
        return mProvider;
    }
}
