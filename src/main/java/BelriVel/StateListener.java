package BelriVel;

/** Told of each state change of a result queue. */
public interface StateListener {
    void stateChanged(int state);
}
