/*
 * Keeps a growable stack of names, each paired with an integer counter that starts at zero on push
 * and is changed only for the top entry.
 */
package BelriVel;

//Stack of names, each with a counter.
class NameStack {
    private String[] names = new String[16];
    private int[] counts = new int[16];
    private int capacity = 16;
    private int depth = 0;
    private int mode = 0;

    public void push(String name) {
        // Doubles both parallel arrays together when full, for example from 16 to 32, so names and
        // counts stay index-aligned.
        if (depth == capacity) {
            capacity *= 2;
            String[] newnames = new String[capacity];
            System.arraycopy(names, 0, newnames, 0, depth);
            names = newnames;

            int[] newcounts = new int[capacity];
            System.arraycopy(counts, 0, newcounts, 0, depth);
            counts = newcounts;
        }

        names[depth] = name;
        counts[depth] = 0;
        depth++;
    }

    public void pop() {
        depth--;
    }

    public void setMode(int value) {
        mode = value;
    }

    /**
     * Reads the top entry, as setCount and increment also do, so callers must ensure the stack is
     * not empty.
     */
    public String peek() {
        return names[depth - 1];
    }

    public void setCount(int value) {
        counts[depth - 1] = value;
    }

    public void increment() {
        counts[depth - 1]++;
    }

    public int size() {
        return depth;
    }
}
