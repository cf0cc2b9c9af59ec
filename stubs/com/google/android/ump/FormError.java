// Stand-in for the User Messaging Platform's FormError: an error with a message, see README.md, "Stand-ins (stubs/)"
package com.google.android.ump;

public class FormError {
    private final String mMessage;

    public FormError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
