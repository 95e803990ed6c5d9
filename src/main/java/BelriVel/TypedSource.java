/*
 * Marker interface that adds no members to SourceBase.
 */
package BelriVel;

public interface TypedSource extends SourceBase {

}
