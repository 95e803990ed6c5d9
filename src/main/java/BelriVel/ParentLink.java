package BelriVel;

/** The entity a table of a metadata reader is nested in; the Graph tables are not nested. */
public class ParentLink {
}
