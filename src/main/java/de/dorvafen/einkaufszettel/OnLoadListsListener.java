/*
 * Callback receiving the shopping lists once loading has finished.
 */
package de.dorvafen.einkaufszettel;

import java.util.List;

interface OnLoadListsListener {
    void onLoadListsDone(List<AShoppingList> lists);
}
