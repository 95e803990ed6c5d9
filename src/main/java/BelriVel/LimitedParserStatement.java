package BelriVel;

/**
 * The statement of a statement passed on with a limited parse.
 */
public class LimitedParserStatement extends BaseStatement {
}
