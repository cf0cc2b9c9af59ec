// Stand-in for FirebaseUI Auth's FirebaseUiException: a sign-in error with its error code, see README.md, "Stand-ins (stubs/)"
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int mErrorCode;

    public FirebaseUiException(int errorCode) {
        super("Sign-in failed with error code " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
