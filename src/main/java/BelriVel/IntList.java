/*
 * Declares a Vector of Integer values with no added members.
 */
package BelriVel;

import java.util.Vector;

public class IntList extends Vector<Integer> {
}
