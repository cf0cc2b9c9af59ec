/*
 * Connects the app's shopping lists and settings to Firebase: sign-in state comes from
 * FirebaseAuth, lists, settings, share links and share records live in Firestore, and the Realtime
 * Database is used only to watch whether the device is connected. initialise() must run first,
 * then setUser() after each sign-in, because every Firestore method relies on the uid and the
 * collection references that setUser() builds. Nearly all work is asynchronous; results go back to
 * the calling activity through listener fields that callers assign beforehand, or through a
 * listener passed as an argument. The offline flags, the current user and the references are
 * shared by all methods, and a list whose push ID is "Not Set" has no online document yet and is
 * given a random UUID when it is saved or shared.
 */
package de.dorvafen.einkaufszettel;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Verwaltet alle Aktionen, die mit der Datenbank zu tun haben.
 * Ergebnisse asynchroner Operationen werden, sofern gesetzt, an die entsprechenden Listener gemeldet.
 */
class OnlineStuff {
    // Wird beim Anmeldevorgang verwendet.
    static List<AuthUI.IdpConfig> mProviders = Arrays.asList(
            new AuthUI.IdpConfig.EmailBuilder().build(),
            new AuthUI.IdpConfig.GoogleBuilder().build());

    // Verwaltet alle Aktionen, die mit der tatsächlichen Datenbank zu tun haben
    private FirebaseFirestore mDatabase;

    // Dieser Teil verwaltet alle Aktionen rundum die RealTime-Database, die dafür
    // zuständig ist, zu überprüfen, ob der Nutzer mit dem Server verbunden ist
    // oder nicht.
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Set to true by useOfflineButton() and whenever ".info/connected" reports false; set back to
     * false only when the watcher sees a reconnect.
     */
    boolean mIsOffline = false;
    /**
     * Both handles are kept so that removeConnectionWatcher() can detach exactly the listeners
     * that setConnectionWatcher() attached.
     */
    private ValueEventListener mConnectedListener;
    private ValueEventListener mKeepAliveListener;
    /**
     * Once useOfflineButton() sets this, setConnectionWatcher() returns without attaching
     * anything; nothing in this class resets it.
     */
    private boolean mUserChooseOffline = false;

    // Verantwortlich für Login und Logout.
    private FirebaseAuth mFirebaseAuth;
    /**
     * A snapshot of FirebaseAuth's current user, refreshed only in setUser(), the no-activity
     * branch of signOut() and deleteAccount(); checkUser() tests this copy, not the live auth
     * state.
     */
    private FirebaseUser mUser;

    /**
     * Holds the uid only after setUser() has found a user; processShareKey() compares it with the
     * owner stored in a share link.
     */
    private String mUserID = "";
    /**
     * Display name of the signed-in user, written as the owner of saved lists and into share
     * links.
     */
    private String mUserName;

    // Werden in setUser() gesetzt.
    private CollectionReference mUsernamesRef;
    private DocumentReference mUserSettingsRef;
    private CollectionReference mUserlistsRef;
    /**
     * Per-user marker documents keyed by list push ID: createAShareLink() writes one before it
     * creates a link, and unshareAList() and deleteAList() delete it.
     */
    private CollectionReference mSharedWithListsRef;
    /**
     * The "Users" subcollection of this document holds one document per owner whose lists were
     * shared with this user, each mapping list IDs to "ownerName-listName" strings.
     */
    private DocumentReference mSharedRef;
    /**
     * Global collection: each document is named by a random UUID, and that name is the key handed
     * out by createAShareLink() and redeemed by processShareKey().
     */
    private CollectionReference mSharelinksRef;

    // Registrierungen einmaliger Snapshot-Listener; diese werden im jeweiligen Listener
    // selbst wieder entfernt.
    private ListenerRegistration userSettingsRegistration;
    private ListenerRegistration userListsRegistration;
    private ListenerRegistration verifyUserRegistration;

