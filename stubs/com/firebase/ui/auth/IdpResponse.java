// Stand-in for FirebaseUI Auth's IdpResponse: the sign-in result read from the result intent, see README.md, "Stand-ins (stubs/)"
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    /**
     * Int extra of a result intent holding the error code of a failed sign-in (e.g. 1 = no
     * network). A result intent without it is a response without error; a null intent (Back
     * pressed) gives no response at all.
     */
    public static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.stub.ERROR_CODE";

    private final FirebaseUiException mError;

    private IdpResponse(FirebaseUiException error) {
        mError = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        if (resultIntent.hasExtra(EXTRA_ERROR_CODE)) {
            return new IdpResponse(new FirebaseUiException(resultIntent.getIntExtra(EXTRA_ERROR_CODE, 0)));
        }
        return new IdpResponse(null);
    }

    public FirebaseUiException getError() {
        return mError;
    }
}
