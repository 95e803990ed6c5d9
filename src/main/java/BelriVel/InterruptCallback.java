package BelriVel;
public interface InterruptCallback { void enter(Interruptible i); void exit(Interruptible i); }
