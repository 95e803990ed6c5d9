package BelriVel;

/**
 * The statement of MERGE.
 */
public class MergeStatement extends BaseStatement {
}
