/*
 * Holds three text buffers, four long marks and an active flag; the constructor calls reset, which
 * clears the buffers, sets each mark to -1 and sets active to false.
 */
package BelriVel;

public class SessionState implements Cloneable {
    private TextBuilder primaryBuffer = new TextBuilder();
    private TextBuilder secondaryBuffer = new TextBuilder();
    private TextBuilder tertiaryBuffer = new TextBuilder();
    private long firstMark;
    private long secondMark;
    private long thirdMark;
    private boolean active;
    private long startMark;

    public SessionState() {
        reset();
    }

    public void reset() {
        active = false;
        firstMark = thirdMark = secondMark = -1;
        startMark = -1;
        primaryBuffer.clear();
        secondaryBuffer.clear();
        tertiaryBuffer.clear();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so a clone shares the three TextBuilder buffers
        // with the original.
        return super.clone();
    }
}
