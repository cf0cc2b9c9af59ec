// Stand-in for Cloud Firestore's CollectionReference: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /**
     * The id is not checked here; Firestore throws for an empty or malformed document path.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path + "/" + id);
    }

    public Task<QuerySnapshot> get() {
        return firestore.getCollection(path);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.addListener(path, null, listener);
    }
}
