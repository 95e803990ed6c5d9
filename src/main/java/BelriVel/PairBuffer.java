/*
 * Holds a text buffer together with a list of result states.
 */
package BelriVel;

import java.util.Vector;

class PairBuffer {
  public TextBuffer state = new TextBuffer();
  public Vector<ResultState> entries = new Vector<>();
}