    // Interfaces für die asynchronen Antworten an die aufrufende Activity.
    interface VerifyUserListener{
        /**
         * Receives true when no user is signed in or a read or write failed, and false when the
         * name document already existed or was created.
         */
        void verifyUserResult(boolean isTheOneOfflineUser);
    }
    interface OnLoadSettingsListener{
        /**
         * Called when the online theme differs from the local one; the local manager's theme has
         * already been replaced, and onLoadSettingsDone is not called in that round.
         */
        void onLoadRecreate();
        /**
         * vanillaSettings is true only when the read succeeded and no settings document existed;
         * then the manager passed is the caller's local one.
         */
        void onLoadSettingsDone(PrefsManager onlinePrefsManager, boolean vanillaSettings);
        void onLoadNotSignedIn();
    }
    interface GetOnlineSharedListsListener {
        void getOnlineSharedListsDone(List<AOnlineList> onlineLists);
    }
    interface SharedKeyCreatedListener{
        /**
         * newKey is the name of the share-link document; oldList is the list object that was
         * shared, now marked as online shared.
         */
        void onKeyCreated(String newKey, AShoppingList oldList);
    }
    interface OnSharedKeyProcessedListener{
        /**
         * processShareKey() sends 1 for the user's own list, 2 for an unknown key, 3 for success
         * and 42 when the read or the write failed.
         */
        void onKeyProcessed(int resultCode);
    }
    interface OnSignOutListener {
        void onSignOutDone();
        void onSignOutFailure();
    }
    /**
     * verifyUser() and the not-signed-in path of loadUserSettings() call their listener without a
     * null check, so those fields must be set before the call.
     */
    VerifyUserListener mVerifyUserListener;
    OnLoadSettingsListener mOnLoadSettingsListener;
    OnLoadListsListener mOnLoadListsListener;
    OnOnlineStatChangedListener mOnOnlineStatChangedListener;
    /**
     * Cleared after one successful callback, so it has to be assigned again before each
     * createAShareLink() whose result matters.
     */
    SharedKeyCreatedListener mSharedKeyCreatedListener;
    /**
     * Overwritten by every processShareKey() call; an earlier key still in flight then reports to
     * the newest listener.
     */
    OnSharedKeyProcessedListener mOnSharedKeyProcessedListener;
    OnSignOutListener mOnSignOutListener;

