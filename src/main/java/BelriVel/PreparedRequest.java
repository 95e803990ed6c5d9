package BelriVel;

import java.sql.PreparedStatement;

/**
 * A prepared request of a target database.
 */
public class PreparedRequest extends PreparedCommand {

    /**
     * Adds nothing to PreparedCommand, which keeps the SQL and the statement.
     */
    public PreparedRequest(String sql, PreparedStatement statement) {
        super(sql, statement);
    }
}
