package BelriVel;

/**
 * The statement of a metadata command.
 */
public class MetaCommandStatement extends BaseStatement {
}
