/*
 * Holds counters, min/max bounds and level, state and position lists for query statistics; reset
 * sets minimums and the current level to -1 and the rest to zero or empty.
 */
package BelriVel;

public class QueryStats implements Cloneable {
    private long selectCount;
    private long joinCount;
    private long minLevel;
    private long maxLevel;
    private long minLength;
    private long maxLength;

    private IntList levels = new IntList();

    private int currentLevel;
    private StringList states = new StringList();

    private IntList positions = new IntList();

    public QueryStats() {
        reset();
    }

    public void reset() {
        selectCount = 0;
        joinCount = 0;
        minLevel = -1;
        maxLevel = 0;

        minLength = -1;
        maxLength = 0;

        currentLevel = -1;

        states.clear();
        levels.clear();
        positions.clear();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so a clone shares the same IntList and StringList instances
        // with the original.
        return super.clone();
    }
}
