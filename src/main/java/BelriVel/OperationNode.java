/*
 * Empty marker interface, declared on a single line.
 */
package BelriVel;
public interface OperationNode { }
