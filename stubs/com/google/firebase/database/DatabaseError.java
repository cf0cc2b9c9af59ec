// Stand-in for the Realtime Database's DatabaseError: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.database;

/**
 * Only named by the callers' onCancelled; the stand-in never cancels a listener.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
