/*
 * Holds one shopping list as a serializable object: its entries, title, owner, sort settings and
 * flags for sharing and pending online work. The entries live in one ArrayList that getEntries
 * hands out directly, so callers and this class change the same list. The onlineChange flag starts
 * true and is consumed by isOnlineChange, which returns true once per setOnlineChange call.
 * Entries can be queued in pendingOnlineDeletes, to which this class only ever adds.
 */
package de.dorvafen.einkaufszettel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class AShoppingList implements Serializable {
    private ArrayList<Entry> entries;
    private boolean isASharedOne;
    private boolean isOnlineShared;
    private boolean onlineChange;
    /**
     * The defaults below stay until their setters run, and mDocumentReference stays null until it
     * is set.
     */
    private String mCategoriesString = "default";
    private String mDocumentReference = null;
    private String owner = "No One";
    private List<Entry> pendingOnlineDeletes = new ArrayList<>();
    private String push = "Not Set";
    private int sortMode = 0;
    private boolean sortByCategories = false;
    private boolean sortCheckedToEnd = false;
    private String title = "Not Set";
    private int mSortPos = 0;

    /**
     * Keeps the caller's list itself without copying it, so later changes made through either
     * reference are shared. onlineChange starts true, so the first isOnlineChange call reports a
     * change.
     */
    AShoppingList(String push, String title, ArrayList<Entry> entries) {
        this.onlineChange = true;
        this.isASharedOne = false;
        this.isOnlineShared = false;
        this.push = push;
        this.title = title;
        this.entries = entries;
    }

    AShoppingList() {
        this.entries = new ArrayList<>();
        this.onlineChange = true;
        this.isASharedOne = false;
        this.isOnlineShared = false;
    }

    /**
     * Counts the entries whose checked flag is set and returns that count as text for toString.
     */
    private String countChecked() {
        int counter = 0;
        for (Entry entry : this.entries) {
            if (entry.isChecked()) {
                counter++;
            }
        }
        return String.valueOf(counter);
    }

    /**
     * The list object is kept and refilled, so references obtained from getEntries stay valid.
     * Passing that same list empties it, because clear runs before addAll.
     */
    public void setEntries(List<Entry> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
    }

    public void addPendingOnlineDelete(Entry entry) {
        this.pendingOnlineDeletes.add(entry);
    }

    int entriesCount() {
        return this.entries.size();
    }

    /**
     * Stores a new Entry filled field by field from the argument, so later setter calls on the
     * argument do not change the stored entry.
     */
    void addEntry(Entry e) {
        Entry e2 = new Entry();
        e2.setProduct(e.getProduct());
        e2.setQuantity(e.getQuantity());
        e2.setDecimalQuantity(e.getDecimalQuantity());
        e2.setUnit(e.getUnit());
        e2.setChecked(e.isChecked());
        e2.setCategory(e.getCategory());
        e2.setPrice(e.getPrice());
        e2.setWasAddedOffline(e.isWasAddedOffline());
        e2.setmTimeStamp(e.getmTimeStamp());
        this.entries.add(e2);
    }

    /**
     * Unlike addEntry, this stores the argument itself. pos must be from 0 to entriesCount(),
     * otherwise ArrayList throws IndexOutOfBoundsException.
     */
    void addEntryAt(Entry e, int pos) {
        this.entries.add(pos, e);
    }

    Entry getEntryAt(int pos) {
        return this.entries.get(pos);
    }

    /**
     * The int argument selects ArrayList.remove by index, not by object.
     */
    void removeEntryAt(int pos) {
        this.entries.remove(pos);
    }

    void deleteEntries() {
        this.entries.clear();
    }

    @Override
    public String toString() {
        // Example: 2 checked out of 5 entries with the title Milk gives "2 / 5 - Milk".
        return countChecked() + " / " + this.entries.size() + " - " + this.title;
    }

    public String toStringTitle() {
        return this.title;
    }

    public List<Entry> getEntries() {
        return this.entries;
    }

    public int getSortMode() {
        return this.sortMode;
    }

    public String getOwner() {
        return this.owner;
    }

    public List<Entry> getPendingOnlineDeletes() {
        return this.pendingOnlineDeletes;
    }

    public String getPush() {
        return this.push;
    }

    public boolean isSortByCategories() {
        return this.sortByCategories;
    }

    public boolean isSortCheckedToEnd() {
        return this.sortCheckedToEnd;
    }

    public String getTitle() {
        return this.title;
    }

    public String getmCategoriesString() {
        return this.mCategoriesString;
    }

    public String getmDocumentReference() {
        return this.mDocumentReference;
    }

    public int getmSortPos() {
        return this.mSortPos;
    }

    public boolean isASharedOne() {
        return this.isASharedOne;
    }

    // Reports a pending online change once and clears the flag.
    public boolean isOnlineChange() {
        if (this.onlineChange) {
            this.onlineChange = false;
            return true;
        }
        return false;
    }

    public boolean isOnlineShared() {
        return this.isOnlineShared;
    }

    public void setASharedOne(boolean ASharedOne) {
        this.isASharedOne = ASharedOne;
    }

    public void setOnlineChange() {
        this.onlineChange = true;
    }

    public void setOnlineShared(boolean onlineShared) {
        this.isOnlineShared = onlineShared;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPush(String push) {
        this.push = push;
    }

    public void setSortByCategories(boolean sortByCategories) {
        this.sortByCategories = sortByCategories;
    }

    public void setSortCheckedToEnd(boolean sortCheckedToEnd) {
        this.sortCheckedToEnd = sortCheckedToEnd;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setmCategoriesString(String mCategoriesString) {
        this.mCategoriesString = mCategoriesString;
    }

    public void setmDocumentReference(String mDocumentReference) {
        this.mDocumentReference = mDocumentReference;
    }

    public void setmSortPos(int mSortPos) {
        this.mSortPos = mSortPos;
    }
}
