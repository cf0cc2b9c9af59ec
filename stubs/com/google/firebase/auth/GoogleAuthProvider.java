// Stand-in for Firebase Authentication's GoogleAuthProvider: makes Google credentials, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, null, null, idToken);
    }
}
