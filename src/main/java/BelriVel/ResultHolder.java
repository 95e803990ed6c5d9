/*
 * Holds two Entry slots and two lists that start empty. Pending items are appended through
 * addPendingItem, and getResults returns the results list itself.
 */
package BelriVel;

import java.util.ArrayList;

class ResultHolder {

   public Entry first = null;
   public Entry second = null;
   private ArrayList<PendingItem> pendingItems = new ArrayList<>();
   private ArrayList<ResultItem> results = new ArrayList<>();

   public void setFirst(Entry e) {
      this.first = e;
   }

   public void setSecond(Entry e) {
      this.second = e;
   }

   public void addPendingItem(PendingItem ent) {
      pendingItems.add(ent);
   }

   public ArrayList<ResultItem> getResults() {
      return results;
   }
}
