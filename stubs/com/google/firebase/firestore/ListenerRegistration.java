// Stand-in for Cloud Firestore's ListenerRegistration: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
