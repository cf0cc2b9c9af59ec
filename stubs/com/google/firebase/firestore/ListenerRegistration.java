// Stand-in for Cloud Firestore's ListenerRegistration: in-memory, see STANDINS.md
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
