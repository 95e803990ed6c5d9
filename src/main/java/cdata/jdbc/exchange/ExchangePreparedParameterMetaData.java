package cdata.jdbc.exchange;

import BelriVel.NamedParam;
import core.ParameterMetaDataBase;
import BelriVel.TableSchema;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Every behavior comes from ParameterMetaDataBase; this class only passes the parameter list and
 * table schema to it.
 */
public class ExchangePreparedParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {

	/**
	 * Constructs a new <code>ExchangePreparedParameterMetaData</code> object from a list of parameters.
	 *
	 * @param parameters the list of parameters
	 * @param tableDefinition a reference to tableDefinition
	 * @throws <code>SQLException</code> if one occurs
	 */
	public ExchangePreparedParameterMetaData(List<NamedParam> parameters,
                                             TableSchema tableDefinition)
	throws SQLException {
		super(parameters, tableDefinition);
	}
}
