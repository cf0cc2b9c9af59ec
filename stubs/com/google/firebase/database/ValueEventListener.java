// Stand-in for the Realtime Database's ValueEventListener: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
