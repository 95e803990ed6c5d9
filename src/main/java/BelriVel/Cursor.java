package BelriVel;

import java.sql.PreparedStatement;

/**
 * An open statement of a target database whose rows are fetched.
 */
public class Cursor extends PreparedRequest {

    /**
     * The SQL text and its prepared statement are kept by PreparedRequest.
     */
    public Cursor(String sql, PreparedStatement statement) {
        super(sql, statement);
    }
}
