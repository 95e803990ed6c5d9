/*
 * A service error with code "rsb:item" that reports an item cannot be modified.
 */
package BelriVel;

class ReadOnlyItemException extends ServiceException {
	public ReadOnlyItemException() {
		super("rsb:item", "This item cannot be modified.");
	}
}
