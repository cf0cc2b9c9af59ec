// Stand-in for Cloud Firestore's DocumentSnapshot: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

import java.util.Map;

/**
 * A copy of one document as it was when the snapshot was made; data is null when it is missing.
 */
public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.copyMap(data);
    }

    public Object get(String field) {
        return data == null ? null : FirebaseFirestore.copyValue(data.get(field));
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Long getLong(String field) {
        Number number = (Number) get(field);
        return number == null ? null : number.longValue();
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : FirebaseFirestore.fromData(data, valueType);
    }
}
