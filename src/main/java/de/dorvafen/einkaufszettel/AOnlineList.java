/*
 * Represents one list that another user shares with the current user, backed by three Firestore
 * documents. The constructor builds their paths from the current user, the owner and the list key.
 * getReference returns the list's own document and getSharedWithRef returns the owner's sharing
 * record. checkSharedWith reads that record asynchronously and, when it has gone, removes the
 * current user's shared entry and the list from the screen.
 */
package de.dorvafen.einkaufszettel;

import android.widget.ArrayAdapter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AOnlineList {
    private String mListID;
    private String mListTitle;
    private DocumentReference mReference;
    private DocumentReference mSharedRef;
    private DocumentReference mSharedWithRef;

    /**
     * Paths are UserLists/{owner}/Lists/{listKey}, Shared/{currentUserId}/Users/{owner} and
     * SharedWith/{owner}/Lists/{listKey}; no network call happens here.
     */
    AOnlineList(String currentUserId, String listKey, String owner, String listTitle, FirebaseFirestore db) {
        this.mListTitle = listTitle;
        this.mListID = listKey;
        this.mReference = db.collection("UserLists").document(owner).collection("Lists").document(listKey);
        this.mSharedRef = db.collection("Shared").document(currentUserId).collection("Users").document(owner);
        this.mSharedWithRef = db.collection("SharedWith").document(owner).collection("Lists").document(listKey);
    }

    // Drops the list from the shared entries and the adapter once it is no longer shared.
    void checkSharedWith(final ArrayAdapter adapter, final List<AOnlineList> onlineLists) {
        this.mSharedWithRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                // A failed read changes nothing; only a successful read of a missing document
                // counts as no longer shared.
                if (task.isSuccessful() && !task.getResult().exists()) {
                    Map<String, Object> updates = new HashMap<>();
                    // FieldValue.delete() removes the field named by the list ID; the update is
                    // not awaited before the local removal below.
                    updates.put(AOnlineList.this.mListID, FieldValue.delete());
                    AOnlineList.this.mSharedRef.update(updates);
                    // Removes this list itself, not a position: positions shift once an earlier
                    // list has been removed.
                    onlineLists.remove(AOnlineList.this);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    DocumentReference getReference() {
        return this.mReference;
    }

    DocumentReference getSharedWithRef() {
        return this.mSharedWithRef;
    }

    @Override
    public String toString() {
        // ArrayAdapter displays each item through toString, so the list shows its title.
        return this.mListTitle;
    }
}
