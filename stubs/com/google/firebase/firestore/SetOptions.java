// Stand-in for Cloud Firestore's SetOptions: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

/**
 * Only merge(): set() then keeps the fields it is not given and merges nested maps.
 */
public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
