package de.dorvafen.einkaufszettel;

/**
 * An entry of the old data, kept under the "Entries" key, read by PrefsManager.convertV3 with gson.
 */
class Entry_old {
    private String product;
    private int quantity;
    private boolean checked;

    String getProduct() {
        return product;
    }

    int getQuantity() {
        return quantity;
    }

    boolean getChecked() {
        return checked;
    }
}
