// Stand-in for Cloud Firestore's FirebaseFirestore: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One in-memory document store for the whole process. Documents are kept as maps under their
 * full path ("Coll/doc/Coll/doc"). Snapshot events and task results arrive on the main looper.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<PendingCommit> pendingCommits = new ArrayList<>();
    private boolean networkEnabled = true;
    private FirebaseFirestoreSettings settings;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        // No FirebaseApp is needed here; Firestore's getInstance() throws when the default app has
        // not been initialized.
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * Settings are only stored, never read, and can be set at any time, whereas Firestore throws
     * once the instance has been used.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * From now on reads fail and writes wait until enableNetwork().
     */
    public Task<Void> disableNetwork() {
        networkEnabled = false;
        return Tasks.forResult(null);
    }

    /**
     * Applies the writes that waited, in the order they were made, and completes their tasks.
     */
    public Task<Void> enableNetwork() {
        networkEnabled = true;
        List<PendingCommit> waiting = new ArrayList<>(pendingCommits);
        pendingCommits.clear();
        for (PendingCommit pending : waiting) {
            FirebaseFirestoreException error = apply(pending.writes);
            if (error == null) {
                pending.source.setResult(null);
            } else {
                pending.source.setException(error);
            }
        }
        return Tasks.forResult(null);
    }

    Task<DocumentSnapshot> getDocument(String path) {
        // Reads always fail while the network is off, whereas Firestore answers from its local
        // cache when the cache holds the data.
        if (!networkEnabled) {
            return Tasks.forException(offline());
        }
        return Tasks.forResult(snapshotOf(path));
    }

    Task<QuerySnapshot> getCollection(String path) {
        if (!networkEnabled) {
            return Tasks.forException(offline());
        }
        return Tasks.forResult(querySnapshotOf(path));
    }

    Task<Void> commit(List<WriteBatch.Write> writes) {
        if (!networkEnabled) {
            // Reads and listeners do not see the waiting writes until enableNetwork(), whereas
            // Firestore applies them to its local view at once and only the task waits for the
            // server.
            PendingCommit pending = new PendingCommit(writes);
            pendingCommits.add(pending);
            return pending.source.getTask();
        }
        FirebaseFirestoreException error = apply(writes);
        if (error == null) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(error);
    }

    /**
     * Works on copies first, so a failing update leaves the store as it was.
     */
    private FirebaseFirestoreException apply(List<WriteBatch.Write> writes) {
        Map<String, Map<String, Object>> changed = new LinkedHashMap<>();
        for (WriteBatch.Write write : writes) {
            Map<String, Object> current = changed.containsKey(write.path)
                    ? changed.get(write.path) : documents.get(write.path);
            Map<String, Object> next;
            if (write.kind == WriteBatch.DELETE) {
                next = null;
            } else if (write.kind == WriteBatch.SET) {
                next = new LinkedHashMap<>();
                mergeInto(next, write.data);
            } else {
                if (current == null && write.kind == WriteBatch.UPDATE) {
                    return new FirebaseFirestoreException("No document to update: " + write.path);
                }
                next = current == null ? new LinkedHashMap<>() : copyMap(current);
                if (write.kind == WriteBatch.MERGE) {
                    mergeInto(next, write.data);
                } else {
                    // Each key is taken as a whole field name, so "a.b" makes a field of that
                    // name, whereas Firestore's update() reads dots as a path into nested maps.
                    for (Map.Entry<String, Object> entry : write.data.entrySet()) {
                        if (entry.getValue() instanceof FieldValue) {
                            next.remove(entry.getKey());
                        } else {
                            next.put(entry.getKey(), stripDeletes(entry.getValue()));
                        }
                    }
                }
            }
            changed.put(write.path, next);
        }
        for (Map.Entry<String, Map<String, Object>> entry : changed.entrySet()) {
            if (entry.getValue() == null) {
                documents.remove(entry.getKey());
            } else {
                documents.put(entry.getKey(), entry.getValue());
            }
        }
        notifyListeners(changed.keySet());
        return null;
    }

    // Nested maps are merged, FieldValue.delete() removes a field, anything else replaces it.
    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof FieldValue) {
                target.remove(entry.getKey());
            } else if (value instanceof Map) {
                Object old = target.get(entry.getKey());
                Map<String, Object> nested = old instanceof Map
                        ? (Map<String, Object>) old : new LinkedHashMap<>();
                mergeInto(nested, (Map<String, Object>) value);
                target.put(entry.getKey(), nested);
            } else {
                target.put(entry.getKey(), copyValue(value));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object stripDeletes(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            mergeInto(map, (Map<String, Object>) value);
            return map;
        }
        return copyValue(value);
    }

    ListenerRegistration addListener(String path, EventListener<DocumentSnapshot> documentListener,
                                     EventListener<QuerySnapshot> queryListener) {
        Registration registration = new Registration(path, documentListener, queryListener);
        registrations.add(registration);
        post(registration);
        return registration;
    }

    private void notifyListeners(Set<String> changedPaths) {
        Set<String> changedCollections = new HashSet<>();
        for (String path : changedPaths) {
            changedCollections.add(path.substring(0, Math.max(path.lastIndexOf('/'), 0)));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            boolean watched = registration.documentListener != null
                    ? changedPaths.contains(registration.path)
                    : changedCollections.contains(registration.path);
            if (watched) {
                post(registration);
            }
        }
    }

    // The snapshot is taken now; the event runs later on the main looper unless removed before.
    private void post(final Registration registration) {
        final DocumentSnapshot documentSnapshot = registration.documentListener != null
                ? snapshotOf(registration.path) : null;
        final QuerySnapshot querySnapshot = registration.queryListener != null
                ? querySnapshotOf(registration.path) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                if (registration.documentListener != null) {
                    registration.documentListener.onEvent(documentSnapshot, null);
                } else {
                    registration.queryListener.onEvent(querySnapshot, null);
                }
            }
        });
    }

    private DocumentSnapshot snapshotOf(String path) {
        Map<String, Object> data = documents.get(path);
        return new DocumentSnapshot(path, data == null ? null : copyMap(data));
    }

    private QuerySnapshot querySnapshotOf(String collectionPath) {
        String prefix = collectionPath + "/";
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(prefix)) {
                break;
            }
            if (path.indexOf('/', prefix.length()) < 0) {
                found.add(new DocumentSnapshot(path, copyMap(entry.getValue())));
            }
        }
        return new QuerySnapshot(found);
    }

    private static FirebaseFirestoreException offline() {
        return new FirebaseFirestoreException("The network is disabled, so the server cannot be read.");
    }

    /**
     * A map is copied as it is; any other object becomes a map through gson.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toData(Object data) {
        if (data instanceof Map) {
            return copyMap((Map<String, Object>) data);
        }
        // Objects are mapped through gson's field names, not Firestore's own mapping of getters
        // and @PropertyName, so the field names can differ from Firestore's.
        Map<String, Object> map = GSON.fromJson(GSON.toJsonTree(data),
                new TypeToken<Map<String, Object>>() { }.getType());
        return copyMap(map);
    }

    static <T> T fromData(Map<String, Object> data, Class<T> valueType) {
        return GSON.fromJson(GSON.toJsonTree(data), valueType);
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }

    // Deep copy; whole numbers are kept as Long and other numbers as Double, as the server does.
    @SuppressWarnings("unchecked")
    static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    private static final class PendingCommit {
        final List<WriteBatch.Write> writes;
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        PendingCommit(List<WriteBatch.Write> writes) {
            this.writes = writes;
        }
    }

    private final class Registration implements ListenerRegistration {
        final String path;
        final EventListener<DocumentSnapshot> documentListener;
        final EventListener<QuerySnapshot> queryListener;
        boolean active = true;

        Registration(String path, EventListener<DocumentSnapshot> documentListener,
                     EventListener<QuerySnapshot> queryListener) {
            this.path = path;
            this.documentListener = documentListener;
            this.queryListener = queryListener;
        }

        @Override
        public void remove() {
            active = false;
            registrations.remove(this);
        }
    }
}
