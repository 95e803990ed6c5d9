/*
 * An EntryWriter that also takes a prefix, a suffix and three boolean options in one call.
 */
package BelriVel;

public interface ParameterizedSink extends EntryWriter {
   void applyOptions(String prefix, String suffix, boolean z1, boolean addHeader, boolean z2);
}
