package BelriVel;

/**
 * The settings of an engine connection that are not connection properties.
 */
public enum ResolutionMode {
    StatementFactory, ParseSql, SupportTransaction, SupportSchemaOnlyQuery, SourceResolvesFunctions
}
