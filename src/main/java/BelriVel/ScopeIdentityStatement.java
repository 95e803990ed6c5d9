/*
 * Plans a SCOPE_IDENTITY query in one of two ways, chosen by prepare. If the connection reports
 * the function as supported, a SelectBuilder in mode 1 composes the plan. Otherwise an empty
 * analysis plan is wrapped in a projection whose options disable source-side function resolution.
 * prepare must run before createPlan, because the flag starts false.
 */
package BelriVel;

import java.util.Vector;

class ScopeIdentityStatement extends BaseStatement
{

    private boolean scopeIdentity = false;

    @Override
    public void prepare() throws Exception
    {
        // asks the source whether it can evaluate SCOPE_IDENTITY itself
        this.scopeIdentity = connection.getCapabilities().find(new NamedFunction("SCOPE_IDENTITY", new ExprList<DataSource>())).isSupported();
    }

    @Override
    public Plan createPlan() throws Exception
    {
        if (scopeIdentity)
        {
            SelectBuilder sb = new SelectBuilder();
            sb.setConnection(this.connection);
            sb.setStatement(this.statement);
            sb.setMode(1);
            sb.compose();
            return sb.getResult();
        }

        QueryAnalyzer analyzer = new QueryAnalyzer(this.connection, null);
        @SuppressWarnings("unchecked")
        Plan plan = analyzer.analyze(new ColumnInfo[0], new Vector()).getPlan();

        // evaluate the function locally instead of passing it to the source
        StatementOptions opts = new StatementOptions(this.connection, null, new ColumnInfo[0]);
        opts.setOption(ResolutionMode.SourceResolvesFunctions, "Disable");

        // The projection applies the statement's target list over the analyzed plan's columns,
        // without DISTINCT.
        ProjectNode project = new ProjectNode(this.connection, this.statement.getTarget(), plan);
        project.setSchema(new SchemaInfo(plan.getColumns()));
        project.setOptions(opts);
        project.setDistinct(false);
        project.build();
        return project;
    }
}
