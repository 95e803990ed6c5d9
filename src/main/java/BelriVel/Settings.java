/*
 * Declares a public class with no members.
 */
package BelriVel;

public class Settings {
}
