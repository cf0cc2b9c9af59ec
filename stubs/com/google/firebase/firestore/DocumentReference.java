// Stand-in for Cloud Firestore's DocumentReference: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    public String getPath() {
        return path;
    }

    public Task<DocumentSnapshot> get() {
        return firestore.getDocument(path);
    }

    public Task<Void> set(Object data) {
        return firestore.batch().set(this, data).commit();
    }

    /**
     * The options argument is never read, so even null gives a merging set here, where Firestore
     * rejects null options.
     */
    public Task<Void> set(Object data, SetOptions options) {
        return firestore.batch().add(WriteBatch.MERGE, this, data).commit();
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.batch().update(this, data).commit();
    }

    public Task<Void> delete() {
        return firestore.batch().add(WriteBatch.DELETE, this, null).commit();
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.addListener(path, listener, null);
    }
}
