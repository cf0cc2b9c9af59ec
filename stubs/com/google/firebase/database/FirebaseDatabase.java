// Stand-in for the Realtime Database's FirebaseDatabase: in-memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no data: only ".info/connected" has a value, the connection flag, which starts true and
 * is switched by goOffline()/goOnline(). Every other path answers null. Events arrive on the main
 * looper.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private static final String CONNECTED_PATH = ".info/connected";

    private final List<Registration> registrations = new ArrayList<>();
    private boolean connected = true;
    private boolean persistenceEnabled = false;
    private boolean used = false;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Like the real database, this may only be called before the first reference is made.
     */
    public void setPersistenceEnabled(boolean enabled) {
        if (used) {
            throw new IllegalStateException("setPersistenceEnabled must be called before any other use");
        }
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference() {
        return getReference("");
    }

    public DatabaseReference getReference(String path) {
        used = true;
        return new DatabaseReference(this, trimSlashes(path));
    }

    public void goOffline() {
        setConnected(false);
    }

    public void goOnline() {
        setConnected(true);
    }

    // Only a change of the flag is reported, to every listener on ".info/connected".
    private void setConnected(boolean value) {
        if (connected == value) {
            return;
        }
        connected = value;
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.path.equals(CONNECTED_PATH)) {
                post(registration);
            }
        }
    }

    void addListener(String path, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(path, listener, single);
        registrations.add(registration);
        post(registration);
    }

    void removeListener(String path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    // The value is taken now; the event runs later unless the listener was removed before.
    private void post(final Registration registration) {
        final DataSnapshot snapshot = new DataSnapshot(
                registration.path.equals(CONNECTED_PATH) ? Boolean.valueOf(connected) : null);
        if (registration.single) {
            registrations.remove(registration);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    if (registration.single) {
                        registration.active = false;
                    }
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    private static String trimSlashes(String path) {
        String trimmed = path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        final boolean single;
        boolean active = true;

        Registration(String path, ValueEventListener listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }
}
