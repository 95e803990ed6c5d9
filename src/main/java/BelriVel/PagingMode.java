/*
 * Two paging modes, ROWS and RANGE, with no further behaviour.
 */
package BelriVel;

public enum PagingMode { ROWS, RANGE };
