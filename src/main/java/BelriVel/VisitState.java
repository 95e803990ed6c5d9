package BelriVel;

/** The state of a pushdown visit. */
public class VisitState {
}
