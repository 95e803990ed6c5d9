/*
 * Marker interface that extends BaseStreamWriter and adds no members.
 */
package BelriVel;

public interface ExchangeMessage extends BaseStreamWriter {
}
