// Stand-in for Cloud Firestore's QuerySnapshot: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

/**
 * The documents directly in one collection, ordered by document id, as they were when it was made.
 */
public class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
