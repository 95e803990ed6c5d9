/*
 * Builds JDBC statements on a connection handle, with all other behaviour inherited from
 * StatementBase.
 */
package cdata.jdbc.exchange;

import core.StatementBase;
import core.ConnectionHandle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ExchangeStatement extends StatementBase implements Statement {

	public ExchangeStatement(ConnectionHandle connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		// Always passes NO_GENERATED_KEYS, so the caller picks only type, concurrency and
		// holdability.
		super(connection, Statement.NO_GENERATED_KEYS, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Ignores the resultSetType given to the constructor, so a caller that asked for a scrollable
     * type still sees forward-only.
     */
    @Override
    public int getResultSetType() throws SQLException {
        // Result sets are always forward-only
        return ResultSet.TYPE_FORWARD_ONLY;
    }    
}
