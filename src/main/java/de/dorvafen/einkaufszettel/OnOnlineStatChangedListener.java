/*
 * Callback pair notified when the connection goes offline or online.
 */
package de.dorvafen.einkaufszettel;

interface OnOnlineStatChangedListener {

    void onOffline();
    void onOnline();

}
