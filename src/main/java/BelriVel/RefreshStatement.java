package BelriVel;

/**
 * The statement of REFRESH: the cached metadata, the tables' scripts, is read again on next use.
 */
public class RefreshStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        ScriptTable.clearCache();
        return Plan.ofCount(0);
    }
}
