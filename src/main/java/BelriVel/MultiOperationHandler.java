/*
 * Runs the items of one operation through a chain of registered item handlers. Handler classes are
 * registered per operation type. On execute, prepareHandlers fixes the operation, reading the _op
 * parameter when it is still UNKNOWN, and instantiates each matching class once. Every handler is
 * initialised, dispatch runs the parent handler with this object as the item callback, onItem
 * passes each item along the chain, and every handler is completed at the end. Items no handler
 * consumes are pushed to output.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class MultiOperationHandler implements CommandInterface, ParameterizedOperation {
   protected ActionContext context;
   private Hashtable<Integer, Class> handlerClasses = new Hashtable();
   private Hashtable<Integer, MultiOperationHandler.OperationType> handlerTypes = new Hashtable();
   /**
    * Keys in registration order; the two tables map each key to its class and its operation type.
    */
   private Vector<Integer> handlerIndexes = new Vector();
   private MultiOperationHandler.OperationType operation;
   private ArrayList<ItemHandler> handlers;
   private CommandInterface parentHandler;
   private boolean copyItemsToOutput;

   public MultiOperationHandler() {
      this.operation = MultiOperationHandler.OperationType.UNKNOWN;
      this.handlers = new ArrayList();
      this.copyItemsToOutput = false;
   }

   @Override
   public void execute(ActionContext context) throws OperationException {
      this.context = context;
      // Handlers must exist before init, and init must run before dispatch delivers any item.
      this.prepareHandlers();

      for (ItemHandler handler : this.handlers) {
         handler.init(this.context);
      }

      this.dispatch();

      for (ItemHandler handler : this.handlers) {
         handler.complete(context);
      }
   }

   public void dispatch() throws OperationException {
      // Without a parent handler a subclass must override this; the base version only forwards to
      // the parent.
      if (this.parentHandler == null) {
         throw ErrorFactory.create(0, "You must override this method.", new Object[0]);
      } else {
         this.context.invoke(this.parentHandler, this.context.getParameters(), this);
      }
   }

   @Override
   public void onItem(RecordSet item) throws OperationException {
      // Set when any handler that processed the item reports consuming it.
      int handled = 0;

      for (ItemHandler handler : this.handlers) {
         handler.beginItem(item);
         // A handler that declines has still had beginItem called.
         if (!handler.shouldProcess()) {
            continue;
         }

         handler.processItem(item);
         if (handler.consumedItem()) {
            handled = 1;
         }

         // A stopping handler ends the chain even when it did not consume the item.
         if (handler.stopsChain()) {
            break;
         }
      }

      // Unconsumed items are still pushed; copyitemtooutputitem decides whether their fields are
      // copied into the output first.
      if (handled == 0) {
         if (this.copyItemsToOutput) {
            HandlerUtils.copyItem(item, this.context.getOutput());
         }

         this.context.pushOutput();
      }
   }

   public void registerHandler(Class handlerClass, MultiOperationHandler.OperationType type) {
      // The key is the current count, so the first registration gets 0 and later ones follow in
      // order.
      int index = this.handlerIndexes.size();
      this.handlerClasses.put(Integer.valueOf(index), handlerClass);
      this.handlerTypes.put(Integer.valueOf(index), type);
      this.handlerIndexes.add(Integer.valueOf(index));
   }

   public void prepareHandlers() throws OperationException {
      // An operation set earlier through setOperation is kept; only UNKNOWN consults _op.
      if (this.operation == MultiOperationHandler.OperationType.UNKNOWN) {
         this.setOperation(this.context.getParameters().get("_op"));
      }

      for (Integer key : this.handlerIndexes) {
         int index = key.intValue();
         // A class already instantiated is skipped, so a repeated call adds no duplicates; SELECT
         // handlers are added only when the column mapper reports no restriction.
         if (this.handlerTypes.get(Integer.valueOf(index)).equals(this.operation) && this.isHandlerAllowed(this.operation) && !HandlerUtils.containsInstanceOf(this.handlers.toArray(), this.handlerClasses.get(Integer.valueOf(index))))
         {
            this.handlers.add((ItemHandler) HandlerUtils.newInstance(this.handlerClasses.get(Integer.valueOf(index))));
         }
      }

      this.copyItemsToOutput = OsUtils.toBoolean(this.context.getParameter("copyitemtooutputitem"), false);
   }

   private boolean isHandlerAllowed(MultiOperationHandler.OperationType type) throws OperationException {
      return type.equals(MultiOperationHandler.OperationType.SELECT)?!ColumnMapper.isRestricted(this.context):true;
   }

   public void setOperation(String name) {
      // Names compare case-insensitively; an unrecognised name gives UNKNOWN, which matches only
      // handlers registered for UNKNOWN.
      if (OsUtils.stringEquals(name, "select", true)) {
         this.operation = MultiOperationHandler.OperationType.SELECT;
      } else if (OsUtils.stringEquals(name, "insert", true)) {
         this.operation = MultiOperationHandler.OperationType.INSERT;
      } else if (OsUtils.stringEquals(name, "update", true)) {
         this.operation = MultiOperationHandler.OperationType.UPDATE;
      } else if (OsUtils.stringEquals(name, "listviews", true)) {
         this.operation = MultiOperationHandler.OperationType.LIST_VIEWS;
      } else if (OsUtils.stringEquals(name, "listtables", true)) {
         this.operation = MultiOperationHandler.OperationType.LIST_TABLES;
      } else if (OsUtils.stringEquals(name, "listcolumns", true)) {
         this.operation = MultiOperationHandler.OperationType.LIST_COLUMNS;
      } else if (OsUtils.stringEquals(name, "delete", true)) {
         this.operation = MultiOperationHandler.OperationType.DELETE;
      } else {
         this.operation = MultiOperationHandler.OperationType.UNKNOWN;
      }
   }

   @Override
   public String getDescription() {
      return "";
   }

   public static enum OperationType {
      UNKNOWN,
      SELECT,
      UPDATE,
      INSERT,
      DELETE,
      LIST_VIEWS,
      LIST_TABLES,
      LIST_COLUMNS;
   }
}
