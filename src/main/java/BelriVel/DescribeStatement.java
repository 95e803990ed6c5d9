package BelriVel;

/**
 * The statement of DESCRIBE: the columns of a table, as SHOW COLUMNS FROM the table gives them.
 */
public class DescribeStatement extends ShowCommandStatement {
}
