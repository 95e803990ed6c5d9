package BelriVel;
public interface Interruptible { }
