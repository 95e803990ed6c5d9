/*
 * Base for steps that copy a table into a sibling backup table, restore from it and drop it again;
 * subclasses supply creation and restore. The shared stage field is a bit set, and dropBackupTable
 * acts only while bit 2 is set. The drop runs between statement before, after and error hooks,
 * resets stage to 1 on success, and is logged at level 2 instead of thrown when it fails.
 */
package BelriVel;

abstract class BackupTableStage {
   protected ExecutionContext session;
   protected WriteLog logger;
   protected int stage;
   protected Query backupTable;
   private boolean keepOnFailure;

   public BackupTableStage(ExecutionContext session, boolean keepOnFailure, WriteLog logger) {
      this.session = session;
      this.logger = logger;
      this.keepOnFailure = keepOnFailure;
      this.stage = 1;
   }

   public abstract void createBackup(Query table, ExecOptions options) throws Exception;

   public abstract void restoreBackup(Query table) throws Exception;

   public void dropBackupTable(Query table) {
      if(!this.hasStage(2)) {
         return;
      }

      // When no backup table was recorded the name is derived: table orders gives
      // orders_cdata_backup_table_ in the same schema.
      if(this.backupTable == null) {
         this.backupTable = backupTableFor(table);
      }

      try {
         boolean autoCommit = this.session.getAutoCommit();

         try {
            StatementEvents.beforeStatement(this.session, true, this.keepOnFailure, this.logger);
            StatementEvents.dropTable(this.session, this.backupTable);
            StatementEvents.afterStatement(this.session, true, this.keepOnFailure, this.logger);
         } catch (Exception e) {
            StatementEvents.onStatementError(this.session, true, this.keepOnFailure, this.logger, e);
            throw e;
         } finally {
            // Runs on success and on failure, handing back the auto-commit value read before the
            // hooks ran.
            StatementEvents.restoreAutoCommit(this.session, autoCommit);
         }

         // Reached only when the drop did not throw; stage 1 clears bit 2, so a second call
         // returns at once.
         this.stage = 1;
      } catch (Exception e) {
         if(this.logger != null) {
            this.logger.log(2, Messages.BACKUP.get(this.session.getSettings()), () -> {
               return OsUtils.format("Unable to drop the backup table of \'{0}\'. Error: {1}", true, new Object[]{table.getQualifiedName(), OsUtils.errorMessage(e)});
            });
         }
      }

   }

   public boolean hasStage(int flag) {
      // True when any bit of flag is also set in stage: with the initial stage 1, hasStage(1) is
      // true and hasStage(2) is false.
      return (flag & this.stage) > 0;
   }

   protected static Query backupTableFor(Query table) {
      String name = table.getName() + "_cdata_backup_table_";
      return Query.of(table.getTableName(), table.getSchema(), name);
   }
}
