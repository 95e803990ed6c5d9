package BelriVel;

import java.sql.PreparedStatement;

/**
 * A prepared request of a target database.
 */
public class CanBeRefRequest extends PreparedCommand {

    public CanBeRefRequest(String sql, PreparedStatement statement) {
        super(sql, statement);
    }
}
