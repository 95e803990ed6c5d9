package BelriVel;

/**
 * The statement of RESET [option | ALL]: the properties SET changed get back their values of the connection's start.
 */
public class ResetStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        String option = ((SessionCommand) query.getResetCommand()).getOption();
        connection.resetProperty(option == null || option.equalsIgnoreCase("ALL") ? null : option);
        return Plan.ofCount(0);
    }
}
