package BelriVel;

/**
 * The statement of KILL [QUERY] id: the end of the query that runs on the connection, as Statement.cancel.
 */
public class KillStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        connection.setCancelled(true);
        return Plan.ofCount(0);
    }
}
