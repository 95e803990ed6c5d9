/*
 * Declares no methods; an implementing class adds nothing by it.
 */
package BelriVel;

public interface RecordBase {
}
