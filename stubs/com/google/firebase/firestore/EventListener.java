// Stand-in for Cloud Firestore's EventListener: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.firestore;

import javax.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
