package BelriVel;
public interface StateListener { void stateChanged(int state); }
