/*
 * Lets a component register a scheme prefix; ScriptContext implements it.
 */
package BelriVel;
public interface SchemeRegistry { void addScheme(String prefix); }
