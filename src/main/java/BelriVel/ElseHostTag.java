/*
 * Marker interface with no members, implemented by ElseHostCommand.
 */
package BelriVel;
public interface ElseHostTag { }
