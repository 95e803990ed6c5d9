/*
 * Marker interface that adds no members to Node.
 */
package BelriVel;

public interface NodeVisitor extends Node {
}
