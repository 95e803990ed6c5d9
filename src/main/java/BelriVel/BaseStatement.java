package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement of the engine, made by a {@link StatementFactory} for a parsed query: it binds the parameters,
 * runs the query and returns the Plan of its rows.
 */
public abstract class BaseStatement {
    public NativeQuery query;
    public int commandType = 1;
    protected NativeQuery sql;
    protected NativeQuery statement;
    protected EngineConnection connection;
    protected List<NamedParam> parameters = new ArrayList<NamedParam>();
    protected Plan plan;
    protected int mode;
    protected StatusCallback listener;
    protected StatusCallback statusCallback;
    protected boolean statusEnabled;
    protected Object context;
    protected Object response;
    protected Object result;

    public void setConnection(EngineConnection connection) {
        this.connection = connection;
    }

    public NativeQuery getQuery() {
        return query;
    }

    /**
     * query, sql and statement all hold the same object after this call.
     */
    public void setQuery(NativeQuery query) throws Exception {
        this.query = query;
        this.sql = query;
        this.statement = query;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public int getFlags() {
        return 0;
    }

    public List<NamedParam> getParameters() {
        return parameters;
    }

    public void setParameters(List<NamedParam> parameters) {
        this.parameters = parameters;
    }

    protected void prepare() throws Exception {
    }

    protected Plan transform(Plan plan) throws Exception {
        return plan;
    }

    /**
     * Gives the parameters of the query the values of those of the same name.
     */
    protected void bindParameters() throws Exception {
        // Names match case-insensitively, and when several values share a name the last one wins.
        // Values that no query parameter names are ignored.
        for (ParameterReference ref : query.getParameters()) {
            NamedParam value = null;
            for (NamedParam p : parameters)
                if (p.getName().equalsIgnoreCase(ref.getName()))
                    value = p;
            if (value == null)
                throw ErrorFactory.create(ErrorCategory.STMT, SqlMessages.format("No value was given for the parameter [{0}].", ref.getName()));
            ref.setValue(ExprNode.of(value.getValue()));
        }
    }

    public Plan execute() throws Exception {
        // The cancel flag is cleared first, so that a cancel of an earlier run does not stop this
        // one.
        connection.setCancelled(false);
        bindParameters();
        plan = transform(createPlan());
        return plan;
    }

    /**
     * The result after the one execute returned, of a statement that has several; null when there is no other.
     */
    public Plan nextResult() throws Exception {
        return null;
    }

    /**
     * The error of a statement the data source cannot run: "'operation' operation is not supported in 'Exchange' database."
     */
    protected ServiceException unsupported(String operation) {
        // The second placeholder is filled with the connection's domain.
        return ErrorMessageCatalog.createException("Operation", "'{0}' operation is not supported in '{1}' database.", operation, connection.getDomain());
    }

    public Plan createPlan() throws Exception {
        return buildPlan(getEngine(), new ExecuteRequest(query, parameters, null, null));
    }

    public Plan buildPlan(Engine engine, ExecuteRequest request) throws Exception {
        return engine.plan(request);
    }

    public Engine getEngine() {
        // Every call builds a new Engine on the connection.
        return new Engine(connection);
    }

    public QueryExecutor getExecutor() {
        QueryExecutor executor = new QueryExecutor();
        executor.setConnection(connection);
        return executor;
    }

    /**
     * Runs a request on the engine: its result is the plan of its rows.
     */
    public Object execute(ExecuteRequest request) throws Exception {
        return getEngine().plan(request);
    }

    public Plan buildPlan(Object result, NativeQuery query, Object context) throws Exception {
        // The result must already be a Plan; query and context are not used.
        return (Plan) result;
    }
}
