// Stand-in for Cloud Firestore's WriteBatch: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects writes; commit() applies all of them or, if an update finds its document missing,
 * none. Also used by DocumentReference for its single writes.
 */
public class WriteBatch {
    static final int SET = 0;
    static final int MERGE = 1;
    static final int UPDATE = 2;
    static final int DELETE = 3;

    static final class Write {
        final int kind;
        final String path;
        final Map<String, Object> data;

        Write(int kind, String path, Map<String, Object> data) {
            this.kind = kind;
            this.path = path;
            this.data = data;
        }
    }

    private final FirebaseFirestore firestore;
    private final List<Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference ref, Object data) {
        return add(SET, ref, data);
    }

    public WriteBatch update(DocumentReference ref, Map<String, Object> data) {
        return add(UPDATE, ref, data);
    }

    public Task<Void> commit() {
        return firestore.commit(new ArrayList<>(writes));
    }

    // The data is turned into a map now, so later changes to the object are not written.
    WriteBatch add(int kind, DocumentReference ref, Object data) {
        writes.add(new Write(kind, ref.getPath(), data == null ? null : FirebaseFirestore.toData(data)));
        return this;
    }
}
