package BelriVel;

/**
 * The statement of SET option = value: a connection property set by SQL, read by the statements that follow.
 */
public class SetStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        SessionCommand set = (SessionCommand) query.getSetCommand();
        connection.setSessionProperty(set.getOption(), SelectBuilder.constantText(set.getValue()));
        return Plan.ofCount(0);
    }
}