    /**
     * Erstellt die Datenbank-Instanzen.
     */
    void initialise () {
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        // The Realtime Database accepts setPersistenceEnabled only before the instance is first
        // used and throws otherwise, as happens when initialise() runs a second time in the same
        // process; the catch lets that case through.
        try {
            // Fehler beim Deaktivieren der Persistenz werden ignoriert.
            mFirebaseDatabase.setPersistenceEnabled(false);
        } catch (Exception e) {
        }
        // One-shot read of the connection flag whose callbacks do nothing; its only effect is that
        // a request is made on the instance.
        mFirebaseDatabase.getReference(".info/connected").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });


        // Ganz normal die restlichen Dinge zuweisen
        mDatabase = FirebaseFirestore.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();


        // Firestore ohne lokale Persistenz betreiben.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        // Firestore accepts settings only before the instance is first used, so this must precede
        // setUser() and any query.
        mDatabase.setFirestoreSettings(settings);
        // Undoes an earlier disableNetwork() from useOfflineButton() on the shared Firestore
        // instance.
        mDatabase.enableNetwork();
    }

    /**
     * Must run after initialise() and again after each sign-in; with no signed-in user the uid and
     * references keep their earlier values, which is why the other methods check checkUser()
     * first.
     */
    void setUser(){
        mUser = mFirebaseAuth.getCurrentUser();
        if (checkUser()) {
            mUserID = mUser.getUid();
            mUserName = mUser.getDisplayName();

            mUsernamesRef = mDatabase.collection("UserNames");
            // Settings and lists are keyed by uid, so a list with push ID p of user u is stored at
            // UserLists/u/Lists/p.
            mUserSettingsRef = mDatabase.collection("UserSettings").document(mUserID);
            mUserlistsRef = mDatabase.collection("UserLists").document(mUserID).collection("Lists");
            mSharedWithListsRef = mDatabase.collection("SharedWith").document(mUserID).collection("Lists");
            mSharedRef = mDatabase.collection("Shared").document(mUserID);
            mSharelinksRef = mDatabase.collection("ShareLinks");
        }
    }
    /**
     * Reads UserNames/<uid> once; if it is missing, the name document and an initial settings
     * document are written together in one batch, so either both exist afterwards or neither does.
     */
    void verifyUser(final PrefsManager prefsManager) {
        if (!this.checkUser()) {
            mVerifyUserListener.verifyUserResult(true);
            return;
        }

        // A snapshot listener used as a single read: it is removed at its first event.
        verifyUserRegistration = mUsernamesRef.document(mUserID)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                // Removing it first keeps later server changes from running the creation branch
                // again.
                verifyUserRegistration.remove();

                // An error is reported the same way as a signed-out user.
                if (e != null) {
                    mVerifyUserListener.verifyUserResult(true);
                    return;
                }
                if (snapshot != null && snapshot.exists()) {
                    // Schon früher verifiziert
                    mVerifyUserListener.verifyUserResult(false);
                } else {
                    WriteBatch batch = mDatabase.batch();

                    DocumentReference documentReference = mUsernamesRef.document(mUserID);
                    Map<String, Object> newUserNameMap = new HashMap<>();
                    newUserNameMap.put("Name", mUserName);
                    batch.set(documentReference, newUserNameMap);

                    // These initial settings lack the categories, locked-entries, show-categories
                    // and start-at-overview fields; loadUserSettings() falls back to defaults for
                    // those.
                    Map<String, Object> newUserSettings = new HashMap<String, Object>();
                    newUserSettings.put("Settings_Delete", prefsManager.mSettingsDelete);
                    newUserSettings.put("Settings_Delete_All", prefsManager.mSettingsDeleteAll);
                    newUserSettings.put("Settings_Show_Delete", prefsManager.mSettingsShowDelete);
                    newUserSettings.put("Settings_Show_Delete_All", prefsManager.mSettingsShowDeleteAll);
                    newUserSettings.put("Settings_Close_After_Input", prefsManager.mSettingsCloseAfterInput);
                    newUserSettings.put("Settings_Theme", prefsManager.mSettingsTheme);
                    newUserSettings.put("Settings_Advanced_Input", prefsManager.mSettingsOnlyImprovedInput);
                    newUserSettings.put("Settings_Show_Price", prefsManager.mSettingsShowPrice);
                    batch.set(mUserSettingsRef, newUserSettings);

                    // onComplete reports only success; on failure it does nothing and the failure
                    // listener reports true, so each commit yields one result.
                    batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful())
                                mVerifyUserListener.verifyUserResult(false);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            mVerifyUserListener.verifyUserResult(true);
                        }
                    });
                }
            }
        });
    }
    /**
     * Reads the settings document once; the online values are copied into a fresh PrefsManager,
     * while the caller's local manager is only changed when the theme differs.
     */
    void loadUserSettings(final PrefsManager localPrefsManager, final Activity activity){
        if (!this.checkUser()) {
            mOnLoadSettingsListener.onLoadNotSignedIn();
            return;
        }

        final PrefsManager onlinePrefsManager = new PrefsManager(activity);
        userSettingsRegistration = mUserSettingsRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                // Removed at the first event so that the callback runs once per call.
                userSettingsRegistration.remove();
                boolean vanillaSettings = false;
                PrefsManager finalPrefsManager;

                if ((e == null) && (snapshot != null && snapshot.exists())) {
                    // Es existieren schon Online-Settings, diese werden mit den lokalen verglichen.

                    int numberTheme = localPrefsManager.mSettingsTheme;
                    // The theme is compared first because a change needs the activity to be
                    // rebuilt: local theme 0 and online theme 2 set the local theme to 2 and
                    // request a recreate; on the next load both match and the other values are
                    // copied.
                    int documentTheme = snapshot.getLong("Settings_Theme").intValue();
                    if (numberTheme != documentTheme) {
                        // Das Theme der Online-Datenbank wird übernommen und die Activity
                        // muss neu erstellt werden
                        localPrefsManager.mSettingsTheme = documentTheme;
                        mOnLoadSettingsListener.onLoadRecreate();
                        return;
                    }
                    finalPrefsManager = onlinePrefsManager;

                    // These five fields are read without a fallback; verifyUser() writes all of
                    // them when it creates the document.
                    finalPrefsManager.mSettingsDelete = snapshot.getBoolean("Settings_Delete");
                    finalPrefsManager.mSettingsDeleteAll = snapshot.getBoolean("Settings_Delete_All");
                    finalPrefsManager.mSettingsShowDelete = snapshot.getBoolean("Settings_Show_Delete");
                    finalPrefsManager.mSettingsShowDeleteAll = snapshot.getBoolean("Settings_Show_Delete_All");
                    finalPrefsManager.mSettingsCloseAfterInput = snapshot.getBoolean("Settings_Close_After_Input");
                    // Each of the following fields falls back to a default if reading it throws;
                    // for example a document created by verifyUser() has no
                    // "Settings_My_Categories", so the "default" categories are used.
                    try {
                        finalPrefsManager.mSettingsOnlyImprovedInput = snapshot.getBoolean("Settings_Advanced_Input");
                    } catch (Exception e1) {
                        finalPrefsManager.mSettingsOnlyImprovedInput = false;
                    }
                    try {
                        finalPrefsManager.setCategories(finalPrefsManager.
                                categoriesFromString(snapshot.getString("Settings_My_Categories")));
                    } catch (Exception e1) {
                        finalPrefsManager.setCategories(finalPrefsManager.
                                categoriesFromString("default"));
                    }
                    try {
                        finalPrefsManager.mSettingsShowCategories = snapshot.getBoolean("Settings_Show_Categories");
                    } catch (Exception e1) {
                        finalPrefsManager.mSettingsShowCategories = true;
                    }
                    try {
                        finalPrefsManager.mSettingsShowLockedEntries = snapshot.getBoolean("Settings_Show_Locked_Entries");
                    } catch (Exception e1) {
                        finalPrefsManager.mSettingsShowLockedEntries = false;
                    }
                    try {
                        finalPrefsManager.mSettingsShowPrice = snapshot.getBoolean("Settings_Show_Price");
                    } catch (Exception e1) {
                        finalPrefsManager.mSettingsShowPrice = false;
                    }
                    try {
                        finalPrefsManager.mSettingsStartAtOverview = snapshot.getBoolean("Settings_Start_At_Overview");
                    } catch (Exception e1) {
                        finalPrefsManager.mSettingsStartAtOverview = false;
                    }


                } else {
                    // Nur wenn kein Fehler auftrat, existieren noch keine Online-Settings
                    vanillaSettings = e == null;
                    finalPrefsManager = localPrefsManager;
                }
                // Without a registered listener nobody can take the result, and the activity is
                // finished.
                if (mOnLoadSettingsListener != null)
                    mOnLoadSettingsListener.onLoadSettingsDone(finalPrefsManager, vanillaSettings);
                else activity.finish();
            }
        });
    }
    /**
     * Requires setUser(); reads the user's list collection once and always reports a list, so an
     * error or a null snapshot arrives as an empty list, indistinguishable from an account without
     * lists.
     */
    void loadUserLists(){
        userListsRegistration = mUserlistsRef.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                userListsRegistration.remove();
                List<AShoppingList> onlineShoppingLists = new ArrayList<>();

                if ((e == null) && (snapshot != null)) {
                    for (DocumentSnapshot document: snapshot) {
                        // Each document is mapped onto an AShoppingList by Firestore's object
                        // mapping.
                        onlineShoppingLists.add(document.toObject(AShoppingList.class));
                    }
                }
                if (mOnLoadListsListener != null)
                    mOnLoadListsListener.onLoadListsDone(onlineShoppingLists);
            }
        });
    }
    // Liefert das Dokument der Liste, damit Onlineveränderungen an ihr berücksichtigt werden können.
    DocumentReference getQueryForOnlineRefreshListener(AShoppingList listToOverwatch){
        if (listToOverwatch.isASharedOne()) {
            return mDatabase.document(listToOverwatch.getmDocumentReference());
        } else {
            // Hat die Liste noch keine Push-ID, wird eine neue vergeben.
            if (listToOverwatch.getPush().equals("Not Set") || !checkUser()) {
                listToOverwatch.setPush(UUID.randomUUID().toString());
            }
            return mUserlistsRef.document(listToOverwatch.getPush());
        }
    }

    /**
     * Each document under Shared/<uid>/Users is named by an owner's uid and maps list IDs to
     * "ownerName-listName"; one AOnlineList is created per field, so a document "u2" with {"L1":
     * "Owner-Groceries", "L2": "Owner-Party"} yields two entries. On failure the listener is not
     * called.
     */
    void getOnlineSharedLists(final GetOnlineSharedListsListener listener) {
        mSharedRef.collection("Users").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    List<AOnlineList> onlineLists = new ArrayList<>();
                    for (DocumentSnapshot document : task.getResult()) {
                        if (document.getData() != null) {
                            // A copy of the document's map is iterated.
                            Map<String, Object> currentMap = new HashMap<String, Object>(document.getData());

                            for (Map.Entry<String, Object> entry : currentMap.entrySet()) {
                                AOnlineList onlineList = new AOnlineList(mUserID,
                                        entry.getKey(), document.getId(),
                                        entry.getValue().toString(), mDatabase);
                                onlineLists.add(onlineList);
                            }
                        }
                    }
                    listener.getOnlineSharedListsDone(onlineLists);
                }
            }
        });
    }
    /**
     * Works in two passes: if the list has no online document yet, it is saved under a new push ID
     * and the method calls itself again, which then finds the document and creates the link. A
     * failed read reports nothing.
     */
    void createAShareLink(final AShoppingList aShoppingList) {
        mUserlistsRef.document(aShoppingList.getPush()).get().addOnCompleteListener(
                new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot snapshot = task.getResult();
                    if (snapshot == null || !snapshot.exists()) {
                        // Die Liste existiert online noch nicht: sie wird erst unter einer neuen
                        // Push-ID angelegt und danach erneut geteilt.
                        aShoppingList.setOwner(mUserName);
                        final UUID newUUID = UUID.randomUUID();
                        // The new push ID is set on the object before the write so that the
                        // recursive call looks up the document just written.
                        aShoppingList.setPush(newUUID.toString());
                        mUserlistsRef.document(newUUID.toString()).set(aShoppingList, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                createAShareLink(aShoppingList);
                            }
                        });

                    } else {
                        // A marker document with placeholder content is written under
                        // SharedWith/<uid>/Lists/<push>; the share link is created only after this
                        // write succeeds.
                        Map<String, Object> testData = new HashMap<>();
                        testData.put("Dummy", "Value");
                        mSharedWithListsRef.document(aShoppingList.getPush()).set(testData)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            aShoppingList.setOnlineShared(true);
                                            UUID documentName = UUID.randomUUID();
                                            Map<String, Object> shareLinkContent = new HashMap<String, Object>();
                                            shareLinkContent.put("ListID", aShoppingList.getPush());
                                            shareLinkContent.put("UserID", mUserID);
                                            shareLinkContent.put("ListName", aShoppingList.getTitle());
                                            shareLinkContent.put("UserName", mUserName);
                                            // The link write is not awaited; the key is reported
                                            // at once, before the link document is confirmed on
                                            // the server.
                                            mSharelinksRef.document(documentName.toString()).set(shareLinkContent);

                                            // Liste ist erfolgreich geshared
                                            if (mSharedKeyCreatedListener != null) {
                                                mSharedKeyCreatedListener.onKeyCreated(documentName.toString(), aShoppingList);
                                                mSharedKeyCreatedListener = null;
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }
    /**
     * Looks up the share-link document named by key and, for another user's list, records it under
     * Shared/<uid>/Users/<ownerId>; the outcome is one onKeyProcessed code.
     */
    void processShareKey(String key, final OnSharedKeyProcessedListener listener){
        mOnSharedKeyProcessedListener = listener;


        mSharelinksRef.document(key).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot snapshot = task.getResult();

                    if (snapshot != null && snapshot.exists()) {
                        // All four fields are read with toString(), so a link document must
                        // contain UserID, ListID, UserName and ListName.
                        String toBeSharedOwnerId = snapshot.get("UserID").toString();
                        String shareListID = snapshot.get("ListID").toString();
                        String shareOwnerName = snapshot.get("UserName").toString();
                        String shareListName  = snapshot.get("ListName").toString();

                        if (mUserID.equals(toBeSharedOwnerId)) {
                            // Der Nutzer versucht, seine eigene Liste mit sich selbst zu teilen
                            if (mOnSharedKeyProcessedListener != null)
                                mOnSharedKeyProcessedListener.onKeyProcessed(1);

                        } else {
                            // The merge keeps lists already shared by the same owner: an existing
                            // {"L1": ...} plus this {"L2": ...} leaves both fields in the owner's
                            // document.
                            Map<String, Object> listoid = new HashMap<>();
                            listoid.put(shareListID, shareOwnerName + "-" + shareListName);
                            mSharedRef.collection("Users").document(toBeSharedOwnerId).set(listoid, SetOptions.merge())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        if (mOnSharedKeyProcessedListener != null)
                                            mOnSharedKeyProcessedListener.onKeyProcessed(3);
                                    } else {
                                        if (mOnSharedKeyProcessedListener != null)
                                            mOnSharedKeyProcessedListener.onKeyProcessed(42);
                                    }
                                }
                            });
                        }
                    } else {
                        if (mOnSharedKeyProcessedListener != null)
                            mOnSharedKeyProcessedListener.onKeyProcessed(2);
                    }
                } else {
                    if (mOnSharedKeyProcessedListener != null)
                        mOnSharedKeyProcessedListener.onKeyProcessed(42);
                }
            }
        });
    }
    /**
     * Deletes the SharedWith marker; only after that succeeds is the list marked unshared, the
     * caller's snapshot registration removed and the list saved again with merge.
     */
    void unshareAList(final AShoppingList list, final ListenerRegistration registration, final Context context){
        mSharedWithListsRef.document(list.getPush()).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                list.setOnlineShared(false);
                if (registration != null)
                    registration.remove();
                saveAList(list, true);
                Toast.makeText(context, R.string.unshared_list, Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Silently returns when no user is signed in; otherwise stamps every entry with the current
     * time and writes the whole list to its own or shared document without waiting for the result.
     */
    void saveAList(AShoppingList aShoppingList, boolean merge){
        if (!this.checkUser()) {
            return;
        }

        // The pending deletes are emptied on every save; syncLocalWithServerList() drains the same
        // collection when it merges.
        aShoppingList.getPendingOnlineDeletes().clear();
        long currentMillis = System.currentTimeMillis();

        // All entries get the same stamp, which syncLocalWithServerList later compares.
        for (Entry entry : aShoppingList.getEntries()) {
            // Erstellt Zeitstempel für bessere Synchronisation
            entry.setmTimeStamp(currentMillis);
        }
        // A list not shared with this user is written under the user's own collection; a shared
        // list goes to the document path stored on it.
        if (!aShoppingList.isASharedOne()) {
            // Eine nicht geteilte Liste gehört dem aktuellen Nutzer (z.B. vorherige Offlineliste)
            aShoppingList.setOwner(mUserName);
            if (aShoppingList.getPush().equals("Not Set")) {
                UUID newUUID = UUID.randomUUID();
                aShoppingList.setPush(newUUID.toString());
                // With merge, server fields missing from the object survive; without merge the
                // document is replaced by the object's fields.
                if (merge) {
                    mUserlistsRef.document(newUUID.toString()).set(aShoppingList, SetOptions.merge());
                } else {
                    mUserlistsRef.document(newUUID.toString()).set(aShoppingList);
                }
            } else {
                if (merge) {
                    mUserlistsRef.document(aShoppingList.getPush()).set(aShoppingList, SetOptions.merge());
                } else {
                    mUserlistsRef.document(aShoppingList.getPush()).set(aShoppingList);
                }
            }
        } else {
            if (merge) {
                mDatabase.document(aShoppingList.getmDocumentReference()).set(aShoppingList, SetOptions.merge());
            } else {
                mDatabase.document(aShoppingList.getmDocumentReference()).set(aShoppingList);
            }
        }
    }
    /**
     * Merges a server copy into the local list in three steps: apply local deletions to the server
     * copy, keep only entries added offline, then take over server entries; the local list must
     * sit at indexOfLocalList in lists, and the result is saved without merge.
     */
    void syncLocalWithServerList(AShoppingList aLocalList, AShoppingList serverList, List<AShoppingList> lists, int indexOfLocalList){
        // Lokal gelöschte Einträge aus der Serverliste entfernen
        Iterator<Entry> deleteIterator = aLocalList.getPendingOnlineDeletes().iterator();
        while (deleteIterator.hasNext()) {
            Entry localEntryToDelete = deleteIterator.next();
            Iterator<Entry> iterator = serverList.getEntries().iterator();

            while (iterator.hasNext()) {
                // Every server entry that compareEntry(..., false) matches is removed, not just
                // the first.
                if (localEntryToDelete.compareEntry(iterator.next(), false)) {
                    iterator.remove();
                }
            }
            // Each pending delete is removed after it is applied, so the collection ends empty.
            deleteIterator.remove();
        }

        // Nur offline hinzugefügte Einträge lokal behalten
        Iterator<Entry> localEntryIterator = aLocalList.getEntries().iterator();
        while (localEntryIterator.hasNext()) {
            Entry localEntry = localEntryIterator.next();

            // Entries not added offline are dropped and come back from the server copy if they
            // still exist there: local {A online, B offline} and server {A, C} become {B}, then
            // {B, A, C}.
            if (!localEntry.isWasAddedOffline()) {
                localEntryIterator.remove();
            } else {
                localEntry.setWasAddedOffline(false);
            }
        }
        for (Entry serverListEntry : serverList.getEntries()) {
            boolean entryOverwrites = false;
            boolean thisEntrysInLocalList = false;

            for (Entry localEntry : aLocalList.getEntries()) {
                if (localEntry.compareEntry(serverListEntry, false)) {
                    thisEntrysInLocalList = true;

                    // The server's checked state wins only if its stamp is strictly newer: local
                    // 1000 and server 2000 take the server's state; equal stamps keep the local
                    // one.
                    if ((serverListEntry.getmTimeStamp() > localEntry.getmTimeStamp())) {
                        entryOverwrites = true;
                    }
                    if (entryOverwrites) {
                        localEntry.setChecked(serverListEntry.isChecked());
                    }
                    break;
                }
            }
            if (!thisEntrysInLocalList) {
                // The server's entry object itself is added to the local list.
                aLocalList.addEntry(serverListEntry);
            }
        }
        lists.set(indexOfLocalList, aLocalList);
        // Overwrites the document, and saveAList() gives all entries a new common stamp.
        saveAList(aLocalList, false);
    }
    /**
     * Without an activity the user is signed out at once and mUser refreshed, with no callback.
     * With an activity this method does not call FirebaseAuth.signOut(); it uploads settings, then
     * changed lists, and reports through mOnSignOutListener.
     */
    void signOut(final MainActivity activity){
        if (!checkUser()) return;

        if (activity == null) {
            mFirebaseAuth.signOut();
            mUser = mFirebaseAuth.getCurrentUser();
        } else {
            // Vor dem SignOut die Einstellungen auf den Online-Speicher schreiben, damit danach diese
            // verwendet werden können.
            final WriteBatch batch = mDatabase.batch();

            Map<String, Object> userSettings = new HashMap<>();
            userSettings.put("Settings_Delete", activity.mPrefsManager.mSettingsDelete);
            userSettings.put("Settings_Delete_All", activity.mPrefsManager.mSettingsDeleteAll);
            userSettings.put("Settings_Show_Delete", activity.mPrefsManager.mSettingsShowDelete);
            userSettings.put("Settings_Show_Delete_All", activity.mPrefsManager.mSettingsShowDeleteAll);
            userSettings.put("Settings_Close_After_Input", activity.mPrefsManager.mSettingsCloseAfterInput);
            userSettings.put("Settings_Theme", activity.mPrefsManager.mSettingsTheme);
            userSettings.put("Settings_Advanced_Input", activity.mPrefsManager.mSettingsOnlyImprovedInput);
            userSettings.put("Settings_Show_Locked_Entries", activity.mPrefsManager.mSettingsShowLockedEntries);
            userSettings.put("Settings_Show_Price", activity.mPrefsManager.mSettingsShowPrice);
            userSettings.put("Settings_Start_At_Overview", activity.mPrefsManager.mSettingsStartAtOverview);
            // A Firestore update fails when the document does not exist, and the failure is
            // reported through onSignOutFailure.
            batch.update(mUserSettingsRef, userSettings);
            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Bringt die Datenbank auf den Stand des lokalen Speichers an geänderten Listen!
                        WriteBatch batch2 = mDatabase.batch();

                        // Only lists flagged as changed are uploaded, each replacing its document;
                        // lists still without a push ID get a random one first.
                        for (AShoppingList shoppingList : activity.mShoppingLists) {
                            if (shoppingList.isOnlineChange()) {
                                shoppingList.setOwner(mUserName);
                                if (shoppingList.getPush().equals("Not Set")) {
                                    shoppingList.setPush(UUID.randomUUID().toString());
                                }
                                batch2.set(mUserlistsRef.document(shoppingList.getPush()), shoppingList);
                            }
                        }
                        batch2.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    if (mOnSignOutListener != null)
                                        mOnSignOutListener.onSignOutDone();
                                } else {
                                    if (mOnSignOutListener != null)
                                        mOnSignOutListener.onSignOutFailure();
                                }
                            }
                        });
                    } else {
                        if (mOnSignOutListener != null)
                            mOnSignOutListener.onSignOutFailure();
                    }
                }
            });
        }
    }
    /**
     * Overwrites the settings fields in one batch whose result is not observed; unlike
     * verifyUser() it also writes the categories as a string.
     */
    void saveSettings(final PrefsManager prefsManager, Context context){
        if (!this.checkUser()) {
            return;
        }
        WriteBatch batch = mDatabase.batch();
        Map<String, Object> newPrefs = new HashMap<>();
        newPrefs.put("Settings_Delete", prefsManager.mSettingsDelete);
        newPrefs.put("Settings_Delete_All", prefsManager.mSettingsDeleteAll);
        newPrefs.put("Settings_Show_Delete", prefsManager.mSettingsShowDelete);
        newPrefs.put("Settings_Show_Delete_All", prefsManager.mSettingsShowDeleteAll);
        newPrefs.put("Settings_Close_After_Input", prefsManager.mSettingsCloseAfterInput);
        newPrefs.put("Settings_Theme", prefsManager.mSettingsTheme);
        newPrefs.put("Settings_Advanced_Input", prefsManager.mSettingsOnlyImprovedInput);
        newPrefs.put("Settings_Show_Price", prefsManager.mSettingsShowPrice);
        newPrefs.put("Settings_Show_Categories", prefsManager.mSettingsShowCategories);
        newPrefs.put("Settings_Show_Locked_Entries", prefsManager.mSettingsShowLockedEntries);
        newPrefs.put("Settings_My_Categories", prefsManager.categoriesToString());
        newPrefs.put("Settings_Start_At_Overview", prefsManager.mSettingsStartAtOverview);

        batch.update(mUserSettingsRef, newPrefs);
        batch.commit();
    }
    /**
     * Uploads the settings, plus the last-online year and month when the PrefsManager accepts
     * them, then saves every changed list that is not online shared; the two kinds of write are
     * not ordered against each other.
     */
    void saveOnline(final PrefsManager prefsManager, List<AShoppingList> shoppingLists, Context context){
        if (!this.checkUser()) {
            return;
        }
        WriteBatch batch = mDatabase.batch();

        Map<String, Object> newUserSettings = new HashMap<>();
        newUserSettings.put("Settings_Delete", prefsManager.mSettingsDelete);
        newUserSettings.put("Settings_Delete_All", prefsManager.mSettingsDeleteAll);
        newUserSettings.put("Settings_Show_Delete", prefsManager.mSettingsShowDelete);
        newUserSettings.put("Settings_Show_Delete_All", prefsManager.mSettingsShowDeleteAll);
        newUserSettings.put("Settings_Close_After_Input", prefsManager.mSettingsCloseAfterInput);
        newUserSettings.put("Settings_Theme", prefsManager.mSettingsTheme);
        newUserSettings.put("Settings_Advanced_Input", prefsManager.mSettingsOnlyImprovedInput);
        newUserSettings.put("Settings_Show_Price", prefsManager.mSettingsShowPrice);
        newUserSettings.put("Settings_Show_Categories", prefsManager.mSettingsShowCategories);
        newUserSettings.put("Settings_Show_Locked_Entries", prefsManager.mSettingsShowLockedEntries);
        newUserSettings.put("Settings_My_Categories", prefsManager.categoriesToString());
        newUserSettings.put("Settings_Start_At_Overview", prefsManager.mSettingsStartAtOverview);

        Calendar nowCalendar = Calendar.getInstance();
        int year = nowCalendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March is stored as 2.
        int month = nowCalendar.get(Calendar.MONTH);
        // Der letzte Online-Zeitpunkt wird nur geschrieben, wenn der PrefsManager ihn aktualisiert hat.
        if (prefsManager.updateLastOnline(year, month, context)) {
            newUserSettings.put("Last_Online_Year", year);
            newUserSettings.put("Last_Online_Month", month);
        }
        batch.update(mUserSettingsRef, newUserSettings);

        batch.commit();
        for (AShoppingList shoppingList : shoppingLists) {
            if (shoppingList.isOnlineChange()) {
                // Online-shared lists are skipped here.
                if (!shoppingList.isOnlineShared()){
                    saveAList(shoppingList, true);
                }
            }
        }
    }
    /**
     * Removes the list's document and, for an online-shared list, its SharedWith marker; neither
     * delete is awaited.
     */
    void deleteAList(AShoppingList listToDelete){
        if (!this.checkUser()) {
            return;
        }
        // Geteilte Liste auch aus SharedWith entfernen
        if (listToDelete.isOnlineShared()) {
            mSharedWithListsRef.document(listToDelete.getPush()).delete();
        }
        String listKey = listToDelete.getPush();
        mUserlistsRef.document(listKey).delete();
    }
    /**
     * Deletes the FirebaseAuth account; on success every list in the activity is turned back into
     * an offline list before signing out and rebuilding the activity, and on failure only a toast
     * is shown.
     */
    void deleteAccount(final MainActivity activity){
        FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Alle Listen werden wieder zu reinen Offlinelisten
                    for (AShoppingList list : activity.mShoppingLists) {
                        // "Not Set" is the value the save and share methods check before assigning
                        // a fresh push ID, so these lists get new documents if they are uploaded
                        // later.
                        list.setPush("Not Set");
                        list.setOwner("No One");
                        list.setASharedOne(false);
                        list.setmDocumentReference(null);
                        list.setOnlineShared(false);
                    }
                    Toast.makeText(activity, R.string.account_deleted, Toast.LENGTH_LONG).show();
                    AuthUI.getInstance().signOut(activity);
                    mUser = mFirebaseAuth.getCurrentUser();
                    activity.recreate();
                } else {
                    Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Switches Firestore off and sets the sticky flag, so setConnectionWatcher() attaches nothing
     * until the process restarts; the reconnect menu item is shown.
     */
    void useOfflineButton(MainActivity mainActivity) {
        mUserChooseOffline = true;
        mIsOffline = true;
        mDatabase.disableNetwork();
        mainActivity.mNavigationView.getMenu().findItem(R.id.nav_reconnect).setVisible(true);
    }
    /**
     * The paths must match those used in setConnectionWatcher(), otherwise the listeners stay
     * attached.
     */
    void removeConnectionWatcher () {
        if (mConnectedListener != null) {
            mFirebaseDatabase.getReference(".info/connected").removeEventListener(mConnectedListener);
        }
        if (mKeepAliveListener != null) {
            mFirebaseDatabase.getReference("Dummy/dummy").removeEventListener(mKeepAliveListener);
        }
    }
    /**
     * Watches ".info/connected" for the whole session: a true value after being offline re-enables
     * Firestore and calls onOnline(), a false value marks the app offline and calls onOffline().
     */
    void setConnectionWatcher(final MainActivity mainActivity) {
        if (mUserChooseOffline) return;

        mConnectedListener = mFirebaseDatabase.getReference(".info/connected")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The value is unboxed from Boolean.
                        if (snapshot.getValue(Boolean.class)) {
                            // Only the change from offline to online acts; repeated true values do
                            // nothing, whereas each false value calls onOffline() again.
                            if (mIsOffline) {
                                mainActivity.mNavigationView.getMenu().findItem(R.id.nav_reconnect).setVisible(false);
                                mIsOffline = false;
                                mDatabase.enableNetwork();

                                if (mOnOnlineStatChangedListener != null) {
                                    mOnOnlineStatChangedListener.onOnline();
                                }
                            }

                        } else {
                            mIsOffline = true;
                            mainActivity.mNavigationView.getMenu().findItem(R.id.nav_reconnect).setVisible(true);
                            if (mOnOnlineStatChangedListener != null) {
                                mOnOnlineStatChangedListener.onOffline();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });

        // Zusätzlicher Listener, der die Verbindung zur RealTime-Database offen hält.
        mKeepAliveListener = mFirebaseDatabase.getReference("Dummy/dummy")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                    }
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }
    
    /**
     * Reflects mUser as of its last refresh, not the live FirebaseAuth state.
     */
    boolean checkUser() {
        return mUser != null;
    }

    String getUserName() {
        return mUserName;
    }
    CollectionReference getUserListsRef() {
        return mUserlistsRef;
    }
}
