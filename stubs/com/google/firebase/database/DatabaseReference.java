// Stand-in for the Realtime Database's DatabaseReference: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }

    /**
     * Removes the listener only where it was added on this reference's path.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
