/*
 * Adds no members to RecordBase and only gives it another type name.
 */
package BelriVel;

public interface RecordView extends RecordBase {
  
}
