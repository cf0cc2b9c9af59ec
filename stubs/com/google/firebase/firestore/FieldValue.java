// Stand-in for Cloud Firestore's FieldValue: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

/**
 * Only the delete marker: as a value in update() or a merging set() it removes that field.
 */
public final class FieldValue {
    private static final FieldValue DELETE = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue delete() {
        return DELETE;
    }
}
