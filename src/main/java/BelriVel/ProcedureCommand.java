package BelriVel;

import java.util.Vector;

/** The procedure of a script source, which would post-process the rows the script collected; no source has one yet. */
public class ProcedureCommand {

    public boolean collectsRecords;

    /**
     * Always false, so no script source is treated as handled by a procedure.
     */
    public boolean isHandled() {
        return false;
    }

    public void processRecords(ScriptExecutionContext c, Vector records) throws ExecuteException {
    }
}
