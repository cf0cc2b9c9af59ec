// Stand-in for Cloud Firestore's FirebaseFirestoreException: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
