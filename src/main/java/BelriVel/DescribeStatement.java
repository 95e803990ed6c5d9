package BelriVel;

/**
 * The statement of DESCRIBE: the columns of a table.
 */
public class DescribeStatement extends BaseStatement {
}
