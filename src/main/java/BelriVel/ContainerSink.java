/*
 * A container that creates ContainerItem entries and keeps three request lists, pending, completed
 * and idle, which the base class can reach through the overridden accessors. When the source given
 * at construction is a ContainerListener, progress and event callbacks are passed on to it;
 * otherwise they are dropped. Config checking rejects a fixed set of property names and leaves
 * every other name to the base class.
 */
package BelriVel;

import java.util.Vector;

public class ContainerSink extends ContainerBase<ContainerKey, Object, ContainerItem> {
   private Vector pendingRequests = new Vector();
   private Vector completedRequests = new Vector();
   private Vector idleRequests = new Vector();
   private ContainerListener listener = null;

   public ContainerSink(Object source, Object key) {

      super(source, key, 9);

      // The listener is set only here, so a source that is not a ContainerListener leaves
      // onProgress and onEvent as no-ops.
      if (source instanceof ContainerListener) {
         listener = (ContainerListener)source;
      }
   }

   @Override
   protected ContainerItem createItem() {
      return new ContainerItem();
   }

   @Override
   protected Vector pendingList() {
      // If the list has been set to null, it is recreated, so this accessor never returns null;
      // the other two list accessors behave the same way.
      if (pendingRequests == null) {

         pendingRequests = new Vector();
      }

      return pendingRequests;
   }
   @Override
   protected Vector completedList() {
      if (completedRequests == null) {

         completedRequests = new Vector();
      }

      return completedRequests;
   }
   @Override
   protected Vector idleList() {
      if (idleRequests == null) {
         idleRequests = new Vector();
      }

      return idleRequests;
   }
   @Override
   protected String checkProperty(ConfigProperty cp) throws ConfigException {
      // These five names fail with code 202 even if the base class would accept them; any other
      // property goes to the base check.
      if (cp.has("EnableTransferAcceleration") ||
          cp.has("UseTransferAcceleration") ||
          cp.has("ProductToken") ||
          cp.has("UserToken") ||
          cp.has("UseServerSideEncryption")) {
        throw new ConfigException(202, "Unknown config property name \""+cp.getName()+"\".");
      } else {
        return super.checkProperty(cp);
      }
   }
   
   @Override
   public void onProgress(int progress, int totalProgress, boolean[] isDone) {
      if (listener != null) {
         listener.onProgress(progress, totalProgress, isDone);
      }
   }
  
   @Override
   public void onEvent(int eventCode, String eventMessage, String type, long counter, String source, String target, String connectionName) {
      if (listener != null) {
        listener.onEvent(eventCode,  eventMessage,  type,  counter,  source,  target,  connectionName);
      }
   }    
  
}
