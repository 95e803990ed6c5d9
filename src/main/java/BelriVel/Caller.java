package BelriVel;
public interface Caller { }
