package BelriVel;

/**
 * The statement of UPDATE ... FROM.
 */
public class UpdateFromStatement extends BaseStatement {
}
