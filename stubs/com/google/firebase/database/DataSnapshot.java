// Stand-in for the Realtime Database's DataSnapshot: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
